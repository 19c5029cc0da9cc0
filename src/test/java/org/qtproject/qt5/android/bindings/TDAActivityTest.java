/*
 * Drives TDAActivity through Robolectric and checks it only through logs, the TDA statics and
 * Robolectric shadows. start builds and sets up a fresh activity into app, log reads messages by
 * tag, and each test asserts on what reached the native side or the Qt host. TDA's statics outlive
 * each activity, so clearReceived resets the URI before every test.
 */
package org.qtproject.qt5.android.bindings;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

// The native side's stand-in logs under the name of each native method, the Qt host's as
// "QtActivity": the tests read those logs.
@RunWith(RobolectricTestRunner.class)
public class TDAActivityTest
{
    /**
     * This is a file: URI, so its path, /sdcard/take.wav, is handed on without any copy.
     */
    private static final Uri TAKE=Uri.parse("file:///sdcard/take.wav");
    /**
     * start sets this. Tests that send further intents, change configuration or destroy the
     * activity go through it.
     */
    private ActivityController<TDAActivity> app;

    @Before
    public void clearReceived()
    {
        // recieved_type and recieved_is_audio are not reset here, so a test that reads them must
        // first send an intent that sets them.
        TDA.recieved_uri=null;
    }

    private TDAActivity start(Intent intent)
    {
        // setup runs create, start, postCreate, resume and visible, so the launch intent has been
        // handled by the time this returns.
        app=Robolectric.buildActivity(TDAActivity.class, intent).setup();
        return app.get();
    }

