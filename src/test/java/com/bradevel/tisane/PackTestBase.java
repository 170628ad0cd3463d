package com.bradevel.tisane;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

/** Helpers of the packing and picking tests: view text, visibility, stand-in rows, taps that wait for a call. */
public abstract class PackTestBase extends AppTestBase {

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks a view and waits for the reply of the call it makes. */
    void clickAndWait(Activity a, int id, String call) {
        int before = backend.calls.size();
        a.findViewById(id).performClick();
        waitFor(() -> backend.calls.lastIndexOf(call) >= before);
        settle();
    }

    void enterAndWait(Activity a, int id, String code, String call) {
        int before = backend.calls.size();
        enter((EditText) a.findViewById(id), code);
        waitFor(() -> backend.calls.lastIndexOf(call) >= before);
        settle();
    }
}
