/*
 * Turns each text message from the socket into a broadcast Intent with action
 * "processMessageService" and the raw text under the extra "message", sent through the context of
 * the ProcessMessageService passed at construction. Reconnection is handled by ServerClientSub.
 */
package com.bradevel.tisane.config;

import android.content.Intent;
import android.util.Log;

import com.bradevel.tisane.view.ProcessMessageService;

import java.net.URI;

import org.java_websocket.drafts.Draft;

public class ServerMessageSub extends ServerClientSub {
    /**
     * Used only to get the Context that sends the broadcast.
     */
    private ProcessMessageService messageService;

    public ServerMessageSub(URI serverUri, Draft protocolDraft, ProcessMessageService me) {
        super(serverUri, protocolDraft);
        messageService = me;
    }

    @Override
    public void onMessage(String message) {
        Log.d("message-->", "wswsws>>>" + System.currentTimeMillis() + " onMessage>" + message);
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("message", message);
        broadcastIntent.setAction("processMessageService");
        messageService.getContext().sendBroadcast(broadcastIntent);
    }
}
