/*
 * Shows a non-cancelable dialog with one text row for each entry of a Gson JsonArray; the
 * btn_connect button closes it.
 */
package com.bradevel.tisane.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.bradevel.tisane.R;

/**
 * 用于对话框布局UI
 *
 */

public class MyDialog extends AlertDialog implements View.OnClickListener{

    Context mContext;
    Button mBtnConnect;
    JsonArray list;
    LinearLayout                                   containerV;

    public MyDialog(Context context, JsonArray mlist) {
        super(context);
        mContext = context;
        list = mlist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before errList is looked up, and rows are appended only once that
        // container exists.
        setContentView(R.layout.dialog);
        containerV = findViewById(R.id.errList);
        apendOperationElement( list );
        // Back presses and outside touches no longer close the dialog, so btn_connect is the way
        // out.
        setCancelable(false);

        mBtnConnect = (Button) findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);
    }

    /**
     * Each entry is read with getAsString, so entries are expected to be strings or other
     * primitives; a null list throws on size().
     */
    private void apendOperationElement(JsonArray list) throws JsonIOException {
        for (int index=0;index<list.size();index++) {
            String msg = list.get(index).getAsString();
            View rowView = LayoutInflater.from(mContext)
                    .inflate(R.layout.dialog_item, null);

            TextView errMsg = rowView.findViewById(R.id.errText);
            errMsg.setText(msg);
            containerV.addView( rowView );
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_connect:
                cancel();
                break;
            default:
                break;
        }
    }
}
