/*
 * Screen where a worker scans or types a recipe code, looks it up on the server, enters a
 * quantity, attaches up to three photos, then saves or rejects. A lookup comes from the Enter key
 * or the scanner result and runs search(), which posts to 3011; when SF is "1", refresh() stores
 * the code in the static recipeNum, sets type to 4 and shows the form. Save posts to 3022 and
 * reject posts to 26, and both replies go through handler(). On SF "1" after a save, handler()
 * queues each photo with savePhoto() before closing. The photos list is shared by the camera
 * callbacks, the thumbnails, the full-size viewer and savePhoto().
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.manager.RecipeTempFileManager;
import com.bradevel.tisane.util.CheckPhoto;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PreferenceHelper;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.RestoreUtil;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.RecipeTempFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Relies on inherited helpers for posting requests, progress dialogs, sounds and error or success
 * messages.
 */
public class DgScan extends BaseActivity{
	/**
	 * Static, so it outlives this screen and is read again when the screen is next opened. It
	 * starts at 0 and refresh() sets it to 4. Save needs a photo when it is 4, 9, 21 or 30, and
	 * savePhoto() copies it into each record.
	 */
	static private int type=0; //类型
	
	/**
	 * Static and set only in refresh(). Save and reject both refuse to run while it is blank.
	 */
	static private String recipeNum; //处方号
	static private boolean rejectable; //能否拒绝发药
	
	/**
	 * Read only in setUpViewAndData, and only when type is already 4, to fill the special-check
	 * panel.
	 */
	static private JSONObject data;
	
	private EditText recipeEdit; //处方号
	private EditText dgNum; //得膏量
	
	private TextView text_recipe; //处方信息文字
	private TextView saveBtn; //保存button
    private TextView rejectBtn;
	
	private TextView special_check_info;
	/**
	 * Replaced together by the callback from ScanPhotoSpecialCheckActivity, then recounted.
	 */
	private JSONArray scanList, checkList;
	
	/**
	 * Index n is shown in image slot n+1. refresh_images hides the add buttons once three photos
	 * are held, so the delete and view handlers only need indexes 0 to 2.
	 */
	private List<CheckPhoto> photos = new ArrayList<CheckPhoto>();
	private ImageView image1, image2, image3;
	private View del_image1, del_image2, del_image3;
	private View image_buttons;
	private TextView btn_add_image, btn_select_image;
	private ImageView image_view; //查看图片的imageview
	private View image_view_wrap; //查看图片的容器
	/**
	 * Non-null only while a photo is open full size. onBackPressed checks it so that Back closes
	 * the viewer before it closes the screen.
	 */
	private CheckPhoto current; //当前查看的照片
	
	private LinearLayout content;
	static private SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");
    private TextView text_title;

    PreferenceHelper preferenceHelper;
    private ImageView scan_image;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup would return null.
        this.setContentView(R.layout.dg_scan_view);
        preferenceHelper = PreferenceHelper.getInstance(getApplicationContext());

        findViewById(R.id.btn_back).setOnClickListener(e->onBackPressed());

        text_title = (TextView) findViewById(R.id.text_title);

        recipeEdit = (EditText) findViewById(R.id.recipeEdit);
        dgNum = (EditText) findViewById(R.id.dgNum);
        text_recipe = (TextView) findViewById(R.id.text_recipe);
        content = (LinearLayout) findViewById(R.id.content);
        saveBtn = (TextView) findViewById(R.id.saveBtn);
        rejectBtn = (TextView) findViewById(R.id.rejectBtn);

        saveBtn.setOnClickListener(saveListener);
        rejectBtn.setOnClickListener(rejectListener);
        recipeEdit.setOnKeyListener(recipeScan);
        // The form stays hidden until a lookup returns SF "1".
        content.setVisibility(View.GONE);

        scan_image =(ImageView) findViewById(R.id.scan_image);

