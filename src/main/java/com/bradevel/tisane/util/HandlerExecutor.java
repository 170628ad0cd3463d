/*
 * Keeps one Handler on the main looper, created on first use, and posts runnables to it either at
 * once or after a delay given in milliseconds.
 */
package com.bradevel.tisane.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the UI thread, from any thread.
 */
public class HandlerExecutor {
    private static Handler handler;

    public static void init() {
        // Creates the handler when none exists or when it is not bound to the main looper.
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    public static void call(Runnable runnable) {
        init();
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delay) {
        init();
        handler.postDelayed(runnable, delay);
    }
}
