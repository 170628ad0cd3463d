/*
 * Base for plain Activity screens, started the same way as the AppCompat base. onCreate calls
 * setUpViewAndData only on a fresh start and then focuses the first EditText, while an instance
 * the system recreated is finished and the app reinitialised. Subclasses get helpers to show or
 * hide the soft keyboard, make HTTP calls through HttpUtils and request runtime permissions;
 * messages, sounds, progress and vibration are forwarded to TcmApplication. hasErrorMsg hands a
 * parsed reply to HttpResultCheck, and hasSucMsg shows the reply's feedbackMsg or msg as success
 * text. requestPermissions and onRequestPermissionsResult share a map from callback code to
 * pending callback.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.bradevel.tisane.util.EditTextKeyboardUtil;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpResultCheck;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MessageUtil;
import com.bradevel.tisane.util.RequestPermissionsCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity implements MessageUtil {
    /**
     * Receives null every time, since onCreate calls it only when no saved state exists.
     */
    protected abstract void setUpViewAndData(Bundle savedInstaceState);

    public void preventKeyboard(EditText editText) {
        EditTextKeyboardUtil.preventKeyboard(editText);
    }

    public void hideKeyboard(){
        EditTextKeyboardUtil.hideKeyboard();
    }

    /**
     * Asks the input method to show the keyboard for editText only once the window's decor view
     * exists. peekDecorView does not create it, so calling this too early does nothing.
     * SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
     */
    public void showKeyboard(EditText editText) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().peekDecorView();
        if (view != null) {
            inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }
    /**
     * Same decor-view check as showKeyboard, but SHOW_IMPLICIT makes an implicit request that the
     * system may decline.
     */
    public void showKeyboard_implicit(EditText editText) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().peekDecorView();
        if (view != null) {
            inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);

        if (savedInstaceState != null) {
            // savedInstanceState 不为空说明 Activity 是被系统重建的，此时关闭页面并重新初始化应用
            Log.i("be kiled", "reInitApp");
            finish();
            TcmApplication.reInitApp();
        } else {
           setUpViewAndData(savedInstaceState);
           // Focus is set after setUpViewAndData so the views it inflated are among the focusables
           // searched.
           focusFirstEditText();
            Log.i("be normal", "start app");
        }
    }


    /**
     * Keeps an EditText that already has focus. Otherwise it focuses the first EditText found in
     * forward focus order, or nothing if the window has none.
     */
    private void focusFirstEditText(){
         View edittext = getCurrentFocus();
        if(edittext==null || !(edittext instanceof EditText)){
            ArrayList<View> views = getWindow().getDecorView().getFocusables(View.FOCUS_FORWARD);
            if(views != null){
                for(View view:views){
                    if(view instanceof EditText){
                        ((EditText) view).requestFocus();
                        break;
                    }
                }
            }
        }
    }


    public void playsong(boolean suc){
        if(suc){
            TcmApplication.getInstance().sound_success();
        }else{
            TcmApplication.getInstance().sound_fail();
        }
    }

    public void progress(String msg){
        TcmApplication.progress(msg);
    }
    public void progress_hide(){
        TcmApplication.progress_hide();
    }
    public void vibrate(){
        TcmApplication.vibrate();
    }


    public boolean hasSucMsg(JsonObject resultObject){
        return hasSucMsg(resultObject,false);
    }
    /**
     * feedbackMsg is read in preference to msg even when it holds JSON null; msg is then not
     * checked and false is returned. A JSON object value makes getAsString throw.
     */
    public boolean hasSucMsg(JsonObject resultObject, boolean playSound){
        String suc = null;
        String msg_ = null;
        if(resultObject.has("feedbackMsg")){
            msg_ =resultObject.get("feedbackMsg").isJsonNull() ? null : resultObject.get("feedbackMsg").getAsString();
        }else if(resultObject.has("msg")){
            msg_ =resultObject.get("msg").isJsonNull() ? null : resultObject.get("msg").getAsString();
        }
        if(msg_!=null){
            suc = msg_;
        }

        if(suc!=null){
            showSuccess(suc);
            if(playSound) {
                playsong(true);
            }
            return true;
        }
        return false;
    }

    public boolean hasSucMsg(JSONObject resultObject){
            return hasSucMsg(resultObject,false);
    }
    /**
     * If feedbackMsg exists but getString throws, the stack trace is printed and msg is not
     * consulted, so the method returns false.
     */
    public boolean hasSucMsg(JSONObject resultObject, boolean playSound){
        String suc = null;
        String msg_ = null;
        if(resultObject.has("feedbackMsg")){
            try {
                msg_ =resultObject.getString("feedbackMsg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(resultObject.has("msg")){
            try {
                msg_ =resultObject.getString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(msg_!=null){
         suc = msg_;
        }

        if(suc!=null){
            showSuccess(suc);
            if(playSound) {
                playsong(true);
            }
            return true;
        }
        return false;
    }

    public boolean hasSucMsg(com.alibaba.fastjson.JSONObject resultObject){
        return hasSucMsg(resultObject,false);
    }
    /**
     * fastjson returns null for a missing key, so msg is used only when feedbackMsg is absent or
     * null. Unlike the other overloads, this one shows the text through
     * TcmApplication.showSuccess(suc, false) instead of showSuccess(suc). For example,
     * {"feedbackMsg":"done","msg":"ok"} shows "done" and returns true.
     */
    public boolean hasSucMsg(com.alibaba.fastjson.JSONObject resultObject, boolean playSound){
        String suc = null;
        String msg_ = resultObject.getString("feedbackMsg");
        if(msg_==null){
            msg_ = resultObject.getString("msg");
        }
        if(msg_!=null){
            suc = msg_;
        }
        boolean success = false;
        if(suc!=null){
            TcmApplication.showSuccess(suc,false);
            if(playSound) {
                playsong(true);
            }
            success=true;
        }
        return success;
    }

    public void post(final String url, String _data, final HttpCallback callback){
        HttpUtils.post(url,_data,callback);
    }
    /**
     * Sends through the same HttpUtils.post call as post, with the same arguments.
     */
    public void upload(final String url, String _data, final HttpCallback callback){
        HttpUtils.post(url,_data,callback);
    }

    public void get(final String url, final HttpCallback callback){
        HttpUtils.get(url,callback);
    }
    public void showError(String msg){
        TcmApplication.showError(msg,true);
    }

    public void showError(String msg,boolean playSound){
        TcmApplication.showError(msg,playSound);
    }
    public void showInfo(String msg) {
        // Info toasts use white here.
        toast(msg,Color.WHITE);
    }
    public void showSuccess(String msg){
        TcmApplication.showSuccess(msg);
    }



    /**
     * The one-argument overloads pass playSound false to HttpResultCheck.
     */
    public boolean hasErrorMsg(com.alibaba.fastjson.JSONObject resultObject){
        return HttpResultCheck.hasErrorMsg(resultObject,false);
    }
    public boolean hasErrorMsg(com.alibaba.fastjson.JSONObject resultObject, boolean playSound){
        return HttpResultCheck.hasErrorMsg(resultObject,playSound);
    }
    public boolean hasErrorMsg(JsonObject resultObject){
        return HttpResultCheck.hasErrorMsg(resultObject,false);
    }
    public boolean hasErrorMsg(JsonObject resultObject, boolean playSound){
        return HttpResultCheck.hasErrorMsg(resultObject,playSound);
    }
    public boolean hasErrorMsg(JSONObject resultObject){
        return HttpResultCheck.hasErrorMsg(resultObject,false);
    }
    public boolean hasErrorMsg(JSONObject resultObject, boolean playSound){
        return HttpResultCheck.hasErrorMsg(resultObject,playSound);
    }




    public void toast(String msg,int color) {
        TcmApplication.message(msg,color);
    }

    /**
     * Pending permission callbacks keyed by callback.code; a repeated code overwrites the earlier
     * entry, so only the newest callback is answered.
     */
    private Map<Integer, RequestPermissionsCallback> requestPermissionsCallbackMap = new HashMap<>();

    /**
     * Checks each permission and requests only those not already granted; for example, with A
     * granted and B missing, only B is requested.
     */
    public void requestPermissions(String permissions[], RequestPermissionsCallback callback) {
        List<String> needPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // 权限是否已经 授权 GRANTED---授权  DINIED---拒绝
            int granted = ContextCompat.checkSelfPermission(this, permission);
            if (granted != PackageManager.PERMISSION_GRANTED) {
                //添加没有授权的权限
                needPermissions.add(permission);
            }
        }
        // When nothing needs requesting, the callback gets true immediately without any dialog.
        if (needPermissions.size() == 0) {
            //没有需要申请的权限，结果直接返回 true
            callback.call(true);

        } else {

            String[] needRequestPermissions = needPermissions.toArray(new String[needPermissions.size()]);
            //申请权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Stored before requesting so the result handler can look the callback up by the
                // same code.
                requestPermissionsCallbackMap.put(callback.code,callback);
                requestPermissions(needRequestPermissions,callback.code);
            }else{
                // Below API 23 there is no runtime request, so a missing permission is reported as
                // false straight away.
                callback.call(false);
            }
        }
    }

    //授权结果
    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A code with no stored callback is ignored after the grant check.
        RequestPermissionsCallback permissionsCallback = requestPermissionsCallbackMap.get(requestCode);
        boolean results = grantResults.length > 0;
        for (int i : grantResults) {
            // Any denial makes the overall result false; an empty array (cancelled dialog) yields
            // false.
            results = (i == PackageManager.PERMISSION_GRANTED) && results;
        }
        if(permissionsCallback != null){
            permissionsCallback.call(results);
            // Removing the entry means each callback is answered once; a later result for the same
            // code finds nothing.
            requestPermissionsCallbackMap.remove(requestCode);
        }
    }

    @Override
    public MessageUtil getMessageUtil() {
        return this;
    }
}
