/*
 * Keeps what the activity last received in static fields that every TDA instance shares, and turns
 * it into what the native side is handed. parseUriRecievedIntent maps the kept URI to a path or
 * text, and setNightMode reduces a configuration to one flag.
 */
package org.qtproject.qt5.android.bindings;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;

import java.io.File;

/**
 * Bridge between TDAActivity and the app's native (Qt, C++) side. The native methods are
 * implemented there.
 */
public class TDA
{
    // The stream that the volume keys adjust.
    public static int volume_selector=AudioManager.STREAM_MUSIC;

    // What TDAActivity.catchIntent keeps of the last intent that carried something.
    public static Uri recieved_uri=null;
    public static String recieved_type=null;
    public static boolean recieved_is_audio=false;

    // Hands the app a path or a text received through an intent.
    public static native void onReceiveIntentInfo(String info);

    private static native void onNightMode(boolean night);

    public void setNightMode(Configuration config)
    {
        // The mask keeps only the night bits of uiMode, so UI_MODE_TYPE_NORMAL | UI_MODE_NIGHT_YES
        // gives true, and UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED gives false.
        onNightMode((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }

    // What the app is handed for recieved_uri: a file's path, or shared text. A content: URI is
    // first copied into the cache dir; CopyStream hands that path on, so null is returned here.
    public String parseUriRecievedIntent()
    {
        // recieved_uri must be set before this call, since a null one throws a
        // NullPointerException here.
        String scheme=recieved_uri.getScheme();
        if ("file".equals(scheme))
            return recieved_uri.getPath();
        if ("content".equals(scheme)) {
            File dest=new File(TDAActivity.currentActivity.getCacheDir(), recieved_uri.getLastPathSegment());
            TDAActivity.currentActivity.CopyStream(dest.getPath(), recieved_uri);
            return null;
        }
        // Shared text is kept as data:text/plain,TEXT, so "data:text/plain,take two" yields "take
        // two". Any other scheme gives null.
        String text="data:text/plain,";
        if (recieved_uri.toString().startsWith(text))
            return recieved_uri.toString().substring(text.length());
        return null;
    }
}
