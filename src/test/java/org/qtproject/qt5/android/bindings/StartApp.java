/*
 * Builds the activity from a launcher intent and, when a file is given, feeds it through the same
 * content: path and ACTION_SEND that an outside app would use. It then compares the cached copy
 * byte for byte. TDAActivityTest reuses share and awaitCopy.
 */
package org.qtproject.qt5.android.bindings;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Starts the app as Android's launcher does and, given -Dshare=FILE, shares that file to the
 * running app as another app would: the host's part, run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Intent launch=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<TDAActivity> app=Robolectric.buildActivity(TDAActivity.class, launch).setup();
        String path=System.getProperty("share");
        // Without -Dshare the test ends after start-up, so it passes with nothing shared.
        if (path == null)
            return;
        File file=new File(path);
        share(app, file);
        File cached=new File(app.get().getCacheDir(), file.getName());
        // The result is printed rather than asserted, so a differing copy does not fail the run.
        System.out.println("Cached copy " + cached + (Arrays.equals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(cached.toPath())) ? " has the same bytes as " : " differs from ") + file);
    }

    // Serves the file under a content: URI, sends it to the running app and waits for its copy.
    static void share(ActivityController<TDAActivity> app, File file) throws Exception
    {
        Uri uri=Uri.parse("content://shared.files/" + file.getName());
        // The resolver's shadow answers openInputStream for this URI with the file's own stream,
        // which the activity's copy then reads.
        shadowOf(app.get().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        // newIntent runs the activity's onNewIntent. The copy then lands in the cache dir under
        // the URI's last segment, which here is the file name.
        app.newIntent(new Intent(Intent.ACTION_SEND)
                .setType(URLConnection.guessContentTypeFromName(file.getName()))
                .putExtra(Intent.EXTRA_STREAM, uri));
        awaitCopy();
    }

    // The copy runs on its own thread and closes the progress dialog through the main looper.
    static void awaitCopy() throws InterruptedException
    {
        // Each round sleeps 10 ms and idles the main looper so that a dismiss posted from the copy
        // thread can run. The loop stops once the latest dialog is hidden, or after 500 rounds
        // (about 5 s). It returns without error at the limit too, so the caller's checks decide.
        for (int i=0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
