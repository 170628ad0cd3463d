/*
 * Process-wide application object that keeps a static reference to itself and a weak reference to
 * the activity most recently created, started or resumed. The static UI helpers (progress dialog,
 * toasts, confirm dialogs, sounds) use that activity as their context. onCreate installs a crash
 * handler that writes the error text to the sys_params table, relaunches LoadActivity and ends the
 * process, and pull_error_msg later reads that text once and clears it. The class also owns the
 * one shared SQLiteDatabase, which getSQLiteDatabase opens lazily under a lock and clearTcmdb
 * closes. It tracks live activities so exit can finish them newest first.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.design.widget.CoordinatorLayout;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevel.tisane.R;
import com.bradevel.tisane.dao.SqliteDataDao;
import com.bradevel.tisane.db.AppFileUtil;
import com.bradevel.tisane.db.TcmDB;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.MessageUtil;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.vo.HttpErrorLog;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TcmApplication extends MultiDexApplication {

    /**
     * Each fixed sound has its own player. Its play method releases the previous instance before
     * creating a new one, so each sound has at most one live player from this class.
     */
    private  MediaPlayer player_fail;
    private  MediaPlayer player_success;
    private  MediaPlayer palyer_decoct_first;
    private  MediaPlayer player_add_later;
    private  MediaPlayer player_review_pass;
    private  MediaPlayer player_review_fail;
    private  MediaPlayer player_done;

    /**
     * db and dbhelper are static and shared by getSQLiteDatabase and clearTcmdb. Both methods
     * guard them with synchronized(this) on the application instance.
     */
    private static SQLiteDatabase db;
    private static TcmDB dbhelper;
    /**
     * The only progress dialog this class shows. A non-null value is what is_progress_visible
     * reports as visible.
     */
    private static ProgressDialog pd;
    /**
     * Held weakly so an activity that has gone away can still be collected. It starts with a null
     * referent, so get() returns null until the first lifecycle callback runs.
     */
    private WeakReference<Activity> current = new WeakReference<Activity>(null);
    /**
     * Set at the start of onCreate. Every static helper dereferences it, so calling them before
     * onCreate throws a NullPointerException.
     */
    private static TcmApplication application;

    /**
     * Players for play_raw_resource, keyed by raw resource id, so replaying one id replaces only
     * that id's player.
     */
    private Map<Integer,MediaPlayer> media_cache = new HashMap();

    /**
     * The single slot used by music(int), whatever resource id is passed.
     */
    private  MediaPlayer player_music;


    public static TcmApplication getInstance() {
        return application;
    }

    /**
     * Casts the current activity. The result is null when no activity is referenced, and the cast
     * throws ClassCastException if the activity is not a MessageUtil.
     */
    public static MessageUtil getMessageUtil() {
        return (MessageUtil) getInstance().current.get();
    }
    public static Activity getCurrentContext() {
        return (Activity) getInstance().current.get();
    }
    /**
     * width and height are plain holders that callers set and read. Nothing in this class computes
     * them.
     */
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    private int width;

    /**
     * Value of column k for the sys_params row whose v column the crash handler writes and
     * pull_error_msg reads.
     */
    public static String key_error_msg = "error_msg";
    private  int height;


    /**
     * Returns the stored crash message at most once. It reads v for key_error_msg, takes the first
     * row, and sets v to null when the value is non-blank. For example, after a crash stores
     * "unexpected error ：boom", the first call returns that text and the second returns null.
     */
    public static String pull_error_msg(){
        List<String> li = SqliteDataDao.query("select v from sys_params where k = ? ", new String[]{key_error_msg}, (cursor)->{
            return cursor.getString(0);
        });

        String result = null;
        // No matching row gives null.
        if(li.size() > 0){
            result = li.get(0);
        }

        // A blank value such as "  " is returned as it is and is not cleared.
        if(StringUtils.isNotBlank(result)){
            SqliteDataDao.update("sys_params", new ParamMap().attr("v", null) , "k = ? " , new String[]{key_error_msg});
        }

        return result;
    }


    /**
     * Whether checkdb has run in this process. It is static, set once, and not reset by
     * clearTcmdb.
     */
    private static boolean checked;

    /**
     * Activities that have been created and not yet destroyed, in creation order. exit reads this
     * list in reverse.
     */
    private List<Activity> all;

    @Override
    public void onCreate() {
        // Assigned first so the static helpers and the crash handler below can reach the instance.
        this.application = this;

        if (handler == null) {
            // Writes the stack trace into a string, logs it, sends it through HttpErrorLog, saves
            // a short message under key_error_msg and asks for a relaunch. The finally block ends
            // the process even when saving or relaunching throws.
            handler = (thread, ex) -> {
                StringWriter writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);

                // If printStackTrace itself throws, the writer is closed and the throwable is
                // rethrown out of the handler.
                try {
                    ex.printStackTrace(printWriter);
                } catch (Throwable e1) {
                    try {
                        throw e1;
                    } finally {
                        try {
                            printWriter.close();
                        } catch (Throwable e2) {
                        }
                    }

                }
                printWriter.close();
                ex.printStackTrace();
                Log.e("therror", writer.toString());

                HttpErrorLog.log_error("系统异常", writer.toString());

                try{
                    // Concatenating a null exception message appends the text "null".
                    String errorMsg = "unexpected error ：" + ex.getMessage();
                    SqliteDataDao.update("sys_params", new ParamMap().attr("v", errorMsg) , "k = ? " , new String[]{key_error_msg});

                    reInitApp();
                }finally {
                    android.os.Process.killProcess(android.os.Process.myTid());
                    System.exit(0);
                }
            };
        }

        // Replaces the default handler for all threads. The previous default handler is not
        // called.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        all = new ArrayList<>();
        // Keeps current pointing at the latest activity that was created, started or resumed. The
        // pause and stop callbacks do not clear it, so current can still refer to an activity in
        // the background.
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                HandlerExecutor.init();
                current = new WeakReference<>(activity);
                all.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                HandlerExecutor.init();
                // Identity comparison, so a new WeakReference is made only when a different
                // activity comes forward.
                if(current.get() != activity) {
                    current = new WeakReference<>(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                HandlerExecutor.init();
                if(current.get() != activity) {
                    current = new WeakReference<>(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Drops the activity so the list does not keep it alive and exit does not finish
                // it again.
                all.remove(activity);
            }
        });

        super.onCreate();
        // Closes and nulls any database handles held in the static fields, so the first
        // getSQLiteDatabase call opens a fresh connection.
        clearTcmdb();

        // Gives AppFileUtil the absolute path of the app's internal files directory.
        AppFileUtil.initFileDir(this.getFilesDir().getAbsolutePath());

        clearCacheImg();

        HandlerExecutor.init();
    }


    private Thread.UncaughtExceptionHandler handler;

    /**
     * Finishes the activities newest first, then calls System.exit. It loops over a copy so
     * removals made by onActivityDestroyed cannot change the list during the loop.
     */
    public void exit() {

        ArrayList<Activity> copy = new ArrayList<>(all);
        Collections.reverse(copy);

        for (Activity activity: copy) {
            try {
                activity.finish();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        System.exit(0);
    }

    /**
     * Starts LoadActivity from the application context as a new task and clears the existing task.
     * The NEW_TASK flag is required when starting from a non-activity context.
     */
    public static void reInitApp(){
        Intent mStartActivity = new Intent();
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mStartActivity.setClass(application, LoadActivity.class);

        application.getApplicationContext().startActivity(mStartActivity);
    }

    /**
     * Deletes files in Pictures/MyCameraApp whose names are longer than 20 characters and carry a
     * yyyyMMdd date at characters 4 to 11 that is earlier than yesterday's date. Shorter names are
     * skipped.
     */
    public void clearCacheImg() {
        Log.e("Application", "开始删除 === ");
        File mystorage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
        if (mystorage.exists()) {
            File[] old_photos = mystorage.listFiles();
            if (old_photos == null) {
                return;
            }
            for (File oldfile : old_photos) {
                String filename = oldfile.getName();
                if (filename.length() > 20) {
                    // The eight fixed-width digits compare as strings in the same order as the
                    // dates they spell.
                    String filedatetime = filename.substring(4, 12);
                    Date indate = new Date();
                    // 86,400,000 ms is 24 hours, so the cutoff is yesterday's calendar date. A
                    // file dated yesterday compares equal (0) and is kept, while one dated two
                    // days ago compares below 0 and is deleted.
                    indate.setTime(indate.getTime() - 86400000L);//24小时前
                    if (filedatetime.compareTo(new SimpleDateFormat("yyyyMMdd").format(indate)) < 0) {
                        oldfile.delete();
                    }
                }
            }
        }
    }

    public static boolean is_progress_visible(){
        return pd != null;
    }

    /**
     * Dismisses any existing dialog first so only one exists at a time. With no live activity it
     * returns and shows nothing. Otherwise it shows an indeterminate dialog that the user cannot
     * cancel.
     */
    public static void progress(String msg){

        Activity activity = application.current.get();

        if (pd != null) {
            pd.dismiss();
            pd = null;
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        pd = ProgressDialog.show(activity, null, msg, true, false);

    }
    /**
     * Errors from dismiss, for example when the window has already gone, are swallowed, and pd is
     * always reset to null.
     */
    public static void progress_hide(){
        if (pd != null) {
            try {
                pd.dismiss();
            } catch (Throwable e) {
                ;
            }
            pd = null;
        }
    }


    /**
     * Releases the previous player, then creates and starts a new one only when a live activity
     * exists. The same pattern is used by the other fixed sound methods.
     */
    public void sound_success(){
        if(player_success != null) {
            player_success.release();
        }

        Activity a = current.get();
        if(a == null || a.isFinishing()){
            return;
        }

        player_success = MediaPlayer.create(a, R.raw.success);

        player_success.start();
    }

    public void sound_fail(){
        if(player_fail != null) {
            player_fail.release();
        }

        Activity a = current.get();
        if(a == null || a.isFinishing()){
            return;
        }

        player_fail = MediaPlayer.create(a, R.raw.ccsb);

        player_fail.start();
    }


    /**
     * Checks for a live activity before releasing anything, so without an activity the cached
     * player for this id is left as it is.
     */
    public  void play_raw_resource(int resource_id) {

        Activity a = current.get();

        if(a == null || a.isFinishing()){
            return;
        }

        MediaPlayer player = media_cache.get(resource_id);
        if(player != null) {
            player.release();
        }

        media_cache.put(resource_id, MediaPlayer.create(a, resource_id));

        media_cache.get(resource_id).start();
    }

    /**
     * Static entry point that forwards to the instance method.
     */
    public static void play(int resource_id){
        getInstance().play_raw_resource(resource_id);
    }


    public void play_decoct_first(){
        if(palyer_decoct_first != null) {
            palyer_decoct_first.release();
        }

        Activity a = current.get();
        if(a == null || a.isFinishing()){
            return;
        }

        palyer_decoct_first = MediaPlayer.create(a, R.raw.decoct_first);

        palyer_decoct_first.start();
    }

    public void play_add_later(){
        if(player_add_later != null) {
            player_add_later.release();
        }

        Activity a = current.get();
        if(a == null || a.isFinishing()){
            return;
        }

        player_add_later = MediaPlayer.create(a, R.raw.add_later);

        player_add_later.start();
    }

    /**
     * The sound needs a live activity, but the 200 ms vibration always runs.
     */
    public void review_pass(){
        if(player_review_pass != null) {
            player_review_pass.release();
        }

        Activity a = current.get();
        if(a != null && !a.isFinishing()){
            player_review_pass = MediaPlayer.create(a, R.raw.review_pass);

            player_review_pass.start();
        }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);
    }

    public void review_fail(){
        if(player_review_fail != null) {
            player_review_fail.release();
        }

        Activity a = current.get();
        if(a != null && !a.isFinishing()){
            player_review_fail = MediaPlayer.create(a, R.raw.review_fail);

            player_review_fail.start();
        }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);
    }

    public void play_done(){
        if(player_done != null) {
            player_done.release();
        }

        Activity a = current.get();
        if(a != null && !a.isFinishing()){
            player_done = MediaPlayer.create(a, R.raw.done);

            player_done.start();
        }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);
    }

    /**
     * All tracks share one player, so starting another track releases the one already playing.
     */
    public void music(int id){

        if(player_music != null) {
            player_music.release();
        }

        Activity a = current.get();
        if(a == null || a.isFinishing()){
            return;
        }

        player_music = MediaPlayer.create(a, id);

        player_music.start();
    }

    /**
     * Uses the application context, so it works with no activity in front.
     */
    public static void vibrate(){
        Vibrator v = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);
    }

    /**
     * Uses the application context, so it can be shown with no activity in front.
     */
    public static void toast(String msg){
        toast(msg, Toast.LENGTH_LONG);
    }
    public static void toast(String msg, int length){
        Toast toast = Toast.makeText(application, msg, length);
        toast.show();
    }

    /**
     * Walks up from view and returns the first CoordinatorLayout or the content FrameLayout.
     * Failing both, it returns the outermost other FrameLayout seen, or null if there was none.
     */
    public static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    return (ViewGroup) view;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) view;
                }
            }

            if (view != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);

        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        return fallback;
    }
    /**
     * The short overload uses Toast.LENGTH_SHORT, and both overloads center the toast.
     */
    public static void message(String message, int color){
        message(message, color, Toast.LENGTH_SHORT);
    }
    public static void message(String message, int color, int length){
        _message(message, color, length, Gravity.CENTER);
    }
    /**
     * Builds a custom toast from R.layout.mytoast and sets the text and color on R.id.text. A null
     * gravity keeps the toast's default position.
     */
    private static void _message(String message, int color, int length, Integer gravity){
        Toast toast = new Toast(application);

        LayoutInflater inflate = LayoutInflater.from(application);

        // Inflated with a null root, so the layout root's layout params are not applied.
        View tvDate = inflate.inflate(R.layout.mytoast,null);

        TextView data = (TextView)tvDate.findViewById(R.id.text);

        data.setText(message);
        data.setTextColor(color);

        toast.setDuration(length);
        toast.setView(tvDate);

        if(gravity != null)
            toast.setGravity(gravity,0,0);

        toast.show();
    }


    /**
     * White text shown for Toast.LENGTH_LONG, with no sound.
     */
    public static void showInfo(String message){
            message(message, Color.WHITE, Toast.LENGTH_LONG);
    }
    /**
     * Red text. The overloads without a sound flag play the fail sound, and the default length is
     * Toast.LENGTH_LONG.
     */
    public static void showError(String error){
        showError(error, true, Toast.LENGTH_LONG);
    }
    public static void showError(String error, boolean sound){
        showError(error, sound, Toast.LENGTH_LONG);
    }
    public static void showError(String error, boolean sound, int length){
        message(error, Color.RED, length);
        if(sound) {
            application.sound_fail();
        }
    }
    /**
     * This overload always plays the fail sound.
     */
    public static void showError(String error, int length){
        message(error, Color.RED, length);
        application.sound_fail();
    }
    /**
     * Green text with the success sound unless soud is false. The default length is
     * Toast.LENGTH_LONG.
     */
    public static void showSuccess(String message){
        showSuccess(message, true);
    }

    public static void showSuccess(String message, boolean soud){
        showSuccess(message, soud, Toast.LENGTH_LONG);
    }
    public static void showSuccess(String message, boolean soud, int length){
        message(message, Color.GREEN, length);
        if(soud) {
            application.sound_success();
        }

    }
    /**
     * Red text with no sound. The one-argument form is centered, while the gravity form passes
     * gravity straight to _message.
     */
    public static void errorTip(String message){
        message(message, Color.RED, Toast.LENGTH_LONG);
    }
    public static void errorTip(String message, Integer gravity){
        _message(message, Color.RED, Toast.LENGTH_LONG, gravity);
    }

    public static String getVersion(){
        return getInstance().getResources().getString(R.string.version);
    }

    /**
     * Shorthand for a confirm dialog with the default title and no cancel callback.
     */
    public static void confirm(String message, Runnable yes){
        confirm(null, message, yes, null);
    }


    public static void confirm(String message, Runnable yes, Runnable no){
        confirm(null, message, yes, no);
    }

    /**
     * Builds the dialog on the current activity. It cannot be cancelled, so the user has to press
     * a button. A null title falls back to a fixed title, and a null callback makes its button
     * only dismiss the dialog.
     */
    public static void confirm(String title, String message, Runnable yes, Runnable no){
            new AlertDialog.Builder(TcmApplication.getCurrentContext()).setTitle(title == null ? "确认" : title).setMessage(message).setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(yes != null)
                                yes.run();
                        }
                    }).setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(no != null)
                                no.run();
                        }
                    }).create().show();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the shared database handles when the application terminates.
        clearTcmdb();
    }

    /**
     * Opens the database on the first call, after a 100 ms pause, and reuses it afterwards.
     * checkdb runs once per process and is not run again when the database is reopened after
     * clearTcmdb, because checked stays true. The lock is the same one clearTcmdb uses.
     */
    public SQLiteDatabase getSQLiteDatabase() {

        synchronized (this) {
            if (db == null) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The helper is kept if only db was null, so its open connection is reused.
                if (dbhelper == null) {
                    dbhelper = new TcmDB(this);
                }
                db = dbhelper.getWritableDatabase();

            }
            if (!checked) {
                dbhelper.checkdb(db);
                checked = true;
            }
            return db;
        }
    }

    /**
     * Closes the database before its helper and nulls both so the next getSQLiteDatabase reopens
     * them. It pauses 100 ms while still holding the lock.
     */
    private void clearTcmdb() {

        synchronized(this) {
            if (db != null) {
                db.close();
                db = null;
            }
            if (dbhelper != null) {
                dbhelper.close();
                dbhelper = null;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
