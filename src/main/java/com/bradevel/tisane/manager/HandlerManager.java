/*
 * Holds one shared Android Handler in a single eagerly created instance; newInstance always
 * returns that same object, setHandler replaces the stored handler and clear drops it.
 */
package com.bradevel.tisane.manager;

import android.os.Handler;

public class HandlerManager {

    private static HandlerManager handlerManager = new HandlerManager();

    private HandlerManager() {}

    public static HandlerManager newInstance() {
        return handlerManager;
    }


    private Handler handler = null;

    public boolean setHandler(Handler handler) {
        this.handler = handler;
        return true;
    }

    public Handler getHandler() {
        return handler;
    }

    public void clear() {
        handler = null;
    }

}
