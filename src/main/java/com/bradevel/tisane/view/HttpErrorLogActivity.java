/*
 * Shows the stored HTTP error log from the local SQLite table http_err_log, newest entry first,
 * twenty rows per page. loadPage recounts the table, clamps the requested offset and loads one
 * page, then refreshView writes the range label and hands the rows to the list adapter. The prev
 * and next buttons move start by size only while the new offset stays inside the table.
 */
package com.bradevel.tisane.view;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.bradevel.tisane.R;
import com.bradevel.tisane.dao.SqliteDataDao;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.vo.HttpErrorLog;

import java.text.SimpleDateFormat;
import java.util.List;

public class HttpErrorLogActivity extends BaseActivity {
    /**
     * Shared formatter for each row's time column.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private List<HttpErrorLog> datas;
    private ListViewAdapter<HttpErrorLog> err_list_adapter;
    /**
     * Row count from the last loadPage; the next button compares against it.
     */
    private Integer total = 0;
    private Integer size = 20;
    /**
     * Offset of the first row shown; set only by loadPage after clamping.
     */
    private Integer start = 0;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_http_error_log);
        findViewById(R.id.bnt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ListView lv = (ListView) findViewById(R.id.err_list);
        lv.setAdapter(err_list_adapter = new ListViewAdapter<HttpErrorLog>(HttpErrorLogActivity.this,
                R.layout.activity_http_error_log_item) {
            @Override
            public void fillRow(View view, HttpErrorLog e) {
                ((TextView) view.findViewById(R.id.id)).setText(e.getId() + ") ");
                ((TextView) view.findViewById(R.id.en)).setText(e.getEn());
                ((TextView) view.findViewById(R.id.time)).setText(sdf.format(e.getTime()));
                ((TextView) view.findViewById(R.id.url)).setText(e.getUrl());
                ((TextView) view.findViewById(R.id.error)).setText(e.getError());
            }
        });

        loadPage(0, size);

        findViewById(R.id.btn_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing on the first page, e.g. start 0 with size 20 gives -20.
                if ((start - size) >= 0) {
                    loadPage(start - size, size);
                }
            }
        });

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With total 45 and size 20, next works from 0 and 20 but not from 40.
                if ((start + size) < total) {
                    loadPage(start + size, size);
                }
            }
        });

        ((TextView) findViewById(R.id.versionText)).setText(TcmApplication.getVersion());
    }

    /**
     * The count is read again on every call, so paging follows rows added or removed since the
     * last page.
     */
    private void loadPage(int start, int size) {
        total = SqliteDataDao.query("select count(*) from http_err_log", null, countBuilder).get(0);
        // An offset past the end falls back to the first page; with an empty table start stays 0.
        if (start >= total) {
            start = 0;
        }
        datas = SqliteDataDao.query("select * from http_err_log order by id desc LIMIT " + size + " OFFSET " + start + "  ", null, HttpErrorLog.builder);
        this.size = size;
        this.start = start;
        refreshView();
    }

    private void refreshView() {
        ((TextView) findViewById(R.id.page_info)).setText(Math.min(start + 1, total) + "-" + Math.min(start + size, total) + "/" + total);
        err_list_adapter.updateDatas(datas);
    }

    /**
     * Reads the single count(*) column as an Integer.
     */
    private SqliteDataDao.CursorToVo<Integer> countBuilder = new SqliteDataDao.CursorToVo<Integer>() {
        @Override
        public Integer build(Cursor cursor) {
            return cursor.getInt(0);
        }
    };
}
