/*
 * Wraps the recipe_file table in static helpers. add, merge and delete write through
 * SqliteDataDao, then ask every registered listener to reload through HandlerExecutor, then call
 * ImageUploader.refresh. queryall reads rows back as RecipeTempFile objects, optionally with a SQL
 * tail appended. The listener list is static and shared by all callers, so a listener added with
 * on stays registered until off removes it.
 */
package com.bradevel.tisane.manager;

import android.database.Cursor;
import android.util.Log;

import com.bradevel.tisane.dao.SqliteDataDao;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.view.ImageUploader;
import com.bradevel.tisane.vo.RecipeTempFile;

import java.util.ArrayList;
import java.util.List;

public class RecipeTempFileManager {

    public static interface ChangeAdware {
        public void initDatas();
    }

    /**
     * Each listener appears at most once, because on checks contains before adding.
     */
    private static List<ChangeAdware> lisenters = new ArrayList();

    public static void on(ChangeAdware lisenter) {
        if (!lisenters.contains(lisenter)) {
            lisenters.add(lisenter);
        }
    }
    
    public static void off(ChangeAdware lisenter) {
        lisenters.remove(lisenter);
    }

    public static void add(RecipeTempFile recipeTempFile) {
        SqliteDataDao.insert("recipe_file", recipeTempFile.toParamMap());
        Long limit = SqliteDataDao.query("select count(*) from recipe_file", null, new SqliteDataDao.CursorToVo<Long>() {
            @Override
            public Long build(Cursor cursor) {
                return cursor.getLong(0);
            }
        }).get(0);
        // Listeners are notified only after the insert call has returned, so initDatas can read
        // the new row.
        HandlerExecutor.call(()->{
            for (ChangeAdware lisenter : lisenters) {
                lisenter.initDatas();
            }
        });
        ImageUploader.refresh();
    }

    public static void merge(RecipeTempFile recipeTempFile) {
        // The row is matched by the object's id, so getId must return the id of the stored row.
        SqliteDataDao.update("recipe_file",
                    recipeTempFile.toParamMap(), 
                    "id = " + recipeTempFile.getId(), 
                    null);
        HandlerExecutor.call(()->{
            for (ChangeAdware lisenter : lisenters) {
                lisenter.initDatas();
            }
        });
        ImageUploader.refresh();
    }

    public static void delete(int id) {
        SqliteDataDao.delete("recipe_file", "id = " + id, null);
        HandlerExecutor.call(()->{
            for (ChangeAdware lisenter : lisenters) {
                lisenter.initDatas();
            }
        });
        ImageUploader.refresh();
    }

    public static List<RecipeTempFile> queryall() {
        return queryall(null, null);
    }

    public static List<RecipeTempFile> queryall(String filter, String[] args) {
        // filter is appended after a space. For example, filter "where id = ?" with args {"3"}
        // gives "select * from recipe_file where id = ?", and args fill its placeholders.
        String sql = "select * from recipe_file" + (filter != null ? " " + filter : "");
        Log.d("app db sql", sql);
        List<RecipeTempFile> result = SqliteDataDao.query(sql, args, RecipeTempFile.builder);

        return result;
    }
}
