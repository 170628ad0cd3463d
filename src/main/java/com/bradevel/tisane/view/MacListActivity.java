/*
 * Shows SessionManager's macList in a ListView built in code, one simple text row per entry.
 */
package com.bradevel.tisane.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bradevel.tisane.manager.SessionManager;

public class MacListActivity extends BaseActivity {
    private ListView mylist;
    private ArrayAdapter<String> adapter;
    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        mylist = new ListView( this );
        // The adapter wraps the session list itself, so later changes to that list appear only
        // after the adapter is notified.
        adapter = new ArrayAdapter<String>( MacListActivity.this, android.R.layout.simple_list_item_1, SessionManager.getInstance().macList );
        mylist.setAdapter( adapter );
        setContentView( mylist );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
