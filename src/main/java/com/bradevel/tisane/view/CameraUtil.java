/*
 * Runs a short-lived activity that takes a photo or picks an image and hands back a resized
 * bitmap. take and select store the callback, the optional cancel callback and the mode in static
 * fields, then start this activity. Only one request can be pending, and a new call replaces the
 * stored callbacks. onStart launches the camera (request 1000) or the picker (request 1001) once,
 * guarded by launched, which survives recreation. onActivityResult finishes the activity, decodes
 * the image and scales it so its longer side is 1600 pixels. It then makes sure the bitmap is
 * mutable and passes it to Take, or runs cancel on any failure. addTimestamp draws a date in the
 * bottom-right corner of a mutable bitmap.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.bradevel.tisane.util.FileProviderUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

//拍照和相册选图工具类
public class CameraUtil extends Activity {

    /**
     * 快速拍照
     */
    public static void take(Activity activity, Take get, Runnable abort) {
        // The statics must be set before the activity starts, because onStart reads type and
        // onActivityResult reads take and cancel.
        CameraUtil.take = get;
        type = type_take;
        cancel = abort;
        activity.startActivity(new Intent(activity, CameraUtil.class));
    }

    /**
     * 从相册选取
     */

    public static void select(Activity activity, Take get, Runnable abort) {
        CameraUtil.take = get;
        type = type_select;
        cancel = abort;
        activity.startActivity(new Intent(activity, CameraUtil.class));
    }

    /**
     * 快速拍照
     */
    public static void take(Activity activity, Take get) {
        // Passes a null cancel, so failures and cancels are not reported to the caller.
        take(activity, get, null);
    }

    /**
     * 从相册选取
     */

    public static void select(Activity activity, Take get) {
        select(activity, get, null);
    }

    /**
     * 获取输出流
     */

    public static ByteArrayOutputStream toByteArray(Bitmap bitmap) {
        // The initial capacity of 1024 bytes grows as needed. The bitmap is written as JPEG at
        // quality 75, and the caller reads the bytes from the returned stream.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        return stream;
    }


    public interface Take {
        void get(Bitmap bitmap);
    }


    private static Take take;
    private static Runnable cancel;// 如果不需要处理拒绝流程可以为null
    /**
     * onStart checks only for type_select, so any other value opens the camera, including the
     * default 0 when type was never set.
     */
    private static int type_take = 1;
    private static int type_select = 2;
    private static int type;
    /**
     * The file the camera writes to, returned by FileProviderUtils.openCamera. It is null in
     * select mode.
     */
    private File file;
    private boolean launched;

    /**
     * 是否添加拍摄拍摄时间水印
     */

    public static boolean isAddTimestamp = true;

    /**
     * 添加时间
     */

    public static Bitmap addTimestamp(Bitmap bitmap, Date date) {
        // isAddTimestamp is a process-wide switch; when false, every call returns the bitmap
        // untouched.
        if (!isAddTimestamp) {
            return bitmap;
        }
        if (date == null) {
            return bitmap;
        }
        // The canvas draws straight into the given bitmap, and Android's Canvas rejects immutable
        // bitmaps, so the bitmap passed in must be mutable.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        // Text height is 2.5% of the width with a floor of 12 pixels: a 1600-wide bitmap gets 40,
        // a 400-wide one gets 12 rather than 10.
        paint.setTextSize(Math.max(12, 2.5f * bitmap.getWidth() / 100f));//最低12pix的一个字。根据宽度动态设置字体大小
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColorFilter(new ColorFilter());
        paint.setShadowLayer(2, 0, 0, Color.BLACK);
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date == null ? new Date() : date);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Right-aligned text ends 4 pixels from the right edge, and the baseline is placed from
        // the font metrics to sit about 4 pixels above the bottom.
        canvas.drawText(ts, bitmap.getWidth() - 4, bitmap.getHeight() - fm.bottom + fm.descent - 4, paint);
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores launched and the camera file after recreation, so onStart doesn't relaunch and
        // the returned result can still find the photo.
        if (savedInstanceState != null) {
            launched = savedInstanceState.getBoolean("launched");
            String path = savedInstanceState.getString("file");
            file = path == null ? null : new File(path);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("launched", launched);
        if (file != null) {
            outState.putString("file", file.getPath());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // once only: on newer Android onStart runs again before the result arrives
        if (launched) {
            return;
        }
        launched = true;
        if (type == type_select) {
            file = null;
            FileProviderUtils.selectImage(this, 1001);
        } else {
            // Remembers the output file so onActivityResult can decode the photo from it.
            file = FileProviderUtils.openCamera(this, 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // finish only schedules closing; the rest of this method still runs and delivers the
        // result.
        finish();
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {
                // 通过FileProvider得到的图片
                if (file != null && file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 1 decodes at full resolution.
                    options.inSampleSize = 1;
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                    if (bitmap == null) {
                        if (cancel != null) {
                            cancel.run();
                        }
                        return;
                    }
                    // 统一设置图片长宽
                    int max = 1600;
                    // Scales the longer side to max and keeps the aspect ratio with integer
                    // division. For example, 4000x3000 becomes 1600x1200 and 3000x4000 becomes
                    // 1200x1600. A square 2000x2000 takes the else branch and becomes 1600x1600.
                    // Smaller images are enlarged, so 800x600 becomes 1600x1200.
                    int x = bitmap.getWidth();
                    int y = bitmap.getHeight();
                    if (x > y) {
                        y = y * max / x;
                        x = max;
                    } else {
                        x = x * max / y;
                        y = max;
                    }
                    // Same width means no scaling is needed. An immutable bitmap is still copied
                    // to a mutable one, as a Canvas such as addTimestamp's requires.
                    if (x == bitmap.getWidth()) {
                        if (!bitmap.isMutable()) {
                            Bitmap temp = bitmap.copy(bitmap.getConfig(), true);
                            bitmap.recycle();
                            bitmap = temp;
                        }
                    } else {
                        // Bitmap.createScaledBitmap makes a new mutable bitmap with filtering, so
                        // the full-size original is recycled.
                        Bitmap temp = Bitmap.createScaledBitmap(bitmap, x, y, true);// 缩放图片尺寸
                        bitmap.recycle();
                        bitmap = temp;
                    }
                    // With no Take callback the bitmap is dropped, and cancel is not run either.
                    if (take != null) {
                        take.get(bitmap);
                    }
                    // A successful delivery returns here; every other path ends in the
                    // cancel callback.
                    return;
                }
            } else if (requestCode == 1001) {
                // 直接图片
                Uri imageUri = data.getData();
                // A null Uri falls through to the cancel callback at the end.
                if (imageUri != null) {
                    try {
                        // Decodes at full size; the stream is closed after decoding.
                        InputStream in = getContentResolver().openInputStream(imageUri);
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                        // Same sizing rules as the camera path: longer side to 1600 and a mutable
                        // result.
                        if (bitmap != null) {
                            // 统一设置图片长宽
                            int max = 1600;
                            int x = bitmap.getWidth();
                            int y = bitmap.getHeight();
                            if (x > y) {
                                y = y * max / x;
                                x = max;
                            } else {
                                x = x * max / y;
                                y = max;
                            }
                            if (x == bitmap.getWidth()) {
                                if (!bitmap.isMutable()) {
                                    Bitmap temp = bitmap.copy(bitmap.getConfig(), true);
                                    bitmap.recycle();
                                    bitmap = temp;
                                }
                            } else {
                                Bitmap temp = Bitmap.createScaledBitmap(bitmap, x, y, true);// 缩放图片尺寸
                                bitmap.recycle();
                                bitmap = temp;
                            }
                            if (take != null) {
                                take.get(bitmap);
                            }
                            return;
                        } else {
                            // A stream that won't decode shows an error, then falls through to the
                            // cancel callback.
                            TcmApplication.showError("读取图片失败，请从相册中选择图片");
                        }
                    } catch (FileNotFoundException e) {
                        Log.e("take photo error", e.getMessage());
                        e.printStackTrace();
                        TcmApplication.showError("读取图片失败，请从相册中选择图片");
                    }
                }
            }
        }
        // Runs for a cancelled result, an unknown request code, a missing camera file, a null Uri
        // or a failed decode.
        if (cancel != null) {
            cancel.run();
        }
    }
}
