/*
 * WebSocket client base that reconnects on its own unless the user closed it. onOpen resets
 * Constant.retryTimer to 500. onClose increments Constant.retryNumber and, if closeByUser was not
 * called, waits 2 seconds and then starts the ProcessMessageService singleton again. Subclasses
 * supply onMessage.
 */
package com.bradevel.tisane.config;

import android.util.Log;

import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.view.ProcessMessageService;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public abstract class ServerClientSub extends WebSocketClient {
    /**
     * Set only by closeByUser and never cleared, so once the user has closed this instance, its
     * onClose will not restart the service.
     */
    private boolean _closed = false;
    public ServerClientSub(URI serverUri, Draft protocolDraft) {
        super(serverUri, protocolDraft);
    }

    public void closeByUser() {
        // The flag is set before closing so that the onClose triggered by this close sees it and
        // skips the restart.
        this._closed = true;
        if(!isClosing()){
            super.close();
        }
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.d("message-->", "wswsws>>>" + System.currentTimeMillis() + " `onOpen >");
        Constant.retryTimer = 500;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d("message-->", "wswsws>>>" + System.currentTimeMillis() + " `onClose >" + reason);
        Constant.retryNumber++;
        //如果是手动关闭，则不重试了
        if(_closed){
            return;
        }
        try {
            // Blocks the thread that delivers onClose for 2 seconds before the restart.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ProcessMessageService proc = ProcessMessageService.instance();
        proc.start();
    }
    @Override
    public abstract void onMessage(String message);

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
        Log.d("message-->", "wswsws>>>" + System.currentTimeMillis() + " `onError >" + ex.getMessage(),ex.fillInStackTrace());
    }
}
