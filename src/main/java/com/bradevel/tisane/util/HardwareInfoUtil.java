package com.bradevel.tisane.util;

import android.os.Build;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.bradevel.tisane.view.TcmApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds the device's model and id to a JSON-object request body and to a request URL. Other
 * bodies, such as the JSON array sent to the print console, pass unchanged.
 */
public class HardwareInfoUtil {
    public static final String MODEL = "deviceModel";
    public static final String ID = "deviceId";

    public static String addHardwareInfo(String body) {
        if (StringUtils.isBlank(body) || !body.trim().startsWith("{")) {
            return body;
        }
        JSONObject json = JSON.parseObject(body, Feature.OrderedField);
        json.put(MODEL, Build.MODEL);
        json.put(ID, deviceId());
        return json.toJSONString();
    }

    public static String addHardwareInfoForUrl(String url) {
        try {
            return url + (url.contains("?") ? "&" : "?") + MODEL + "=" + URLEncoder.encode(Build.MODEL, "utf-8")
                    + "&" + ID + "=" + URLEncoder.encode(deviceId(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    private static String deviceId() {
        String id = Settings.Secure.getString(TcmApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
