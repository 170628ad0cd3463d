package com.bradevel.tisane.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bradevel.tisane.view.TcmApplication;

/**
 * Keeps the soft keyboard away from scan fields unless the keyboard setting allows it; the
 * scanner's key input still reaches the field.
 */
public class EditTextKeyboardUtil {
    public static boolean show_softkeyboard = false;

    public static void preventKeyboard(EditText editText) {
        editText.setShowSoftInputOnFocus(show_softkeyboard);
    }

    public static void hideKeyboard() {
        Activity activity = TcmApplication.getCurrentContext();
        if (activity == null) {
            return;
        }
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
