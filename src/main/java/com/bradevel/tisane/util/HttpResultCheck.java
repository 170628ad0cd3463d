/*
 * Three overloads run the same check on fastjson, Gson and org.json objects. The first key,
 * errorMsg and then errMsg, that has a non-null value is shown through TcmApplication.showError,
 * and the method returns true. A null object, or one with neither key set, returns false and shows
 * nothing.
 */
package com.bradevel.tisane.util;

import com.bradevel.tisane.view.TcmApplication;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Shows the error text of a reply (errorMsg, else errMsg) and tells whether there was one.
 */
public class HttpResultCheck {
    private static final String[] KEYS = {"errorMsg", "errMsg"};

    public static boolean hasErrorMsg(com.alibaba.fastjson.JSONObject result, boolean playSound) {
        for (String key : KEYS) {
            // errMsg is read only when errorMsg is absent or null.
            if (result != null && result.get(key) != null) {
                return show(result.getString(key), playSound);
            }
        }
        return false;
    }

    public static boolean hasErrorMsg(JsonObject result, boolean playSound) {
        for (String key : KEYS) {
            JsonElement msg = result == null ? null : result.get(key);
            if (msg != null && !msg.isJsonNull()) {
                // A non-primitive value, such as an object or array, is shown as its JSON text.
                return show(msg.isJsonPrimitive() ? msg.getAsString() : msg.toString(), playSound);
            }
        }
        return false;
    }

    public static boolean hasErrorMsg(org.json.JSONObject result, boolean playSound) {
        for (String key : KEYS) {
            // isNull is true both for an absent key and for JSON null, so both are skipped.
            if (result != null && !result.isNull(key)) {
                return show(result.optString(key), playSound);
            }
        }
        return false;
    }

    private static boolean show(String msg, boolean playSound) {
        TcmApplication.showError(msg, playSound);
        return true;
    }
}
