/*
 * Defines the contract for user feedback and requests: sounds, toasts, progress, vibration, error,
 * info and success messages, and HTTP calls with an HttpCallback.
 */
package com.bradevel.tisane.util;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;

public interface MessageUtil {
    void playsong(final boolean ok_fail);
    void toast(final String msg, final int duration) ;
    void progress(final String msg);
    void progress_hide();
    void post(final String url, String postdata, final HttpCallback callback);
    void get(final String url, final HttpCallback callback);
    void vibrate();

    void showError(String msg);
    void showInfo(String msg);
    void showSuccess(String msg);

    /**
     * Each result check is overloaded for org.json, fastjson and Gson objects, so callers can pass
     * whichever parsed form they hold.
     */
    boolean hasSucMsg(org.json.JSONObject result);
    boolean hasSucMsg(JSONObject result);
    boolean hasSucMsg(JsonObject result);

    boolean hasErrorMsg(org.json.JSONObject result);
    boolean hasErrorMsg(JSONObject result);
    boolean hasErrorMsg(JsonObject result);

    MessageUtil getMessageUtil();

    Context getApplicationContext();
}
