package com.bradevel.tisane;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.view.CameraUtil;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the patrol, office and review screens: dialogs, list rows, the camera and the stand-in's rows. */
public abstract class PatrolTestBase extends AppTestBase {

    /** Runs the main looper's tasks of the next ms milliseconds (postDelayed, layout). */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The row view of a list position, bound by the list's adapter. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Opens the CameraUtil that the screen started, with Pictures/ under the external storage as
     * on a device and FileProvider's roots of an earlier test forgotten.
     */
    protected CameraUtil camera() {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // an earlier camera intent has no component, which nextOf cannot skip
        Intent earlier;
        while ((earlier = shadowOf(app).peekNextStartedActivity()) != null && earlier.getComponent() == null) {
            shadowOf(app).getNextStartedActivity();
        }
        return nextOf(CameraUtil.class);
    }

    /** Answers the camera that CameraUtil opens with a photo written to its output file. */
    protected void takePhoto() throws Exception {
        CameraUtil camera = camera();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File output = ReflectionHelpers.getField(camera, "file");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", output);
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
    }

    /** The last row of a stand-in table. */
    protected JSONObject last(String table) {
        return (JSONObject) backend.table(table).get(backend.table(table).size() - 1);
    }
}
