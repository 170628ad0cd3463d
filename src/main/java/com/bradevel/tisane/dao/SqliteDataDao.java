/*
 * Static helpers around the SQLiteDatabase held by TcmApplication, where every database call runs
 * while holding one shared lock object. The ParamMap overloads of insert and update first convert
 * each map entry to a ContentValues entry by its runtime type. query runs raw SQL and builds one
 * result object per row through a CursorToVo callback. getConfig and setConfig read and write
 * key/value pairs in the sys_params table using these same helpers.
 */
package com.bradevel.tisane.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.view.TcmApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqliteDataDao {

    public static String config_SystemConfig = "system_config";

    /**
     * Single lock shared by all methods here, so database calls made through this class never
     * overlap across threads.
     */
    private static Object holder = new Object();

    public static long insert(String TABLE_NAME, ContentValues cv) {
        synchronized (holder) {
            return TcmApplication.getInstance().getSQLiteDatabase().insert(TABLE_NAME,null,cv);
        }
    }

    public static int update(String TABLE_NAME, ContentValues cv, String where, String[] agrs) {
        synchronized (holder) {
            return TcmApplication.getInstance().getSQLiteDatabase().update(TABLE_NAME, cv, where,agrs);
        }
    }

    /**
     * 把 ParamMap 转换成 ContentValues 后插入，值为 null 时写入 NULL，不支持的值类型抛出异常
     *
     * @param TABLE_NAME 表名
     * @param values 字段值
     * @return 插入行的 rowid
     */
    public static int insert(String TABLE_NAME, ParamMap values) {
        // Conversion happens outside the lock; a value of any other type, such as a
        // java.util.Date, throws before the database is touched.
        ContentValues v = new ContentValues();
        for (Map.Entry<String,Object> e : values.entrySet()) {
            String key = e.getKey();
            Object obj = e.getValue();
            if(obj == null){
                v.putNull(key);
            }else if(obj instanceof Byte){
                v.put(key, (Byte) obj);
            }else if(obj instanceof Long){
                v.put(key, (Long) obj);
            }else if(obj instanceof Float){
                v.put(key, (Float) obj);
            }else if(obj instanceof Short){
                v.put(key, (Short) obj);
            }else if(obj instanceof Double){
                v.put(key, (Double) obj);
            }else if(obj instanceof String){
                v.put(key, (String) obj);
            }else if(obj instanceof Boolean){
                v.put(key, (Boolean) obj);
            }else if(obj instanceof Integer){
                v.put(key, (Integer) obj);
            }else if(obj instanceof byte[]){
                v.put(key, (byte[]) obj);
            }else{
                throw new RuntimeException("不支持的数据库字段类型：" + obj.getClass().getName());
            }
        }
        synchronized (holder) {
            SQLiteDatabase conn = TcmApplication.getInstance().getSQLiteDatabase();
            // SQLiteDatabase.insert reports failure as -1, which this cast keeps as -1.
            return (int) conn.insert(TABLE_NAME,null,v);
        }
    }

    /**
     * 参考 @see insert
     *
     * @param where_arags 条件参数
     * @param where_sql 条件语句
     * @param TABLE_NAME 表名
     * @param values 字段值
     * @return 受影响的行数
     */

    public static int update(String TABLE_NAME, ParamMap values, String where_sql, String[] where_arags) {
        // Same type mapping as the ParamMap insert; null values set the column to NULL.
        ContentValues v = new ContentValues();
        for (Map.Entry<String,Object> e : values.entrySet()) {
            String key = e.getKey();
            Object obj = e.getValue();
            if(obj == null) {
                v.putNull(key);
            }else if(obj instanceof Byte){
                v.put(key, (Byte) obj);
            }else if(obj instanceof Long){
                v.put(key, (Long) obj);
            }else if(obj instanceof Float){
                v.put(key, (Float) obj);
            }else if(obj instanceof Short){
                v.put(key, (Short) obj);
            }else if(obj instanceof Double){
                v.put(key, (Double) obj);
            }else if(obj instanceof String){
                v.put(key, (String) obj);
            }else if(obj instanceof Boolean){
                v.put(key, (Boolean) obj);
            }else if(obj instanceof Integer){
                v.put(key, (Integer) obj);
            }else if(obj instanceof byte[]){
                v.put(key, (byte[]) obj);
            }else{
                throw new RuntimeException("不支持的数据库字段类型：" + obj.getClass().getName());
            }
        }

        synchronized (holder) {
            SQLiteDatabase conn = TcmApplication.getInstance().getSQLiteDatabase();
            return conn.update(TABLE_NAME, v, where_sql,where_arags);
        }
    }

    public static <T> List<T> query(String sql, String[] args, CursorToVo<T> cb) {
        List<T> list = new ArrayList<>();
        synchronized (holder) {
            // A null argument array is replaced by an empty one before being passed to rawQuery.
            Cursor cursor = TcmApplication.getInstance().getSQLiteDatabase().rawQuery(sql, args == null ? new String[0] : args);
            while (cursor.moveToNext()) {
                // The cursor is already on the current row when the callback runs, so the callback
                // should only read columns and not move the cursor.
                list.add(cb.build(cursor));
            }
            cursor.close();
        }
        return list;
    }

    public static long delete(String TABLE_NAME, String where_sql, String[] where_args){
        synchronized (holder) {
            SQLiteDatabase conn = TcmApplication.getInstance().getSQLiteDatabase();
            return conn.delete(TABLE_NAME, where_sql,where_args);
        }
    }

    /**
     * Maps the current cursor row to one result object for query.
     */
    public interface CursorToVo<T> {
        T build(Cursor cursor);
    }


    /**
     * Returns the v of the first matching row, or null when the key is absent; a row whose v is
     * NULL also gives null, so the two cases look the same.
     */
    public static String getConfig(String name) {
        List<String> list = SqliteDataDao.query("select v from sys_params where k = ? ", new String[]{name}, new CursorToVo<String>() {
            @Override
            public String build(Cursor cursor) {
                int idx = cursor.getColumnIndexOrThrow("v");
                return cursor.getString(idx);
            }
        });
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Upserts by first checking whether the key exists; the check and the write take the lock
     * separately, so they are two steps and not one atomic operation.
     */
    public static void setConfig(String name, String value) {
        List<String> list = SqliteDataDao.query("select v from sys_params where k = ? ", new String[]{name}, new CursorToVo<String>() {
            @Override
            public String build(Cursor cursor) {
                int idx = cursor.getColumnIndexOrThrow("v");
                return cursor.getString(idx);
            }
        });
        if (list.size() > 0) {
            // For example, a second setConfig("a", "2") after setConfig("a", "1") updates v on the
            // existing row with k = "a" instead of inserting another one.
            SqliteDataDao.update("sys_params", new ParamMap().attr("v", value), "k = ? ", new String[]{name,});
        } else {
            SqliteDataDao.insert("sys_params", new ParamMap().attr("v", value).attr("k", name));
        }
    }
}
