/*
 * Launches the system camera or the gallery picker for a result, which arrives in the caller's
 * onActivityResult under the given request code. openCamera picks the target file first and
 * returns it, because the camera writes the image there and the caller reads it from that path.
 */
package com.bradevel.tisane.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Starts the camera, writing to a new file in Pictures/MyCameraApp (named so that
 * TcmApplication.clearCacheImg can purge it by date), or the gallery.
 */
public class FileProviderUtils {
    public static final String AUTHORITY = "com.bradevel.tisane.fileprovider";

    public static File openCamera(Activity activity, int requestCode) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
        dir.mkdirs();
        // The millisecond part keeps names distinct for captures taken within the same second.
        File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".jpg");
        // AUTHORITY has to match the FileProvider declared for the app, and getUriForFile throws
        // if the file lies outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write the photo through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        return file;
    }

    public static void selectImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }
}
