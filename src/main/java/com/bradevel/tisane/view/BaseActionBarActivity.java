/*
 * Base for AppCompat screens that build their views in setUpViewAndData and share helpers for
 * messages, sounds, HTTP calls and runtime permissions. onCreate runs setUpViewAndData only on a
 * fresh start and then focuses the first EditText; an instance the system recreated is closed and
 * the app reinitialised. The hasSucMsg and hasErrorMsg overloads accept a server reply parsed by
 * Gson, org.json or fastjson. hasErrorMsg passes the reply to HttpResultCheck, while hasSucMsg
 * shows its feedbackMsg or msg as a success message. requestPermissions keeps each pending
 * callback in a map keyed by its code until onRequestPermissionsResult answers it.
 */
package com.bradevel.tisane.view;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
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

public abstract class BaseActionBarActivity extends AppCompatActivity implements MessageUtil {
    /**
     * Called from onCreate only when there is no saved state, so implementations always receive
     * null here and build the screen from scratch.
     */
    protected abstract void setUpViewAndData(Bundle savedInstaceState);

    public void preventKeyboard(EditText editText) {
        EditTextKeyboardUtil.preventKeyboard(editText);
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
           // Runs after setUpViewAndData so the layout is in place before its focusable views are
           // searched.
           focusFirstEditText();
            Log.i("be normal", "start app");
        }
    }




    /**
     * Leaves focus alone when an EditText already has it. Otherwise it gives focus to the first
     * EditText in forward focus order among the window's focusable views, and does nothing if
     * there is none.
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

    public void vibrate(){
        TcmApplication.vibrate();
    }




    /**
     * The one-argument overloads pass playSound false, so no sound is requested unless the caller
     * asks for it.
     */
    public boolean hasErrorMsg(JSONObject resultObject){
        return HttpResultCheck.hasErrorMsg(resultObject,false);
    }
    public boolean hasErrorMsg(JSONObject resultObject, boolean playSound){
        return HttpResultCheck.hasErrorMsg(resultObject,playSound);
    }
    public boolean hasErrorMsg(JsonObject resultObject){
        return HttpResultCheck.hasErrorMsg(resultObject,false);
    }
    public boolean hasErrorMsg(JsonObject resultObject, boolean playSound){
        return HttpResultCheck.hasErrorMsg(resultObject,playSound);
    }
    public boolean hasErrorMsg(org.json.JSONObject resultObject){
        return HttpResultCheck.hasErrorMsg(resultObject,false);
    }
    public boolean hasErrorMsg(org.json.JSONObject resultObject, boolean playSound){
        return HttpResultCheck.hasErrorMsg(resultObject,playSound);
    }


    public boolean hasSucMsg(JsonObject resultObject){
        return hasSucMsg(resultObject,false);
    }
    /**
     * feedbackMsg takes precedence over msg; a present key that is JSON null is ignored, and one
     * that is not a string primitive throws from getAsString.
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
    public boolean hasSucMsg(org.json.JSONObject resultObject){
        return hasSucMsg(resultObject,false);
    }
    /**
     * feedbackMsg wins over msg. When feedbackMsg is present but getString throws, the exception
     * is printed and msg is not tried, so false is returned.
     */
    public boolean hasSucMsg(org.json.JSONObject resultObject, boolean playSound){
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

    public boolean hasSucMsg(JSONObject resultObject){
        return hasSucMsg(resultObject,false);
    }

    /**
     * fastjson's getString returns null for a missing key, so an absent feedbackMsg falls back to
     * msg, and a reply with neither shows nothing and returns false; for example {"msg":"ok"}
     * shows "ok" and returns true.
     */
    public boolean hasSucMsg(JSONObject resultObject, boolean playSound){
        String suc = null;
        String msg_ = resultObject.getString("feedbackMsg");
        if(msg_==null){
            msg_ = resultObject.getString("msg");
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

    public void post(final String url, String _data, final HttpCallback callback){
        HttpUtils.post(url,_data,callback);
    }
    public void get(final String url, final HttpCallback callback){
        HttpUtils.get(url,callback);
    }
    public void showError(String msg){
        showError(msg,true);
    }
    public void showError(String msg,boolean playSound){
        TcmApplication.showError(msg,playSound);
    }
    public void progress(String msg){
        TcmApplication.progress(msg);
    }
    public void progress_hide(){
        TcmApplication.progress_hide();
    }
    public void showInfo(String msg) {
        // Info toasts use dark gray here.
        toast(msg,Color.DKGRAY);
    }
    public void showSuccess(String msg){
        TcmApplication.showSuccess(msg);
    }
    public void toast(String msg,int color) {
        TcmApplication.message(msg,color);
    }

    /**
     * Pending permission callbacks keyed by their code; a second request with the same code
     * replaces the earlier callback, so only the latest one is answered.
     */
    private Map<Integer, RequestPermissionsCallback> requestPermissionsCallbackMap = new HashMap<>();

    /**
     * Only permissions not yet granted are requested; for example, with A granted and B not, only
     * B is asked for and the callback reports on B alone.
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
        // With nothing left to request, the callback fires at once with true and no dialog is
        // shown.
        if (needPermissions.size() == 0) {
            //没有需要申请的权限，结果直接返回 true
            callback.call(true);

        } else {

            String[] needRequestPermissions = needPermissions.toArray(new String[needPermissions.size()]);
            //申请权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The callback is stored before the request so onRequestPermissionsResult can find
                // it by the same code.
                requestPermissionsCallbackMap.put(callback.code,callback);
                requestPermissions(needRequestPermissions,callback.code);
            }else{
                // Below API 23 no runtime request is made, so any permission still missing is
                // reported as false.
                callback.call(false);
            }
        }
    }

    //授权结果
    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A request code with no stored callback still runs the loop below but calls nothing.
        RequestPermissionsCallback permissionsCallback = requestPermissionsCallbackMap.get(requestCode);
        boolean results = grantResults.length > 0;
        for (int i : grantResults) {
            // True only if every permission was granted; an empty result array counts as false.
            results = (i == PackageManager.PERMISSION_GRANTED) && results;
        }
        if(permissionsCallback != null){
            permissionsCallback.call(results);
            // Removed after use, so each stored callback is answered once.
            requestPermissionsCallbackMap.remove(requestCode);
        }
    }

    @Override
    public MessageUtil getMessageUtil() {
        return this;
    }
}
