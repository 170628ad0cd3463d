/*
 * Captures up to three photos for a recipe, then reports a processing step to the server and
 * queues the photos for upload. A caller sets the static type and recipe code through photoprocess
 * before the activity starts; setUpViewAndData reads both to label the screen and opens the camera
 * at once. Camera and gallery callbacks append to photos, and refresh_images maps that list onto
 * three thumbnail slots with delete buttons. Saving posts the step, and when SF is "1" handler
 * passes each photo to savePhoto, which turns it into a time-stamped RecipeTempFile. Back first
 * closes any full-size preview before finishing.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.manager.RecipeTempFileManager;
import com.bradevel.tisane.util.CheckPhoto;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PreferenceHelper;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.RestoreUtil;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.RecipeTempFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("deprecation")
public class ProcessPhoto extends BaseActivity {
	/**
	 * Static so photoprocess can set it before the activity exists; every instance reads the
	 * values from the latest call.
	 */
	static private Integer type;
	static private String recipeCode;
	/**
	 * Shared formatter for the last-upload date; it has no year and gives text such as 03-07
	 * 14:05:09.
	 */
	static private SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");

	private TextView saveBtn;
	private TextView text_title;
	private TextView text_recipe;
	private LinearLayout content;
	
	private ImageView image1;
	private ImageView image2;
	private ImageView image3;
	
	private View image_view_wrap;
	private ImageView image_view;
	
	private View del_image1;
	private View del_image2;
	private View del_image3;
	private View image_buttons;
	private TextView btn_add_image;
	private TextView btn_select_image;
	
	/**
	 * Photo shown in the full-size preview, or null when none is open; onBackPressed checks it to
	 * choose between closing the preview and finishing.
	 */
	private CheckPhoto current;

	/**
	 * Photos in display order; index i feeds thumbnail slot i and is the sequence number in the
	 * saved file name.
	 */
	private List<CheckPhoto> photos = new ArrayList<CheckPhoto>();
	PreferenceHelper preferenceHelper;
	
	/**
	 * 跳转方法
	 */
	public static void photoprocess(Activity activity, Integer type, String code){
		// Must be set before startActivity, since setUpViewAndData reads both when the new
		// instance is built.
		ProcessPhoto.type = type;
		ProcessPhoto.recipeCode = code;
		activity.startActivity(new Intent(activity, ProcessPhoto.class));
	}
	
	View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Saving needs at least one photo; with none, nothing is posted.
			if(photos.size() == 0) {
				Toast.makeText(ProcessPhoto.this, "请拍照！", Toast.LENGTH_SHORT).show();
				return;
			}
			
			ParamMap param = new ParamMap();
			param.put("sysRecipeCode", recipeCode);//处方编码
			param.put("type", type);
			param.put("EI", SessionModel.getInstant().employee.getEmployeeId());
			progress("请稍后...");

			// Only a successful reply reaches handler; returned hides the progress indicator
			// opened just above.
			post(Constant.URL + "137", param.toJSONString(), new HttpCallback() {
				@Override
				public void success(String json) {
					handler(recipeCode, json);
				}

				@Override
				public void returned() {
					progress_hide();
				}
			});
		}
	};

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		setContentView(R.layout.process_photo);
		preferenceHelper = PreferenceHelper.getInstance(this.getApplicationContext());
		
		findViewById(R.id.btn_back).setOnClickListener((e) -> {
			onBackPressed();
		});
		
		text_title = (TextView) findViewById(R.id.text_title);
		// A type of 86 selects the start-processing label for both title and button; any other
		// value selects the end label.
		text_title.setText(type==86?"开始加工":"结束加工");
		
		text_recipe = (TextView) findViewById(R.id.text_recipe);
		text_recipe.setText(recipeCode);
		
		content = (LinearLayout) findViewById(R.id.content);
		
		saveBtn = (TextView) findViewById(R.id.saveBtn);
		saveBtn.setText(type==86?"开始加工":"结束加工");
		saveBtn.setOnClickListener(saveListener);
		
		image1 = ((ImageView)findViewById(R.id.image1));
		image2 = ((ImageView)findViewById(R.id.image2));
		image3 = ((ImageView)findViewById(R.id.image3));
		image1.setOnClickListener(e->view(0));
		image2.setOnClickListener(e->view(1));
		image3.setOnClickListener(e->view(2));
		
		image_buttons = findViewById(R.id.image_buttons);
		btn_add_image = ((TextView)findViewById(R.id.btn_add_image));
		btn_add_image.setOnClickListener(e->take_photo(1));
		
		btn_select_image = (TextView)findViewById(R.id.btn_select_image);
		btn_select_image.setOnClickListener(e->take_photo(2));
		
		del_image1 = findViewById(R.id.del_image1);
		del_image2 = findViewById(R.id.del_image2);
		del_image3 = findViewById(R.id.del_image3);
		
		// The photo is removed and the slots refreshed before recycling, so no ImageView still
		// shows the bitmap when it is freed; later photos shift down one slot.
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
		
		image_view = ((ImageView) findViewById(R.id.image_view));
		image_view_wrap = findViewById(R.id.image_view_wrap);
		image_view_wrap.setOnClickListener(e->onBackPressed());
		
		refresh_images();
		// Opens the camera at once, so the first photo is requested without a tap.
		take_photo(1);
	}
	
	/**
	 * Thumbnail height shared by all three slots, computed once from the first measured width;
	 * zero means not yet known.
	 */
	private int image_height;
	{ image_height = 0; }
	
	/**
	 * Slot n shows photos[n] with its delete button, or is cleared; with three photos the add
	 * buttons become INVISIBLE, which keeps their space in the layout.
	 */
	private void refresh_images() {
		if(photos.size() > 0) {
			image1.setImageBitmap(photos.get(0).bitmap);
			del_image1.setVisibility(View.VISIBLE);
			adjust_image(image1);
		} else {
			image1.setImageBitmap(null);
			del_image1.setVisibility(View.GONE);
		}
		if(photos.size() > 1) {
			image2.setImageBitmap(photos.get(1).bitmap);
			del_image2.setVisibility(View.VISIBLE);
			adjust_image(image2);
		} else {
			image2.setImageBitmap(null);
			del_image2.setVisibility(View.GONE);
		}
		if(photos.size() > 2) {
			image3.setImageBitmap(photos.get(2).bitmap);
			del_image3.setVisibility(View.VISIBLE);
			adjust_image(image3);
			image_buttons.setVisibility(View.INVISIBLE);
		} else {
			image3.setImageBitmap(null);
			del_image3.setVisibility(View.GONE);
			image_buttons.setVisibility(View.VISIBLE);
		}
	}
	
	private void adjust_image(ImageView image) {
		ViewGroup.LayoutParams lp = image.getLayoutParams();
		// Half the width: a slot 720 pixels wide gives 720 * 9 / 18 = 360.
		if(image_height == 0) {
			image_height = image.getWidth() * 9 / 18;
		}
		if(image_height == 0) {
			// view not measured yet, retry later
			HandlerExecutor.postDelayed(()->adjust_image(image), 100);
			return;
		}
		// This returns early when the view already has the computed height.
		if(lp.height == image_height) return;
		lp.height = image_height;
		image.setLayoutParams(lp);
	}
	
	/**
	 * An open value of 1 uses the camera and any other value the gallery; both paths wrap the
	 * bitmap in a CheckPhoto, append it and redraw the slots.
	 */
	private void take_photo(int open) {
		if(open == 1) {
			CameraUtil.take(this, (image)->{
				CheckPhoto photo = new CheckPhoto();
				photo.bitmap = image;
				photos.add(photo);
				refresh_images();
			});
		} else {
			CameraUtil.select(this, (image)->{
				CheckPhoto photo = new CheckPhoto();
				photo.bitmap = image;
				photos.add(photo);
				refresh_images();
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	private void view(int sequence) {
		// An index past the end of the list, such as a tap on an empty slot, is ignored.
		if(photos.size() > sequence) {
			CheckPhoto photo = photos.get(sequence);
			current = photo;
			image_view_wrap.setVisibility(View.VISIBLE);
			image_view.setImageBitmap(photo.bitmap);
		}
	}
	
	/**
	 * A blank body or an error found by hasErrorMsg ends the method before SF is read. Of the SF
	 * values, "1" queues every photo and leaves, "-1" keeps the screen open so the user can save
	 * again, "e" leaves, and a missing SF shows the raw body. Any groupPrint is printed
	 * afterwards, whichever SF branch ran.
	 */
	private void handler(String rc, String json) {
		if(StringUtils.isBlank(json)) {
			showError("服务器异常，没有返回数据");
			return;
		}
		RestoreUtil.loadSessionFromIntent(getIntent());
		JSONObject data = JSON.parseObject(json);
		if (hasErrorMsg(data, true)) {
			return;
		}

		String sf = data.getString("SF");
		if ("-1".equals(sf)) {
			showError("网络异常，请重新保存!");

		} else if ("1".equals(sf)) {
			for(int i=0; i<photos.size(); i++) {
				CheckPhoto photo = photos.get(i);
				// Every photo gets the same server id sid and operateTime; i only keeps the file
				// names apart.
				savePhoto(data.getInteger("sid"), rc, photo, i, data.getLong("operateTime"));
			}
			showSuccess("操作成功!");
			onBackPressed();

		} else if ("e".equals(sf)) {
			showError("操作失败！");
			onBackPressed();

		} else if (sf == null) {
			showError("服务器异常：" + json);
		}

		if (data.containsKey("groupPrint")) {
			String print_data = data.getString("groupPrint");
			if (print_data != null && print_data.length() > 0) {
				// The recipe label is trimmed and its line breaks removed before it goes to the
				// print job.
				PrintJob.workflowPrint(getMessageUtil(), text_recipe.getText().toString().trim().replace("\n", ""), print_data);
			}
		}
	}
	
	/**
	 * Builds one pending upload record and hands it to RecipeTempFileManager; nothing is sent
	 * here. The status starts as 未上传 with error set to 0.
	 */
	private void savePhoto(int scan, String rc, CheckPhoto photo, int sequence, Long time) {
		RecipeTempFile impl = new RecipeTempFile();
		impl.setUrl_base(Constant.URL);
		impl.setUrl(6);
		// The upload target follows the employee setting: only the value Y turns on OSS.
		impl.setOss("Y".equals(SessionModel.getInstant().employee.getPDAIMG_UPLOAD_OSS()));
		impl.setDate_lastupload(df.format(new Date()));
		impl.setDate_create(System.currentTimeMillis());
		impl.setError(0);
		// Current milliseconds plus sequence, so the third photo ends in _2.jpg; the sequence
		// keeps names distinct when several photos are saved in the same millisecond.
		impl.setFilename(System.currentTimeMillis() + "_" + sequence + ".jpg");
		impl.setRecipe_scan_id(scan);
		impl.setType(type);
		impl.setStatus("未上传");
		impl.setRecipe_code(rc);

		//加时间戳
		byte[] data_bytes = CameraUtil.toByteArray(CameraUtil.addTimestamp(photo.bitmap, time==null?null:new Date(time))).toByteArray();
		impl.setDatas(data_bytes);

		RecipeTempFileManager.add(impl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan_photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings menu item acts as back.
		if (id == R.id.action_settings) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Back works in two steps: an open preview is closed first, and only with no preview does
		// the activity finish and drop its photo list.
		if(current != null) {
			current = null;
			image_view_wrap.setVisibility(View.GONE);
			image_view.setImageBitmap(null);
		} else {
			finish();
			if(photos.size()>0) photos = new ArrayList<CheckPhoto>();
		}
	}
}
