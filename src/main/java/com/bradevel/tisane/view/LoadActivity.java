/*
 * Startup screen that shows any pending application error message, asks for phone-state, storage
 * and camera permissions, and then either prepares the app or blocks with an exit-only dialog.
 * When the callback reports a grant, loadConfig reads the stored SystemConfig, fills in defaults
 * and builds the server base URLs into Constant. It also hands the config to Constant.config,
 * UploadManager and the preferences store. After that the image uploader is started and
 * LoginActivity is opened, so every later screen sees a configured Constant.URL.
 */
package com.bradevel.tisane.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Window;

import com.alibaba.fastjson.JSON;
import com.bradevel.tisane.R;
import com.bradevel.tisane.dao.SqliteDataDao;
import com.bradevel.tisane.manager.UploadManager;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.PreferenceHelper;
import com.bradevel.tisane.util.RequestPermissionsCallback;
import com.bradevel.tisane.vo.SystemConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 载入界面
 */
public class LoadActivity extends BaseActivity {
	private LoadActivity me = this;
	private SharedPreferences setting;
	private SharedPreferences.Editor editor;
	private PreferenceHelper preferenceHelper;

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_load);
		// Created before the permission request because loadConfig, run inside the grant callback,
		// writes through preferenceHelper.
		preferenceHelper=new PreferenceHelper(getApplicationContext()) ;
		String error_msg = TcmApplication.pull_error_msg();
		if( StringUtils.isNotBlank( error_msg ) ) {
			TcmApplication.toast( error_msg );
		}

		requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, new RequestPermissionsCallback() {
			@Override
			public void call(boolean granted) {
				if( granted ) {

					// Runs first so Constant.URL and the shared config exist before the uploader
					// starts and before LoginActivity opens.
					loadConfig();
					setting=getSharedPreferences("control", Activity.MODE_PRIVATE); 
					startImageService();
					if (Build.VERSION.SDK_INT > 9) {
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
						StrictMode.setThreadPolicy(policy);
					}
					getVersion();
					Intent intent = new Intent();
					intent.setClass(TcmApplication.getInstance(), LoginActivity.class);
					startActivity(intent);
					// Finishing removes this screen from the back stack, so pressing back on the
					// login screen does not return here.
					finish();
				} else {
					Log.e( "permision", "false" );

					// The dialog cannot be dismissed by back or outside touch; its only button
					// finishes the activity.
					new AlertDialog.Builder( me )
							.setTitle("\u7cfb\u7edf\u6743\u9650")
							.setMessage( "\u8bf7\u5141\u8bb8app\u83b7\u53d6\u5fc5\u987b\u7684\u7cfb\u7edf\u6743\u9650\u3002\n\n\u5982\u679c\u65e0\u6cd5\u663e\u793a\u6743\u9650\u8bbe\u7f6e\u5bf9\u8bdd\u6846\uff0c\u8bf7\u5c1d\u8bd5\u91cd\u65b0\u5b89\u88c5app\u3002" )
							.setCancelable( false )
							.setPositiveButton("\u9000\u51fa\u7cfb\u7edf", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									me.finish();
								}
							})
							.show();
				}
			}
		});
		
	}

	private void startImageService() {
		ImageUploader.start();
	}


	/**
	 * 获取当前版本号
	 */
	public String getVersion() {
		// Returns the manifest versionName, or null when the package lookup throws; the exception
		// is only printed.
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			String version = info.versionName;
			return version;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * An empty or blank stored string gives a fresh SystemConfig; otherwise fastjson maps the
	 * stored JSON onto SystemConfig.
	 */
	private SystemConfig loadConfig() {
		String configStr = SqliteDataDao.getConfig(SqliteDataDao.config_SystemConfig);
		SystemConfig config;
		if( StringUtils.isBlank( configStr ) ) {
			config = new SystemConfig();
		} else {
			config = JSON.parseObject( configStr, SystemConfig.class );
		}
		// Only null values get defaults here; an empty url or content string is kept as it is.
		if( config.getUrl() == null ) {
			config.setUrl("app-server.example");
		}
		if( config.getContent() == null ) {
			config.setContent("tcmts2");
		}

		Constant.URL = ( config.isHttps() ? "https:" : "http:" ) + "//" + config.getUrl()
				+ ( StringUtils.isBlank( config.getPort() ) ? "" : ":" + config.getPort() )
				+ "/" + config.getContent() + "/MobileHandle?code=" + config.getZt() + "&TP=";

		// Same scheme, host and optional port as URL, but a fixed path and no query string.
		Constant.URL_AMC = ( config.isHttps() ? "https:" : "http:" ) + "//" + config.getUrl()
				+ ( StringUtils.isBlank( config.getPort() ) ? "" : ":" + config.getPort() )
				+ "/tcmtsamc/";

		// The same config object is shared by reference with Constant and UploadManager.
		Constant.config = config;
		UploadManager.getInstance().systemConfig = config;
		//保存加载的配置
		preferenceHelper.setStringKey( "URL", Constant.URL );
		// Each field is written separately under its own key, next to the full URL stored under
		// "URL".
		preferenceHelper.setStringKey( "zt",config.getZt() );
		preferenceHelper.setStringKey( "url",config.getUrl() );
		preferenceHelper.setStringKey( "port",config.getPort() );
		preferenceHelper.setStringKey( "printer",config.getPrinter() );
		preferenceHelper.setStringKey( "content",config.getContent() );
		
		return config;
	}

}
