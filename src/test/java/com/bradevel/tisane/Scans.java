package com.bradevel.tisane;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.bradevel.tisane.view.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** Answers the app's camera as a user pointing it at a code. */
final class Scans {
    private Scans() {
    }

    /** Writes a picture of the code to the camera's output file. */
    static void photograph(Intent camera, String code) throws Exception {
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(uri.getPath().substring(uri.getPath().indexOf('/', 1)));
        BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        javax.imageio.ImageIO.write(image, "png", file);
    }

    /** Runs the CodeScanner the app started on a picture of the code; returns its result. */
    static Intent scan(Intent scanner, String code) {
        try {
            CodeScanner activity = Robolectric.buildActivity(CodeScanner.class, scanner).setup().get();
            Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
            photograph(camera, code);
            shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
            return shadowOf(activity).getResultIntent();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
