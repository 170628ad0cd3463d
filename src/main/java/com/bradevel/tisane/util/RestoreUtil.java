/*
 * Copies session state into an Intent and restores it from one: the employee, server URL, device
 * probe text and system config. Restoring writes them back into the SessionModel, Constant and
 * UploadManager singletons and then parses the probe text into Constant.deviceArrayList. It runs
 * only when the session has no employee yet. Both methods must use the same extra keys, which are
 * the literal strings written here.
 */
package com.bradevel.tisane.util;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.bradevel.tisane.manager.UploadManager;
import com.bradevel.tisane.vo.DeviceInfo;
import com.bradevel.tisane.vo.Employee;
import com.bradevel.tisane.vo.SystemConfig;

import java.util.ArrayList;

public class RestoreUtil {
	public static void storeSessionToIntent(Intent intent) {
		// The employee and system config go in as Serializable extras, which loadSessionFromIntent
		// reads back with getSerializableExtra and casts.
		intent.putExtra("employee",SessionModel.getInstant().employee);
		intent.putExtra("Constant.URL",Constant.URL);
		intent.putExtra("Constant.deviceProbeOut",Constant.deviceProbeOut);
		intent.putExtra("UploadManager.getInstance().systemConfig", UploadManager.getInstance().systemConfig);
	}

	public static void loadSessionFromIntent(Intent intent) {//从登陆界面拿过来信息保存
		// This is skipped when an employee is already set, so intent data never overwrites a live
		// session.
		if(SessionModel.getInstant().employee == null) {
			try{
				SessionModel.getInstant().employee = (Employee)intent.getSerializableExtra("employee");
				UploadManager.getInstance().systemConfig = (SystemConfig)intent.getSerializableExtra("UploadManager.getInstance().systemConfig");
				Constant.config = UploadManager.getInstance().systemConfig;
				Constant.URL = intent.getStringExtra("Constant.URL");
				Constant.deviceProbeOut = intent.getStringExtra("Constant.deviceProbeOut");
				Log.e("Lei deviceProbeOut",Constant.deviceProbeOut);
				Log.e("Lei URL",Constant.URL);
				probeList((String)Constant.deviceProbeOut);//解析各个蜂鸣器的信息
			}catch(Exception e) {
				Log.e("Catched Exception", "loadSessionFromTntent: ",e);
			}
		}
	}

	//解析蜂鸣器列表，然后放到全局数据中
	private static void probeList(String probeOut){
		JsonObject inputData = new JsonObject();
		inputData.addProperty("api_id",11);
		inputData.addProperty("command","probe_list");
		// probeOut must be a JSON object whose "list" member is an array of objects Gson can map
		// to DeviceInfo. Anything else throws, and the caller catches it.
		JsonArray jsonArray = new JsonParser().parse(probeOut).getAsJsonObject().get("list").getAsJsonArray();
		Gson gson = new Gson();
		Constant.deviceArrayList = gson.fromJson(jsonArray,new TypeToken<ArrayList<DeviceInfo>>() {
		}.getType());
		Log.e("Lei deviceArrayList ",Constant.deviceArrayList.toString());
	}
}
