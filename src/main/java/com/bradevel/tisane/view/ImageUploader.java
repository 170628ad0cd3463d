/*
 * Uploads images in two ways. A background thread, started once by start, scans the temp-file
 * table every 30 seconds, or sooner after refresh. For each row under the error limit it may first
 * send the bytes to OSS with a signature fetched from the server, then posts the file to the row's
 * business url and deletes the row on success. upload_file instead uploads a caller's list
 * synchronously, to OSS first when the employee setting is "Y", and returns an UploadResult whose
 * error holds the failure text. Each row's error count is raised before each network step and
 * lowered after the OSS steps, so a failed step leaves it raised.
 */
package com.bradevel.tisane.view;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.manager.RecipeTempFileManager;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.ResponseForm;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.RecipeTempFile;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 本地文件上传工具类，用于根据本地文件上传任务表中的任务执行上传操作。
 */
public class ImageUploader {
    /**
     * Earliest time in milliseconds for the next scan; refresh writes it from other threads and
     * the scan loop reads it, hence volatile.
     */
    private static volatile long time;
    /**
     * Timestamp format written to date_lastupload; it has month, day and time but no year.
     */
    public static final SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");
    private static boolean started = false; //防止start方法重复执行而重复启动线程。
    /**用于获得oss上传的凭证*/
    private static int oss_sign_url = 116;
    /**
     * 启动后台线程，定时扫描上传任务表并逐个上传。
     */
    public static void start(){
        if(started){//防止start方法重复执行而重复启动线程。
            return;
        }
        // Set before the thread starts, so a second start call returns at the check above.
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                //启动后先等待5秒再处理上传任务
                try {Thread.sleep(5000);} catch (InterruptedException e) {}
                //上次未完成（仍为上传中）的任务标记为失败
                List<RecipeTempFile> list1 = RecipeTempFileManager.queryall(" where error < ? ", new String[]{(RecipeTempFile.max_error_time+"10")});
                // Rows still marked "上传中" were cut off mid-upload; marking them "失败" keeps the
                // status honest. The scan below picks rows by error count, not by status, so they
                // are still retried.
                for(RecipeTempFile item : list1){
                    if("上传中".equals(item.getStatus())) {
                        item.setStatus("失败");
                        RecipeTempFileManager.merge(item);
                    }
                }
                // Polls every 2 seconds but scans only once the gate passes. After a scan the gate
                // is 30 seconds away; refresh moves it to 3 seconds from now, so the next scan
                // starts 3 to 5 seconds later.
                while(true){
                    try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
                    if(time > System.currentTimeMillis()) continue;
                    System.out.println("image update > "+time);
                    // The gate is moved before the uploads run, so a refresh during a long batch
                    // can bring the next scan forward.
                    time = System.currentTimeMillis()+30000;
                    List<RecipeTempFile> list = RecipeTempFileManager.queryall(" where error < ? ", new String[]{RecipeTempFile.max_error_time+""});
                    uploadFile(new UploadTasks(list));
                }
            }
        }).start();
    }

    /**
     * Call after adding a task so it is picked up within a few seconds instead of waiting for the
     * 30-second interval.
     */
    public static void refresh(){
        time = System.currentTimeMillis()+3000;
    }

    /**
     * Walks the list through mutual recursion with updateNext: upload the item at index, pause one
     * second, step index and call back here. The walk ends when index reaches the size or the list
     * is null.
     */
    private static void uploadFile(UploadTasks tasks){
        List<RecipeTempFile> recipeTempFiles = tasks.list;
        if(recipeTempFiles==null || recipeTempFiles.size()<=tasks.index) return;
        uploadFile(recipeTempFiles.get(tasks.index));
        try {Thread.sleep(1000);} catch (InterruptedException e) {}
        tasks.updateNext();
    }

    public static void uploadFile(RecipeTempFile rtf){
        try {
            // OSS is used only for OSS rows with no image_url yet. Once an OSS upload has stored
            // image_url, a retry skips straight to the business upload.
            if(rtf.isOss() && StringUtils.isBlank(rtf.getImage_url()) ){ //上传到oss的逻辑
                // The count is raised before the signing request and lowered only after it
                // answers. A failed request leaves it raised, so repeated failures push the row
                // past max_error_time and out of later scans.
                rtf.setError(rtf.getError()+1);
                rtf.setStatus("上传中");
                RecipeTempFileManager.merge(rtf);
                // The signing endpoint is the row's url_base plus the number in oss_sign_url.
                String responseJson = HttpUtils.getSync(rtf.getUrl_base() + oss_sign_url);
                if(StringUtils.isBlank(responseJson)) {
                    Log.e("系统异常","无法获取OSS配置，服务器不支持当前版本apk");
                    throw new RuntimeException("无法获取OSS配置，服务器不支持当前版本apk");
                }
                ResponseFormOssInfo responseForm = JSON.parseObject(responseJson,ResponseFormOssInfo.class);
                OssInfo ossinfo = responseForm.data;
                rtf.setError(rtf.getError()-1);
                RecipeTempFileManager.merge(rtf);
                // A missing data object or a null host in the signing reply means OSS is not
                // configured, so the file goes to the business url.
                if(ossinfo == null || ossinfo.host == null){ //未配置OSS.
                    upload(rtf);
                }else{ //配置了OSS
                    upload(rtf,ossinfo);
                }
            }else{
                // Non-OSS rows, and OSS rows that already have image_url, go straight to the
                // business upload.
                upload(rtf);
            }
        } catch (Exception e) {
            rtf.setStatus("失败");
            RecipeTempFileManager.merge(rtf);
            e.printStackTrace();
        }
    }

    /**
     * 上传到oss
     * @param rtf
     * @param ossinfo
     */
    private static void upload(RecipeTempFile rtf,OssInfo ossinfo){
        try {
            //1、标注状态为上传中并且错误次数+1
            rtf.setDate_lastupload(df.format(new Date()));
            rtf.setStatus("上传中");
            // Same raise-then-lower pattern: only a failed OSS post leaves the count raised.
            // Example: error 0 goes to 1 here and back to 0 after the post, then the business
            // upload raises it to 1 again.
            rtf.setError(rtf.getError()+1);
            RecipeTempFileManager.merge(rtf);
            //2、上传照片
            //生成最终远程文件的名字
            String lastName = rtf.getFilename().indexOf(".")>0?(rtf.getFilename().substring(rtf.getFilename().lastIndexOf("."))):"";
            //拼接文件名
            String fileName = ossinfo.dir+"/"+ossinfo.id+lastName;
            HttpUtils.uploadSync(
                    Constant.http_schema + ossinfo.host,
                    (new ParamMap())
                            .attr("key", fileName)
                            .attr("policy", ossinfo.policy)
                            .attr("OSSAccessKeyId", ossinfo.accessid)
                            .attr("success_action_status", "200")
                            .attr("signature", ossinfo.signature),
                    "file",
                    new ByteImageFile(rtf.getFilename(), rtf.getDatas())
            );
            //3、上传成功后标注url地址，再提交到业务接口
            rtf.setImage_url(ossinfo.host+"/"+fileName);
            rtf.setError(rtf.getError()-1);
            RecipeTempFileManager.merge(rtf);
            upload(rtf);
        } catch (Exception e) {
            rtf.setStatus("失败");
            RecipeTempFileManager.merge(rtf);
            e.printStackTrace();
        }
    }

    /**
     * Final step for every row. Success deletes the row; failure marks it "失败" and leaves its
     * raised error count for the next scan to check.
     */
    private static void upload(RecipeTempFile rtf){
        // Read before the try so it can be passed on as the ossUrl query parameter.
        String image_url = rtf.getImage_url();
        try {
            //1、标注状态为上传中并且错误次数+1
            rtf.setDate_lastupload(df.format(new Date()));
            rtf.setStatus("上传中");
            rtf.setError(rtf.getError()+1);
            RecipeTempFileManager.merge(rtf);
            //2、上传照片
            String url = rtf.getUrl_base()+rtf.getUrl()+(image_url==null?"":("&ossUrl="+URLEncoder.encode(image_url,"utf-8")));
            String responseJson = HttpUtils.uploadSync(
                    url,
                    (new ParamMap())
                            .attr("id",rtf.getRecipe_scan_id()),
                    "myfile",
                    new ByteImageFile(rtf.getFilename(),rtf.getDatas())
            );
            //3、成功时删除任务，失败时标注为失败
            if(responseJson!=null && responseJson.indexOf("error")>-1){
                rtf.setStatus("失败");
                RecipeTempFileManager.merge(rtf);
            }else{
                rtf.setStatus("成功");
                RecipeTempFileManager.delete(rtf.getId());
            }
        } catch (Exception e) {
            rtf.setStatus("失败");
            RecipeTempFileManager.merge(rtf);
            e.printStackTrace();
        }
    }

    /**
     * Cursor over one scan's rows; it is used only by the recursion in uploadFile(UploadTasks).
     */
    private static class UploadTasks {
        private int index = 0;
        private List<RecipeTempFile> list;
        public UploadTasks(List<RecipeTempFile> list) {
            this.list = list;
        }
        public void updateNext(){
            index ++;
            uploadFile(this);
        }
    }

    /**
     * Upload payload: name supplies the file extension and data is the bytes sent.
     */
    public static class ByteImageFile{
        public String name;
        public byte[] data;
        public ByteImageFile(){ }
        public ByteImageFile(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Shape of the signing reply; fastjson fills data from the reply's "data" object.
     */
    public static class ResponseFormOssInfo extends ResponseForm{
        public OssInfo data;
    }

    /**
     * Form values for the OSS POST, filled from the signing reply's data object.
     */
    public static class OssInfo {
        public String accessid; //OSSAccessKeyId
        public String host;     //oss上传地址，为空表示未配置OSS
        public String policy;   //oss上传凭证
        public String signature;//oss上传凭证
        public String expire;   //过期时间
        public String dir;      //上传到oss后首层目录
        public String id;       //上传到oss后的FileName来源
    }

    /**
     * Outcome for upload_file callers: path is set after an OSS upload succeeds, and error is set
     * on failure.
     */
    public static class UploadResult{
        public String path;    //上传成功后得到的图片路径
        public String error;   //上传失败后的错误信息
    }

    /**
     *
     * 上传认为：不管任何情况都会返回结果。上传结果描述：成功、失败并返回错误说明。
     * 有提示你就要检查或者提示用户，可以展示UploadResult对象的error属性。
     * @param list 图片数据
     * @param url 上传到哪个url
     * @param datas 包含其他参数。
     */
    public static UploadResult upload_file(final List<ByteImageFile> list, int url, ParamMap datas){
        // Remote paths of files already stored on OSS, in list order.
        List<String> oss_file_path = new ArrayList<>();
        if("Y".equals(SessionModel.getInstant().employee.getPDAIMG_UPLOAD_OSS())){
            //获得token并上传到oss
            for(ByteImageFile file : list){
                // Each file gets its own signing request, so each one gets its own id and remote
                // name.
                String responseJson = HttpUtils.getSync(Constant.URL + oss_sign_url);
                // A blank signing reply, a missing data object or a null host skips that file. If
                // every file is skipped, the list stays empty and the raw files go to the business
                // url below; if only some are skipped, an error is returned.
                if(StringUtils.isNotBlank(responseJson)){
                    ResponseFormOssInfo responseForm = JSON.parseObject(responseJson,ResponseFormOssInfo.class);
                    OssInfo ossinfo = responseForm.data;
                    if(ossinfo == null || ossinfo.host == null){
                        continue; //未配置OSS
                    }else{
                        long begin = System.currentTimeMillis();
                        // The progress text is posted through HandlerExecutor and shows a 1-based
                        // position, for example "2/3" for the second of three files.
                        HandlerExecutor.call(()->{
                            TcmApplication.progress("正在上传照片：" + (list.indexOf(file)+1) + "/" + list.size());
                        });
                        UploadResult uploadResult = oss_upload(file, ossinfo);
                        if(uploadResult.error!=null){
                            // The first OSS failure ends the whole call; later files are not
                            // tried.
                            return uploadResult;
                        }else{
                            oss_file_path.add(uploadResult.path);
                        }
                        long end = System.currentTimeMillis();
                        Log.d("tglog", "oss上传耗时：" + (end - begin));
                    }
                }
            }
            // Example with three files: two on OSS gives the error below, zero sends the raw files
            // to the business url, and three sends only the paths.
            if(oss_file_path.size()>0 && oss_file_path.size()<list.size()){
                UploadResult ur = new UploadResult();
                ur.error = "OSS上传失败，请重试";
                return ur;
            }
        }
        // With paths collected, the business request carries only the paths and no file bytes.
        return upload_file(list, oss_file_path, url, datas);
    }

    /**
     *
     * 上传认为：不管任何情况都会返回结果。上传结果描述：成功、失败并返回错误信息。
     * 有提示你就要检查或者提示用户，可以展示UploadResult对象的error属性。
     * @param list 图片数据
     * @param oss_file_path 如果是oss上传 为oss上传的成功结果集合
     * @param url 上传到哪个url
     * @param datas 包含其他参数。
     */
    private static UploadResult upload_file(List<ByteImageFile> list, List<String> oss_file_path, int url, ParamMap datas){
        try {
            // Paths are joined with ";" and encoded; for example ["h/d/1.jpg","h/d/2.jpg"] becomes
            // one ossUrl value "h/d/1.jpg;h/d/2.jpg".
            String url_new = Constant.URL + (url)+ (
                    (oss_file_path.size()==0)?"":("&ossUrl="+ URLEncoder.encode(StringUtils.join(oss_file_path,";"),"utf-8"))
            );
            if(datas!=null){
                for(Map.Entry<String,Object> item : datas.entrySet()){
                    // Entries with null values are left out; String values are encoded with the
                    // single-argument URLEncoder.encode, and other values are appended through
                    // toString without encoding.
                    if(item.getValue()==null) continue;
                    url_new += "&" + item.getKey() + "=" + (item.getValue() instanceof String?(URLEncoder.encode((String) item.getValue())):item.getValue().toString());
                }
            }
            // No form fields are sent; the file list goes only when there are no OSS paths.
            String responseJson = HttpUtils.uploadSync(url_new, null, "myfile", oss_file_path.size()==0?list:null);
            UploadResult ur = new UploadResult();
            if(responseJson!=null){
                JSONObject json = JSON.parseObject(responseJson);
                // The first key found among error, errorMsg and errMsg supplies the message. If
                // none is present, error stays null.
                if(json.containsKey("error")){
                    ur.error = json.getString("error");
                }else if(json.containsKey("errorMsg")){
                    ur.error = json.getString("errorMsg");
                }else if(json.containsKey("errMsg")){
                    ur.error = json.getString("errMsg");
                }
            }
            return ur;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was thrown above.
        UploadResult ur = new UploadResult();
        ur.error = "操作失败，请重试";
        return ur;
    }

    /**
     * Uses the same naming scheme as the background OSS upload. On success path is host/key
     * without the schema; on an exception error is set instead.
     */
    private static UploadResult oss_upload(ByteImageFile image, OssInfo ossinfo){
        UploadResult ur = new UploadResult();
        try {
            //生成最终远程文件的名字
            String lastName = image.name.indexOf(".")>0?(image.name.substring(image.name.lastIndexOf("."))):"";
            //拼接文件名
            String fileName = ossinfo.dir+"/"+ossinfo.id+lastName;
            HttpUtils.uploadSync(
                    Constant.http_schema + ossinfo.host,
                    (new ParamMap())
                            .attr("key", fileName)
                            .attr("policy", ossinfo.policy)
                            .attr("OSSAccessKeyId", ossinfo.accessid)
                            .attr("success_action_status", "200")
                            .attr("signature", ossinfo.signature),
                    "file",
                    image
            );
            //组装数据
            ur.path = ossinfo.host+"/"+fileName;
        } catch (Exception e) {
            ur.error = "OSS上传失败，请重试";
            e.printStackTrace();
        }
        return ur;
    }

}