    private TDAActivity start()
    {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static List<String> log(String tag)
    {
        // Messages come back in call order within one test, including start-up calls such as the
        // first onNightMode.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static List<String> handedOn()
    {
        return log("onReceiveIntentInfo");
    }

    private static boolean keyDown(TDAActivity activity, int keyCode)
    {
        // This calls onKeyDown directly rather than through dispatch. It returns whether the
        // activity consumed the key.
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception
    {
        // getDeclaredField looks only at the exact class given, so callers must name the class
        // that declares the field.
        Field field=type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void startLinksTdaAsksPermissionsAndRegistersMediaSession()
    {
        TDAActivity activity=start();

        // Start-up stores the window in the static wnd and reports the initial night mode, which
        // is false on the default configuration.
        assertEquals(activity.getWindow(), TDAActivity.wnd);
        assertEquals(List.of("false"), log("onNightMode"));
        assertArrayEquals(new String[] {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // As these tests show, the bits are RECORD_AUDIO 1, WRITE_EXTERNAL_STORAGE 2,
        // READ_PHONE_STATE 4 and CALL_PHONE 8. With nothing granted, all four are set: 15.
        assertEquals(15, activity.wait_for_permissions);
        assertTrue(TDAActivity.mediaSession.isActive());
    }

    @Test
    public void permissionBitsFollowWhatIsAskedAndGranted()
    {
        // These two are granted before start, so only the other two are asked for and the bits are
        // 2 + 4 = 6.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, CALL_PHONE);
        TDAActivity activity=start();
        ShadowActivity.PermissionsRequest request=shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE}, request.requestedPermissions);
        assertEquals(6, activity.wait_for_permissions);

        // Granting WRITE_EXTERNAL_STORAGE clears its bit, while the denied READ_PHONE_STATE keeps
        // its bit, so 6 - 2 = 4.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals(4, activity.wait_for_permissions);

        // An empty result, as Android sends when the request is interrupted, and a result for
        // another request code both leave the bits unchanged.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        activity.onRequestPermissionsResult(request.requestCode + 1, new String[] {READ_PHONE_STATE}, new int[] {PERMISSION_GRANTED});
        assertEquals(4, activity.wait_for_permissions);
    }

    @Test
    public void volumeKeysAdjustTheSelectedStream()
    {
        TDAActivity activity=start();
        AudioManager audio=activity.getSystemService(AudioManager.class);
        // Starting at 5 keeps both steps away from the stream's limits, so each key moves the
        // volume by exactly one.
        audio.setStreamVolume(TDA.volume_selector, 5, 0);

        assertTrue(keyDown(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(TDA.volume_selector));
        assertTrue(keyDown(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, audio.getStreamVolume(TDA.volume_selector));
    }

    @Test
    public void headsetActsAsSpaceAndOtherKeysGoToQt()
    {
        TDAActivity activity=start();
        // HEADSETHOOK reaches the Qt host as SPACE, while KEYCODE_A passes on unchanged, in the
        // same order.
        keyDown(activity, KeyEvent.KEYCODE_HEADSETHOOK);
        keyDown(activity, KeyEvent.KEYCODE_A);

        assertEquals(List.of("onKeyDown " + KeyEvent.KEYCODE_SPACE, "onKeyDown " + KeyEvent.KEYCODE_A), log("QtActivity"));
    }

    @Test
    public void mediaButtonsBecomeKeysAndAreConsumed() throws Exception
    {
        start();
        // The framework session's callback, as the system calls it for a media button.
        Object handler=field(TDAActivity.mediaSession.getMediaSession(), MediaSession.class, "mCallback");
        // The framework session holds a handler in mCallback, and that handler wraps the Callback
        // the activity registered in its own mCallback field. This second read unwraps it.
        MediaSession.Callback callback=(MediaSession.Callback) field(handler, handler.getClass(), "mCallback");

        // Only ACTION_DOWN is turned into SPACE. ACTION_UP reaches Qt as HEADSETHOOK, and both
        // events are consumed.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            assertTrue(callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK))));
        // An intent without a key event is still consumed, and it sends nothing to Qt.
        assertTrue(callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)));

        assertEquals(List.of("onKeyDown " + KeyEvent.KEYCODE_SPACE, "onKeyUp " + KeyEvent.KEYCODE_HEADSETHOOK), log("QtActivity"));
    }

    @Test
    public void viewedFileIsKeptAndHandedOn()
    {
        start();
        // This intent goes through onNewIntent, so unlike a launch intent it is handed on at once.
        app.newIntent(new Intent(Intent.ACTION_VIEW, TAKE));

        assertEquals(TAKE, TDA.recieved_uri);
        // A VIEW intent carries no type, so the kept type is null.
        assertNull(TDA.recieved_type);
        assertEquals(List.of(TAKE.getPath()), handedOn());
    }

    @Test
    public void sharedStreamIsKeptAndWavMarksAudio()
    {
        start();
        app.newIntent(new Intent(Intent.ACTION_SEND).setType("audio/x-wav").putExtra(Intent.EXTRA_STREAM, TAKE));
        assertEquals(TAKE, TDA.recieved_uri);
        assertEquals("audio/x-wav", TDA.recieved_type);
        // Only audio/x-wav sets the flag. The audio/mpeg share below clears it, so the flag is not
        // just a test for audio types.
        assertTrue(TDA.recieved_is_audio);
        assertEquals(List.of(TAKE.getPath()), handedOn());

        app.newIntent(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, TAKE));
        assertEquals("audio/mpeg", TDA.recieved_type);
        assertFalse(TDA.recieved_is_audio);
    }

    @Test
    public void sharedTextBecomesDataUri()
    {
        start();
        app.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "take two"));

        assertEquals("data:text/plain,take two", TDA.recieved_uri.toString());
        // Shared text is kept as a data: URI with the type text/txt, and the native side gets only
        // the text after the prefix.
        assertEquals("text/txt", TDA.recieved_type);
        assertEquals(List.of("take two"), handedOn());
    }

    @Test
    public void otherIntentsGoToQtUntouched()
    {
        start();
        // SEND_MULTIPLE, an unknown action and a VIEW without data keep nothing. Each is passed to
        // the Qt host, which gives the three log lines.
        app.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/x-wav"));
        app.newIntent(new Intent("some.UNKNOWN_ACTION"));
        app.newIntent(new Intent(Intent.ACTION_VIEW));

        assertNull(TDA.recieved_uri);
        assertTrue(handedOn().isEmpty());
        assertEquals(3, log("QtActivity").size());
    }

    @Test
    public void launchIntentIsKeptNotHandedOnAndReplayIsSkipped()
    {
        // A launch intent is kept but is not handed on during start-up.
        start(new Intent(Intent.ACTION_VIEW, TAKE));
        assertEquals(TAKE, TDA.recieved_uri);
        assertTrue(handedOn().isEmpty());

        TDA.recieved_uri=null;
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks an intent replayed from recents. Such an
        // intent is skipped, so the URI stays null.
        start(new Intent(Intent.ACTION_VIEW, TAKE).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertNull(TDA.recieved_uri);
    }

    @Test
    public void pickedFileIsHandledLikeAShare()
    {
        TDAActivity activity=start();
        activity.requestFile("audio/*");
        ShadowActivity.IntentForResult chooser=shadowOf(activity).getNextStartedActivityForResult();
        // requestFile starts a chooser, and the GET_CONTENT request sits inside it as
        // EXTRA_INTENT.
        Intent pick=chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("audio/*", pick.getType());

        // A RESULT_OK with data for the pick takes the same path as a share, so the file: URI's
        // path is handed on.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(TAKE));
        assertEquals(List.of(TAKE.getPath()), handedOn());
    }

    @Test
    public void cancelledPickAndOtherResultsGoToQt()
    {
        TDAActivity activity=start();
        activity.requestFile("audio/*");
        // Both a cancelled pick with null data and request code 1, which is not PICK_A_FILE, go to
        // Qt. The logged codes are 0 for RESULT_CANCELED and -1 for RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(TAKE));

        assertTrue(handedOn().isEmpty());
        assertEquals(List.of("onActivityResult " + TDAActivity.PICK_A_FILE + " 0", "onActivityResult 1 -1"), log("QtActivity"));
    }

    @Test
    public void sharedContentIsCachedThenHandedOn() throws Exception
    {
        start();
        Path file=Files.write(File.createTempFile("take", ".wav").toPath(), new byte[] {'R', 'I', 'F', 'F', 0, 1, 2, 3});
        StartApp.share(app, file.toFile());

        File cached=new File(app.get().getCacheDir(), file.getFileName().toString());
        // The path handed on is the cached copy under the temp file's name, not the content: URI.
        assertEquals(List.of(cached.getPath()), handedOn());
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(cached.toPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreadableContentClosesTheDialogAndHandsNothingOn() throws Exception
    {
        TDAActivity activity=start();
        Uri uri=Uri.parse("content://shared.files/broken.wav");
        // An unconnected pipe throws an IOException on read.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new PipedInputStream());
        // CopyStream shows the progress dialog at once and reads on another thread, so the dialog
        // stays up until awaitCopy idles the main looper.
        activity.CopyStream(new File(activity.getCacheDir(), "broken.wav").getPath(), uri);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        StartApp.awaitCopy();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed read still dismisses the dialog, and it hands no path on.
        assertTrue(handedOn().isEmpty());
    }

    @Test
    public void nightModeChangeReachesTheApp()
    {
        start();
        Configuration night=new Configuration(app.get().getResources().getConfiguration());
        // Keeping the normal type and setting only the night bits makes setNightMode report true.
        night.uiMode=Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        app.configurationChange(night);

        // The first false comes from start-up, and the true comes from the configuration change.
        assertEquals(List.of("false", "true"), log("onNightMode"));
    }

    @Test
    public void destroyReleasesTheMediaSession() throws Exception
    {
        start();
        app.destroy();
        // After destroy the framework session has no callback, so media buttons no longer reach
        // the activity.
        assertNull(field(TDAActivity.mediaSession.getMediaSession(), MediaSession.class, "mCallback"));
    }
}
