/*
 * SQLiteOpenHelper for tcm.db at schema version 3. onCreate is empty, so tables are set up in
 * checkdb, which probes each table with a query that names its expected columns and drops and
 * recreates the table when that query throws. It then makes sure sys_params has a row for
 * TcmApplication.key_error_msg. onUpgrade adds columns to systemconfig for older versions.
 * getReadableDatabase sets SQLite's temp store directory on the first call in each process.
 */
package com.bradevel.tisane.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bradevel.tisane.view.TcmApplication;

import java.io.File;

public class TcmDB extends SQLiteOpenHelper {

    private static String name = "tcm.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new values when
     * the database is next opened.
     */
    private static int version = 3;
    public static final String table_http_err_log = "http_err_log";
    public static final String table_recipe_file = "recipe_file";
    public static final String table_sys_params = "sys_params";
    private static boolean mainTmpDirSet = false;

    public TcmDB(Context context) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase arg0) {
    }

    public void checkdb(SQLiteDatabase db) {
        // Stays 0 when sys_params had to be recreated, which makes the later insert of the
        // error-message row run.
        int rt = 0;
        Cursor cursor = null;
        try {

            //系统配置
            cursor = db.rawQuery("select id,zt,url,port,printer,content from systemconfig", null);
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            db.execSQL("drop table if exists systemconfig");
            db.execSQL("CREATE TABLE systemconfig(id integer PRIMARY KEY,zt text,url text,port text, printer text, content text);");
            // Seeds the single configuration row with id 1.
            db.execSQL("insert into systemconfig(id,zt,url,port,printer, content) values(?,?,?,?,?,?);", new Object[]{1, "", "app-server.example", "", "", "tcmts2"});
        }

        try {
            //http 错误日志
            cursor = db.rawQuery("select id,ei from http_err_log", null);
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            db.execSQL("drop table if exists http_err_log");
            db.execSQL("CREATE TABLE http_err_log(id integer PRIMARY KEY autoincrement, ei integer, en text, url text, error text , time datetime);");
        }

        try {
            //处方文件表
            cursor = db.rawQuery("select id from recipe_file", null);
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            db.execSQL("drop table if exists recipe_file");
            db.execSQL("CREATE TABLE recipe_file(id INTEGER PRIMARY KEY autoincrement, type INTEGER,recipe_scan_id INTEGER,date_lastupload text,date_create INTEGER,status text,error INTEGER,url_base text,image_url text,url INTEGER,recipe_code text,oss INTEGER,filename text,datas NONE );");

        }

        try {
            //全局变量表
            cursor = db.rawQuery("select count(*) from sys_params where k = ? ", new String[]{TcmApplication.key_error_msg});
            if (cursor.moveToNext()) {
                rt = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            db.execSQL("drop table if exists sys_params");
            db.execSQL("CREATE TABLE sys_params(k text PRIMARY KEY, v text);");
        }

        //错误信息记录不存在时插入一条空记录
        if (rt == 0) {
            ContentValues values = new ContentValues();
            values.put("k", TcmApplication.key_error_msg);
            // v is stored as NULL, so getConfig on this key returns null until a value is set.
            values.put("v", (String) null);
            db.insert("sys_params", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step adds its column when the upgrade passes through that version; for example,
        // upgrading from 1 straight to 3 adds both columns.
        if (oldVersion < 2 && newVersion >= 2) {
            // SQLite table names are case-insensitive, so systemConfig refers to the systemconfig
            // table.
            db.execSQL("ALTER TABLE systemConfig ADD COLUMN printer text;");
        }
        if (oldVersion < 3 && newVersion >= 3) {
            db.execSQL("ALTER TABLE systemConfig ADD COLUMN content text;");
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        if (!TcmDB.mainTmpDirSet) {
            Log.d("now rs ====>","" + new File("/data/data/com.bradevel.tisane/databases/").mkdir());
            super.getReadableDatabase().execSQL("PRAGMA temp_store_directory = '/data/data/com.bradevel.tisane/databases/'");
            TcmDB.mainTmpDirSet = true;
            return super.getReadableDatabase();
        } else {
            return super.getReadableDatabase();
        }
    }
}
