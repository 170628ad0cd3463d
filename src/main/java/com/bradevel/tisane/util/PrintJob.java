/*
 * Drives printing to a print console over HTTP. workflowPrint asks the server (endpoint "55") for
 * a recipe's print data, then hands the printer list and address to print, which completes the
 * address and posts the list as JSON through request_print; once the console reports success, the
 * uuid from the server's response is posted to endpoint "214". loadPrintSet fetches the printer
 * setup (endpoint "31") into Constant.printerInfo, the name-to-address map print falls back to
 * when no address is given, and picks a default printer if none is set.
 */
package com.bradevel.tisane.util;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.bradevel.tisane.manager.UploadManager;
import com.bradevel.tisane.view.TcmApplication;
import com.bradevel.tisane.vo.HttpErrorLog;
import com.bradevel.tisane.vo.PrinterInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class PrintJob {

    /**
     * Port appended when the printer address has none.
     */
    private static String defaultPort = "20001";
    /**
     * Limit compared with the attempt count in request_print's network-error callback.
     */
    private static final int retyr_max_times = 0;

    /**
     * workflow 调用打印
     */
    public static void workflowPrint(MessageUtil rp, String rp_code, String printTag) {
        // A null or empty recipe code fails at once, before any request.
        if (rp_code == null || rp_code.equals("")) {
            TcmApplication.showInfo("打印失败：无处方号");
            return;
        }

        HttpCallback callback = new HttpCallback() {
            public void success(String data) {
                if (StringUtils.isNotBlank(data)) {
                    JSONObject printdata = JSON.parseObject(data);
                    // The response must pass rp's error check and hold a non-empty printerList;
                    // otherwise it falls through to the no-data error below.
                    if (rp.hasErrorMsg(printdata)) return;
                    JSONArray printList = printdata.getJSONArray("printerList");
                    if (printList != null && printList.size() > 0) {
                        // The uuid used after printing is the one the server returns, not the one
                        // sent in the request.
                        String uuid = printdata.getString("uuid");
                        //请求打印
                        String printerIp = printdata.getString("printerIp");
                        if (StringUtils.isBlank(printerIp)) {
                            HttpErrorLog.log_error(Constant.URL + "55", rp_code + " | " + printTag + " | " + "打印失败：没有配置打印机地址");
                            rp.showError("打印失败：没有配置打印机地址");
                            return;
                        }
                        // printerName is null, so print uses the response's address directly.
                        PrintJob.print(printList, null,printerIp, () -> {
                            //打印后处理
                            if (StringUtils.isNotBlank(uuid)) {
                                //回传打印数据
                                HttpUtils.post(Constant.URL + "214", new ParamMap().attr("uuid", uuid).toJSONString());
                            }
                        });
                        return;
                    }
                }
                //没有打印数据
                HttpErrorLog.log_error(Constant.URL + "55", rp_code + " | " + printTag + " | " + "打印失败：没有打印数据");
                TcmApplication.showError("打印失败：没有打印数据");
            }

            public void error(Throwable ex, String errMsg) {
                //打印失败
                HttpErrorLog.log_error(Constant.URL + "55", rp_code + " | " + printTag + " | " + "打印失败：服务器无法访问");
                TcmApplication.showError("打印失败：服务器无法访问");
            }

            @Override
            public void returned() {
                TcmApplication.progress_hide();
            }
        };
        ParamMap pm = new ParamMap();
        // printTag is sent without line breaks under both printTag and groupPrint; the uuid is a
        // random UUID with its hyphens removed.
        pm.attr("EI", SessionModel.getInstant().employee.getEmployeeId());
        pm.attr("sysRecipeCode", rp_code);
        pm.attr("printTag", printTag.replace("\n", ""));
        pm.attr("groupPrint", printTag.replace("\n", ""));
        pm.attr("uuid", UUID.randomUUID().toString().replace("-", ""));
        TcmApplication.showSuccess("正在请求打印数据", false);
        HttpUtils.post(Constant.URL + "55", pm.toJSONString(), callback);
    }

    /**
     * 打印逻辑
     *
     * @param data        打印数据
     * @param printerName 打印机名称
     * @param printerUrl  打印机地址，如果有地址则用地址
     * @param success     打印成功回调
     */
    public static void print(JSONArray data, String printerName,String printerUrl,Runnable success) {
        //如果有打印地址则直接使用打印地址
        if (StringUtils.isBlank(printerUrl)){
            // Without an explicit address, the printer name is looked up in the map loadPrintSet
            // stored.
            printerUrl = Constant.printerInfo.getPrinterIp().get(printerName);
        }
        if (StringUtils.isBlank(printerUrl)) {
            TcmApplication.showError("打印失败：没有绑定打印地址");
            return;
        }
        // An address not starting with "http" gets the scheme constant and "//" put in front.
        if (printerUrl.indexOf("http") != 0) {
            printerUrl = Constant.http_schema + "//" + printerUrl;
        }
        // The scheme's own colon sits at index 4 for "http:" or 5 for "https:", so a last colon at
        // index 5 or earlier means no port; a bare host gets ":20001", while "host:9100" keeps its
        // port because that colon lies further on.
        if (printerUrl.lastIndexOf(":") <= 5) {
            printerUrl += ":" + defaultPort;
        }
        if (StringUtils.isBlank(printerUrl)) {
            TcmApplication.showError("打印失败：没有绑定打印地址");
            return;
        }
        String printJson = JSON.toJSONString(data,
                SerializerFeature.BrowserCompatible);
        // The first attempt starts with retry 0.
        request_print(printerUrl, printJson, 0,success);
    }

    private static void request_print(String url_printer, String data, int retry,Runnable success) {
        //调用打印
        Log.d("tglog print url",url_printer);
        TcmApplication.progress("正在连接打印机");
        HttpCallback callback = new HttpCallback() {
            public void success(String result) {
                if (StringUtils.isNotBlank(result)) {
                    JSONObject retObj = JSON.parseObject(result);
                    // A reply with an "r" key sends the same data again; retry goes from 0 to 3,
                    // so at most four posts are made before the error is shown.
                    if (retObj.containsKey("r")) {
                        //返回含 r 字段时重新请求
                        retObj.getInteger("r").intValue();
                        if (retry >= 3) {
                            TcmApplication.showError("打印失败 | result>" + result);
                            return;
                        }
                        request_print(url_printer,data, retry + 1,success);
                        return;
                    }
                    // With no error reported, only a result of "success", in any case, counts as
                    // printed and runs the success callback.
                    if (!HttpResultCheck.hasErrorMsg(retObj,true)) {
                        if ("success".equalsIgnoreCase(retObj.getString("result"))) {
                            TcmApplication.showSuccess("打印成功");
                            if (success != null) success.run();
                        } else {
                            // Logs keep at most the first 300 characters of the print data.
                            HttpErrorLog.log_error(url_printer, "连接打印机失败 | " + result + "|" + (data.length() > 300 ? data.substring(0, 300) : data));
                            TcmApplication.showError("打印失败 | result>" + result);
                        }
                    } else {
                        HttpErrorLog.log_error(url_printer, "连接打印机失败 | " + result);
                    }
                } else {
                    HttpErrorLog.log_error(url_printer, "连接打印机失败 | " + "没有返回数据 | " + (data.length() > 300 ? data.substring(0, 300) : data));
                    TcmApplication.showError("打印控制台没有返回数据");
                }
            }

            public void error(Throwable ex, String errMsg) {
                // The log uses the exception's message when there is an exception, else errMsg.
                HttpErrorLog.log_error(url_printer, "连接打印机失败：网络异常，" + (ex != null ? ex.getMessage() : errMsg) + " | " + (data.length() > 300 ? data.substring(0, 300) : data));
                if (retry >= retyr_max_times) {
                    TcmApplication.showError("打印失败：无法连接打印机,请确认网络是否正常");
                } else {
                    new Thread() {
                        public void run() {
                            //3秒后再次重试
                            try {
                                sleep(3000);
                            } catch (InterruptedException e) {
                            }
                            HandlerExecutor.call(() -> {
                                int r = retry + 1;
                                TcmApplication.showError("连接打印机失败，正在重试：第" + r + "次");
                                request_print(url_printer,data, r,success);
                            });
                        }
                    }.start();
                }

            }

            @Override
            public void returned() {
                TcmApplication.progress_hide();
            }
        };
        HttpUtils.post(url_printer, data, callback);
    }

    /*
     * 载入打印机设置
     */
    public static void loadPrintSet(MessageUtil rp) {
        //获取打印配置
        HttpUtils.get(Constant.URL + "31", data -> {
            // A null reply becomes an empty object and still goes through rp's error check.
            JSONObject printdata;
            if (data == null) {
                printdata = new JSONObject();
            } else {
                printdata = JSON.parseObject(data.toString());
            }
            if(rp.hasErrorMsg(printdata)) return;
            //没有用配置参数 直接返回
            if (!printdata.containsKey("packagePaste")) {
                // Without packagePaste the previous Constant.printerInfo stays as it was.
                return;
            }
            PrinterInfo printerInfo = new PrinterInfo();
            printerInfo.setPackagePaste(printdata.getInteger("packagePaste"));
            printerInfo.setPackagePasteNum(printdata.getInteger("packagePasteNum"));
            JSONArray prinerList = printdata.getJSONArray("printer");
            ArrayList<String> array_printerList = new ArrayList<>();
            HashMap<String, String> printerIp = new HashMap<>();
            // Names go into the list in server order and name-to-address into the map; a repeated
            // name appears twice in the list but keeps only its last address.
            for (int i = 0; i < prinerList.size(); i++) {
                JSONObject printerobject = prinerList.getJSONObject(i);
                String name = printerobject.getString("printerName");
                String ip = printerobject.getString("printerIp");
                array_printerList.add(name);
                printerIp.put(name, ip);
            }
            printerInfo.setPrinter(array_printerList);
            printerInfo.setPrinterIp(printerIp);
            // Replaces the whole setup that print reads.
            Constant.printerInfo = printerInfo;
            //设置默认打印机
            String printer = UploadManager.getInstance().systemConfig.getPrinter();
            // The literal comes first so a null printer doesn't throw; either an empty or a null
            // setting selects the first printer, if there is one.
            if ("".equalsIgnoreCase(printer) || printer == null) {
                if (array_printerList.size() > 0) {
                    UploadManager.getInstance().systemConfig.setPrinter(array_printerList.get(0));
                }
            }
        });
    }
}
