/*
 * Reads and writes string, int and boolean values in the app's private shared-preferences file
 * named by Constant.PREFERENCE_NAME, through a lazily created shared instance. Getters return 0 or
 * "" for missing keys, and each setter commits its change and ignores the returned success flag.
 */
package com.bradevel.tisane.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferenceHelper {

    private final SharedPreferences prefs;
    private static PreferenceHelper preferenceHelper;

    public PreferenceHelper(Context context) {
        // The application context is used, so the helper doesn't keep the caller's Activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The instance is created on the first call only; a context passed on later calls is ignored.
     */
    public static PreferenceHelper getInstance(Context context) {
        if (preferenceHelper == null) {
            Log.v("Keystore", "NEW control");
            preferenceHelper = new PreferenceHelper(context);
        }
        return preferenceHelper;
    }

    public Integer getIntPrefKey(String prefKey) {
        if (prefs != null) {
            return prefs.getInt(prefKey, 0);
        }
        return 0;
    }

    public String getPrefKey(String prefKey) {
        if (prefs != null) {
            return prefs.getString(prefKey, "");
        }
        return "";
    }

    public void setStringKey(String prefKey, String value) {
        // commit writes to storage before returning, unlike apply.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefKey, value);
        editor.commit();
    }

    public void setBooleanKey(String prefKey, Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefKey, value);
        editor.commit();
    }

    public void setIntKey(String prefKey, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefKey, value);
        editor.commit();
    }

    public void removeKey(String prefKey) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(prefKey);
        editor.commit();
    }

    public void clearAllKey() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
