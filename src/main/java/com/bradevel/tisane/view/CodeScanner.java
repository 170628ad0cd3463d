/*
 * Opens the camera as soon as the activity is created, decodes the saved photo with ZXing when the
 * camera returns, and then finishes. The photo's file survives recreation through the saved state
 * and is deleted after every attempt. Callers either start it for a result and read "result", or
 * use scan(), which keeps the callback in a static field until the result arrives and then clears
 * it.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.bradevel.tisane.util.FileProviderUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.Collections;

/**
 * 扫码: takes a picture with the camera and reads the bar or QR code in it. Started for a result
 * (request 1), it returns RESULT_OK with the code in the extra "result"; started through scan(),
 * it hands the code to the callback.
 */
public class CodeScanner extends Activity {
    public interface Callback {
        void scanned(String code);
    }

    private static final String BY_CALLBACK = "byCallback";
    /**
     * Static so it outlives recreation of this activity; a second scan() before the first returns
     * replaces the first callback.
     */
    private static Callback callback;
    private File file;

    public static void scan(Activity activity, Callback back) {
        callback = back;
        activity.startActivity(new Intent(activity, CodeScanner.class).putExtra(BY_CALLBACK, true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the camera is not reopened; the file it is writing to is restored instead.
        if (savedInstanceState != null) {
            file = (File) savedInstanceState.getSerializable("file");
        } else {
            file = FileProviderUtils.openCamera(this, 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("file", file);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a missing file skips decoding, so code stays null.
        String code = resultCode == RESULT_OK && file.exists() ? decode(BitmapFactory.decodeFile(file.getPath())) : null;
        file.delete();
        if (code == null) {
            if (resultCode == RESULT_OK) {
                // The error is shown only when a photo was taken but no code was found; a
                // cancelled capture finishes silently.
                TcmApplication.showError("未识别到条码，请重新扫描");
            }
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("result", code));
            // The callback runs only for launches made through scan(), never for result-based
            // ones.
            if (getIntent().getBooleanExtra(BY_CALLBACK, false) && callback != null) {
                callback.scanned(code);
            }
        }
        callback = null;
        finish();
    }

    private static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // One int per pixel, so a 4000×3000 photo needs 12,000,000 ints, about 48 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // TRY_HARDER makes the reader search the image more thoroughly, at the cost of speed.
            return new MultiFormatReader().decode(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
