/*
 * Starts the app from its loading screen, answers its runtime permission request, and reaches the
 * login screen, then enters user 1001 and reaches the main screen. Once each screen has settled,
 * save draws the window's decor view into a bitmap and writes it out as a PNG. The test asserts
 * that each PNG file is not empty.
 */
package com.bradevel.tisane;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.bradevel.tisane.view.LoadActivity;
import com.bradevel.tisane.view.LoginActivity;
import com.bradevel.tisane.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app from its launcher as a user would and saves a
 * picture of each screen it reaches in target/screens/.
 */
public class StartAppTest extends AppTestBase {

    @Test
    public void startsFromTheLauncherAndLogsIn() throws IOException {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        // setup() runs the loading screen's lifecycle, and that is where the permission request is
        // made. The request is read back from the shadow so it can be answered with the same
        // request code and names.
        ShadowActivity.PermissionsRequest request = shadowOf(load).getLastRequestedPermission();
        grantPermissions();
        // One PERMISSION_GRANTED for each requested name, so the callback sees every permission
        // granted; for example, three names give {0, 0, 0}.
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        load.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        LoginActivity login = nextOf(LoginActivity.class);
        // The login screen is only captured after the backend has recorded a TP1001 call.
        waitFor(() -> backend.calls.contains("TP1001"));
        settle();
        assertTrue(save(login, "login").length() > 0);
        enter((EditText) login.findViewById(R.id.input_userid), "1001");
        MainActivity main = nextOf(MainActivity.class);
        settle();
        assertTrue(save(main, "main").length() > 0);
    }

    private static File save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of 0, which a decor view that was never
        // measured reports, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens when it is absent. The result is not checked, because mkdirs also
        // returns false when the directory already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality of 100. The stream is closed by
            // try-with-resources before the file is returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
