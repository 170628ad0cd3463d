package com.bradevel.tisane.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bradevel.tisane.util.HandlerExecutor;

import java.io.InputStream;
import java.net.URL;

/**
 * Replaces an image view's picture with the image at the address in its tag, loaded in the
 * background. A view without a tag keeps its own picture.
 */
public class RemoteImage {
    public RemoteImage(ImageView view) {
        Object tag = view.getTag();
        if (tag == null) {
            return;
        }
        new Thread(() -> {
            try (InputStream in = new URL(tag.toString()).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    HandlerExecutor.call(() -> view.setImageBitmap(bitmap));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
