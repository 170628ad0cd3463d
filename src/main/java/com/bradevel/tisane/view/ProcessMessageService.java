/*
 * Keeps one process-wide websocket subscription for the logged-in employee. start reads the
 * employee id from preferences through the stored context, so setContext or start(Context) must
 * come first. It closes any previous subscription, builds the channel URL and connects on a new
 * background thread. The subscription sits in a static field, so closeWebSocket can end it from
 * any caller.
 */
package com.bradevel.tisane.view;

import android.content.Context;
import android.util.Log;

import com.bradevel.tisane.config.ServerMessageSub;
import com.bradevel.tisane.util.CommonUitl;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.PreferenceHelper;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.java_websocket.drafts.Draft_6455;

public class ProcessMessageService {

	private static ProcessMessageService messageService = new ProcessMessageService();

	private static ServerMessageSub serverMessageSub = null;

	private Context context;

	private Thread thread;

	private ProcessMessageService(){

	}

	public static ProcessMessageService instance(){
		return messageService;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void closeWebSocket(){
		// closeByUser is called once and the field is nulled, so a repeated close does nothing.
		if(ProcessMessageService.serverMessageSub!=null){
			ProcessMessageService.serverMessageSub.closeByUser();
			ProcessMessageService.serverMessageSub=null;
		}
	}


	public void start() {

		String user_msg = CommonUitl.obtainAppTips(PreferenceHelper.getInstance(context).getIntPrefKey("employeeId"));

		closeWebSocket();
		URI uri = obtainUrl(user_msg);
		final ServerMessageSub sub = new ServerMessageSub(uri, new Draft_6455(), this);
		serverMessageSub = sub;
		Log.d("start", "wswsws>>>"+ System.currentTimeMillis() +" > connectBlocking >"+uri);

			thread = new Thread(() -> {
				try {
					// connectBlocking waits on this thread, not the caller's. On an exception the
					// thread logs it and sleeps 3 × 60 × 1000 = 180000 ms before ending.
					sub.connectBlocking();
				}catch (Exception e){
					Log.d("message-->", "wswsws>>>"+ System.currentTimeMillis() +" socket订阅出错>", e.fillInStackTrace());
				try {
					Thread.sleep(3 * 60 * 1000);
				} catch (InterruptedException interruptedException) {
					interruptedException.printStackTrace();
				}
				}
			});
			thread.start();
	}


	public void start(Context context){
		this.context = context;
		this.start();
	}

	private URI obtainUrl(final String channel){
		String url = "ws://" + Constant.config.getUrl() + ":" + (StringUtils.isBlank(Constant.config.getPort()) ? "80" : Constant.config.getPort())
				+ "/tcmts2" + "/ws/" + channel;
		return URI.create(url);

	}

}
