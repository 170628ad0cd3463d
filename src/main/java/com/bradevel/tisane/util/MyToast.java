/*
 * Static helpers that forward error and success checks and warnings to a MessageUtil, with the
 * option of playing the application's fail sound.
 */
package com.bradevel.tisane.util;

import com.google.gson.JsonObject;
import com.bradevel.tisane.view.TcmApplication;

import org.json.JSONObject;

/**
 * 自定义toast
 */
public class MyToast {
	public static boolean hasErrorMsg(MessageUtil msgutil, JSONObject result)
	{
		return msgutil.hasErrorMsg( result );

	}
	public static boolean hasErrorMsg(MessageUtil msgutil, com.alibaba.fastjson.JSONObject result)
	{
		return msgutil.hasErrorMsg( result );

	}
	public static boolean hasErrorMsg(MessageUtil msgutil, JsonObject result)
	{
		return msgutil.hasErrorMsg( result );

	}
	/**
	 * Plays the fail sound only when an error was found and playSound is true; it returns the
	 * check's result either way.
	 */
	public static boolean hasErrorMsg(MessageUtil msgutil, JsonObject result,boolean playSound)
	{
		boolean rv = msgutil.hasErrorMsg( result );
		if( rv  && playSound )
			TcmApplication.getInstance().sound_fail();

		return rv;
	}
	public static void showWarning(MessageUtil msgutil, String msg,int ms)
	{
		msgutil.toast( msg, ms );
	}
	/**
	 * Without a duration the warning goes through showError instead of a toast.
	 */
	public static void showWarning(MessageUtil msgutil, String msg)
	{
		msgutil.showError(msg);
	}


	public static void hasSucMsg(MessageUtil msgutil, JsonObject result)
	{
		msgutil.hasSucMsg( result );
	}
}