        scan_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DgScan.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Request code 1 is the only one handled in onActivityResult.
                startActivityForResult(intent,1);  // 1 : 跳转到扫码界面扫描处方号

            }
        });

        special_check_info = (TextView) findViewById(R.id.special_check_info);
        // The special-check panel appears only when type is still 4 from an earlier lookup and
        // data holds a non-empty scanList.
        if(type==4){
            scanList = data!=null?data.getJSONArray("scanList"):null;
            if(scanList==null||scanList.size()<=0){
                findViewById(R.id.special_check_wrap).setVisibility(View.GONE);
            }else{
                checkList = data.getJSONArray("checkList");
                findViewById(R.id.special_check_wrap).setVisibility(View.VISIBLE);
                update_special_check();
                findViewById(R.id.special_check).setOnClickListener(v->{
                    ScanPhotoSpecialCheckActivity.check(this, scanList, checkList, (s,c)->{
                        scanList = s;
                        checkList = c;
                        update_special_check();
                    });
                });
            }
        }

        image1 = (ImageView) findViewById(R.id.image1);
        image2 = (ImageView) findViewById(R.id.image2);
        image3 = (ImageView) findViewById(R.id.image3);

        image1.setOnClickListener(e->view(0));
        image2.setOnClickListener(e->view(1));
        image3.setOnClickListener(e->view(2));

        image_buttons = (View) findViewById(R.id.image_buttons);
        btn_add_image = (TextView) findViewById(R.id.btn_add_image);
        btn_select_image = (TextView) findViewById(R.id.btn_select_image);
        btn_add_image.setOnClickListener(e->take_photo(1));
        btn_select_image.setOnClickListener(e->take_photo(2));

        del_image1 = (View) findViewById(R.id.del_image1);
        del_image2 = (View) findViewById(R.id.del_image2);
        del_image3 = (View) findViewById(R.id.del_image3);

        // The photo is removed and the thumbnails are rebound before its bitmap is recycled, so no
        // ImageView still shows it. Later photos shift down one slot; deleting slot 1 moves photo
        // 2 into slot 1.
        del_image1.setOnClickListener(e->{
            CheckPhoto photo = photos.get(0);
            photos.remove(0);
            refresh_images();
            photo.bitmap.recycle();
        });
        del_image2.setOnClickListener(e->{
            CheckPhoto photo = photos.get(1);
            photos.remove(1);
            refresh_images();
            photo.bitmap.recycle();
        });
        del_image3.setOnClickListener(e->{
            CheckPhoto photo = photos.get(2);
            photos.remove(2);
            refresh_images();
            photo.bitmap.recycle();
        });

        image_view = (ImageView) findViewById(R.id.image_view);
        image_view_wrap = (View) findViewById(R.id.image_view_wrap);
        image_view_wrap.setOnClickListener(e->onBackPressed());

        // With no photos this hides all delete icons and shows the add buttons.
        refresh_images();
    }

    /**
     * Ignores a blank or whitespace-only code. Otherwise it posts the employee id and code, and
     * the reply decides whether the form is shown.
     */
    private void search(){
        String rc = recipeEdit.getText()==null?"":recipeEdit.getText().toString().trim();
        if (StringUtils.isBlank(rc))
            return;

        JSONObject params = new JSONObject();
        params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        params.put("rc", rc);

        progress("正在查询...");
        post(Constant.URL + "3011", params.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                if (StringUtils.isNotBlank(result)) {
                    JSONObject json = JSON.parseObject(result);
                    // The quantity and code fields are cleared on every reply, so the next scan
                    // starts empty whatever the outcome.
                    dgNum.setText("");
                    if (!MyToast.hasErrorMsg(DgScan.this, json)) { // 打印错误信息
                        // Quotes are stripped, so both 1 and "1" count as found.
                        String flag = StringUtils.remove(json.getString("SF"), "\"");

                        Log.d("result =====>", json.toJSONString());
                        if ("1".equals(flag)) {
                            playsong(true);
                            refresh(json);
                            content.setVisibility(View.VISIBLE);
                            recipeEdit.setText("");
                            recipeEdit.requestFocus();

                        } else {
                            playsong(false);
                            recipeEdit.setText("");
                            recipeEdit.requestFocus();
                        }
                    } else {
                        recipeEdit.setText("");
                        recipeEdit.requestFocus();
                        playsong(false);
                    }
                }
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1 is handled. The scanned text goes into the field and is looked up exactly
		// as if Enter had been pressed; the fall-through into default only breaks.
		switch (requestCode){
		case 1://扫码结果
			if(data!=null&&data.getExtras()!=null){
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				recipeEdit.setText(result);
                search();
			}
		default:
			break;
		}
	}

	private void refresh(JSONObject json){
		try {
			// Fixing type at 4 makes photos mandatory for save, and it persists for later openings
			// of the screen.
			type = 4;
			text_recipe.setText("处方号：" + json.getString("sysRecipeCode"));
			recipeNum = json.getString("sysRecipeCode");
			// A fresh list drops photos from a previous recipe, so they cannot be saved under the
			// new code.
			photos = new ArrayList<>();
			refresh_images();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts distinct medicineIds on each side. For example, scanList ids 5, 5, 7 with checkList
	 * id 7 shows 1/2; a null checkList counts as 0.
	 */
	private void update_special_check(){
		Set<Long> mids = new HashSet<>();
		Set<Long> checked = new HashSet<>();
		for(int i=0; i<scanList.size(); i++)
			mids.add(scanList.getJSONObject(i).getLong("medicineId"));
		if(checkList!=null){
			for(int i=0; i<checkList.size(); i++){
				checked.add(checkList.getJSONObject(i).getLong("medicineId"));
			}
		}
		special_check_info.setText("已复核："+checked.size()+"/"+mids.size());
	}

    View.OnKeyListener recipeScan = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // 处方录入扫描
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    search();
                }
                return true;
            }
            return false;
        }
    };
	
	View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String num = dgNum.getText()==null?"":dgNum.getText().toString().trim();
			if(StringUtils.isBlank(recipeNum)){ // 请扫描处方号
				Toast.makeText(DgScan.this, "请扫描处方号！", Toast.LENGTH_SHORT).show();
				return;
			}else if(StringUtils.isBlank(num)){
				Toast.makeText(DgScan.this, "请填写得膏量！", Toast.LENGTH_SHORT).show();
				return;
			}

			// 需要拍照
			if (!(type != 4 && type != 9 && type != 21 && type != 30)) {
				if (photos.size() == 0) {
					Toast.makeText(DgScan.this, "请拍照！", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			ParamMap params = new ParamMap();
			params.put("v", num); //得膏量
			params.put("rc", recipeNum); //处方号
			params.put("EI", SessionModel.getInstant().employee.getEmployeeId()); //员工号
			
			progress("请稍后...");
			post(Constant.URL+"3022", params.toJSONString(), new HttpCallback(){
				@Override
				public void success(String result) {
					// Code 1 tells handler this was a save, so photos get stored.
					handler(1, recipeNum, result);
				}

				@Override
				public void returned() {
					progress_hide();
				}
			});
		}
	};
	
	View.OnClickListener rejectListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(StringUtils.isBlank(recipeNum)){ // 请扫描处方号
				Toast.makeText(DgScan.this, "请扫描处方号！", Toast.LENGTH_LONG).show();
				return;
			}

			// Disabled to block a second reject while the request is in flight; handler turns it
			// back on for code 2.
			rejectBtn.setEnabled(false);
			
			ParamMap params = new ParamMap();
			params.put("rc", recipeNum); // 处方号
			// Status number 15 is sent as given to set the recipe state.
			params.put("st", 15); // 更新处方状态编号15
			params.put("EI", SessionModel.getInstant().employee.getEmployeeId()); // 员工号

			progress("请稍后...");
			post(Constant.URL+"26", params.toJSONString(), new HttpCallback() {
				@Override
				public void success(String result) {
					handler(2, recipeNum, result);
				}

				@Override
				public void returned() {
					progress_hide();
				}
			});
		}
	};
	
	/**
	 * Code 1 is a save and code 2 is a reject. rc is passed in rather than read, so photos are
	 * stored under the code that was submitted.
	 */
	private void handler(int what, String rc, String result) {
		if(StringUtils.isBlank(result)){
			this.showError("服务器异常，没有返回数据");
			return;
		}
		
		// The session is restored from the intent before the reply is acted on.
		RestoreUtil.loadSessionFromIntent(this.getIntent());
		
		JSONObject json = JSON.parseObject(result);
		if(this.hasErrorMsg(json, true))
			return;
		
		// SF -1 keeps the screen open so the user can retry. SF 0 and "e" show an error and close.
		// SF 1 is success. A missing SF shows the raw reply, and any other value shows nothing.
		String sf = json.getString("SF");
		if ("-1".equals(sf)) { // 处理保存的异常
			this.showError("网络异常，请重新保存!");
		} else if ("0".equals(sf)) {
			this.showError("该处方号不在我们的系统中!");
			this.onBackPressed();
		} else if ("1".equals(sf)) {
			// 保存照片
			if(what==1)
				for(int i=0; i<photos.size(); i++) {
					CheckPhoto photo = photos.get(i);
					savePhoto(json.getInteger("sid"), rc, photo, i, json.getLong("operateTime"));
				}
				
			// With type 4, a save shows success with the good sound, but a reject shows "操作失败"
			// with the error sound even on SF 1.
			if (type == 4){
				if(what==1){
					this.showSuccess("操作成功");
					playsong(true);
				}else{
					this.showError("操作失败", false);
					playsong(false);
				}
			}else {
				this.showSuccess("操作成功!");
				playsong(false);
			}
			
			// If the viewer is open this only closes the viewer, so the screen stays up.
			this.onBackPressed();
		} else if("e".equals(sf)){
			this.showError("操作失败！");
			this.onBackPressed();
		} else {
				if(sf==null)
					this.showError("服务器异常："+result);
		}
		
		// Printing runs after every parsed reply that has a non-empty groupPrint, whatever SF was.
		if(json.containsKey("groupPrint")){
			String print = json.getString("groupPrint");
			if(print!=null&&print.length()>0){
				PrintJob.workflowPrint(getMessageUtil(), rc, print);
			}
		}
		
		if(what==2)
			rejectBtn.setEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.scan_photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			this.onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if(current!=null){
			current = null;
			image_view_wrap.setVisibility(View.GONE);
			image_view.setImageBitmap(null);
			return;
		}
		this.finish();
		// handler queues the photos before it calls this method, so clearing the list here loses
		// nothing already saved.
		if(photos.size()>0){
			photos = new ArrayList<>();
		}
	}

	/**
	 * Computed once from the first measured thumbnail width and reused for all three. A width of
	 * 360 gives 360*9/18 = 180.
	 */
	private int image_height = 0;
	/**
	 * Slot n shows photos[n] and its delete icon, or is blanked. INVISIBLE on the buttons keeps
	 * their layout space, so the row does not jump.
	 */
	private void refresh_images(){
		
		if(photos.size()>0){
			image1.setImageBitmap(photos.get(0).bitmap);
			del_image1.setVisibility(View.VISIBLE);
			adjust_image(image1);
		}else{
			image1.setImageBitmap(null);
			del_image1.setVisibility(View.GONE);
		}
		
		if(photos.size()>1){
			image2.setImageBitmap(photos.get(1).bitmap);
			del_image2.setVisibility(View.VISIBLE);
			adjust_image(image2);
		}else{
			image2.setImageBitmap(null);
			del_image2.setVisibility(View.GONE);
		}
		
		if(photos.size()>2){
			image3.setImageBitmap(photos.get(2).bitmap);
			del_image3.setVisibility(View.VISIBLE);
			adjust_image(image3);
			
			image_buttons.setVisibility(View.INVISIBLE);
		}else{
			image3.setImageBitmap(null);
			del_image3.setVisibility(View.GONE);
			
			image_buttons.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void adjust_image(ImageView iamge){
		ViewGroup.LayoutParams params = iamge.getLayoutParams();
		if(image_height==0)
			image_height = iamge.getWidth()*9/18;
		// Width is 0 before layout, so it retries every 100 ms until the view has been measured.
		if(image_height==0){
			// 尚未完成布局，稍后重试
			HandlerExecutor.postDelayed(()->{adjust_image(iamge);}, 100);
			return;
		}
		if(params.width==image_height)
			return;
		params.height = image_height;
		iamge.setLayoutParams(params);
	}
	
	/**
	 * The int parameter hides the static type field here and only picks the source: 1 opens the
	 * camera, anything else opens the gallery. Both add a photo and redraw the thumbnails.
	 */
	private void take_photo(int type){
		
		if(type==1){
			CameraUtil.take(this, e->{
				CheckPhoto photo = new CheckPhoto();
				photo.bitmap = e;
				photos.add(photo);
				refresh_images();
			});
		}else{
			CameraUtil.select(this, e->{
				CheckPhoto photo = new CheckPhoto();
				photo.bitmap = e;
				photos.add(photo);
				refresh_images();
			});
		}
	}
	
	/**
	 * Tapping an empty slot does nothing; with one photo, view(1) is ignored.
	 */
	private void view(int seq){
		if(photos.size()>seq){
			current = photos.get(seq);
			image_view_wrap.setVisibility(View.VISIBLE);
			image_view.setImageBitmap(current.bitmap);
		}
	}
	
	/**
	 * Builds an upload record with status 未上传 and error count 0 and hands it to
	 * RecipeTempFileManager. The file name is the current millis plus the index, for example
	 * "<millis>_2.jpg" for the third photo.
	 */
	private void savePhoto(int recipe_scan_id, String recipe_code, CheckPhoto photo, int seq, Long time){
		RecipeTempFile file = new RecipeTempFile();
		file.setUrl_base(Constant.URL);
		file.setUrl(6);
		// The OSS flag is set only when the employee setting is exactly "Y".
		file.setOss("Y".equals(SessionModel.getInstant().employee.getPDAIMG_UPLOAD_OSS()));
		
		file.setDate_lastupload(df.format(new Date()));
		file.setDate_create(System.currentTimeMillis());
		file.setError(0);
		file.setFilename(System.currentTimeMillis()+"_"+seq+".jpg");
		file.setRecipe_scan_id(recipe_scan_id);
		file.setType(type);
		file.setStatus("未上传");
		file.setRecipe_code(recipe_code);
		
		// The bitmap is stamped with the server's operateTime, or with null when the reply has
		// none, then stored as bytes in the record.
		file.setDatas(CameraUtil.toByteArray(CameraUtil.addTimestamp(photo.bitmap, time==null?null:new Date(time))).toByteArray());
		
		RecipeTempFileManager.add(file);
	}
}
