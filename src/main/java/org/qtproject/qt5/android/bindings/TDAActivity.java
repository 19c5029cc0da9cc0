/*
 * An Android activity, built on QtActivity, that connects a TDA object to media buttons, runtime
 * permissions and incoming intents. onCreate stores static references to the activity, its context
 * and its window, links a new TDA, records the launching intent without forwarding it, and asks
 * for missing permissions. From API 26 it also opens a media session whose button events are
 * replayed through onKeyDown and onKeyUp. Intents from launch, onNewIntent and the file picker all
 * pass through catchIntent, which fills static TDA fields and, after creation, forwards the string
 * from currentTDA.parseUriRecievedIntent to TDA.onReceiveIntentInfo. CopyStream shows a progress
 * dialog and copies a content URI into a file on a background thread, then reports the path the
 * same way.
 */
package org.qtproject.qt5.android.bindings;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TDAActivity extends QtActivity
{
    /**
     * Request code that requestFile sends and onActivityResult matches, so picker results can be
     * told apart from other results.
     */
    static final int PICK_A_FILE=61822;

    /**
     * Set by the constructor, so it always points at the most recently constructed instance; the
     * copy classes use it for the dialog owner and the ContentResolver.
     */
    public static TDAActivity currentActivity=null;
    public static Context currentContext;
    /**
     * Shown by CopyStreamRun on the UI thread and dismissed by CopyStreamThread when its copy
     * ends.
     */
    static ProgressDialog myProgressDialog;

    public static MediaSessionCompat mediaSession;

    public TDAActivity()
    {
        currentActivity=this;
    }

    private int m_displayDensity=-1;
    /**
     * Set in onCreate; onKeyDown uses it for the volume keys.
     */
    private AudioManager audio;
    public static Window wnd;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i("TDAActivity","onCreate");
        super.onCreate(savedInstanceState);

        currentContext=getApplicationContext();

        audio = (AudioManager) currentContext.getSystemService(Context.AUDIO_SERVICE);

        wnd = getWindow();
        // A builder with no detect calls gives a policy that detects nothing, and it replaces any
        // VM policy set earlier.
        StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(policy); // ignore the file Uri Exceptions
        // Gives currentTDA a value, which onConfigurationChanged and any later catchIntent
        // forwarding need.
        linkTDA(new TDA());

         // are we called with an Intent?
         Intent intent = getIntent();
         // Intents carrying FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY are skipped, so data from a launch
         // reopened from recents is not stored again; oncreate=true only stores the data and does
         // not forward it.
         if (intent != null && !((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) )
         catchIntent(intent,true);

         // The return value is ignored; the pending requests are tracked in wait_for_permissions.
         TestAndAskPermissions();


        //Register media buttons
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            mediaSession = new MediaSessionCompat(currentContext, "TAG");
            mediaSession.setMediaButtonReceiver(null);
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

                    // The extra is null when the intent carries no key event; such intents are
                    // still reported as handled below.
                    KeyEvent ev = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    if (ev != null) {
                        Log.i("MediaSessionCompat", ev.toString());

                        // Replaying through this activity's own handlers means a headset hook
                        // press goes through the space-key mapping in onKeyDown.
                        if(ev.getAction()==KeyEvent.ACTION_DOWN)
                            onKeyDown(ev.getKeyCode(),ev);
                        if(ev.getAction()==KeyEvent.ACTION_UP)
                            onKeyUp(ev.getKeyCode(),ev);

                    }
                    return true;
                }
            });
            mediaSession.setActive(true);
        }

        Log.i("TDAActivity","After loadApplication");
    }

    @Override
    protected void onDestroy() {
        Log.i("TDAActivity","onDestroy");

        // Stays null below API 26, where no session is created.
        if(mediaSession!=null)
            mediaSession.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.i("TDAActivity","onKeyDown = " + keyCode);
        // Volume keys change the stream chosen by TDA.volume_selector and show the system slider;
        // returning true keeps them from reaching QtActivity.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(TDA.volume_selector,AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(TDA.volume_selector,AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;

            case KeyEvent.KEYCODE_HEADSETHOOK: // headset button acts as space key
                // Only the key code is swapped; the event passed along still reports
                // KEYCODE_HEADSETHOOK from getKeyCode().
                return super.onKeyDown(KeyEvent.KEYCODE_SPACE,event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    // Callback for pickfile
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

     Log.i("TDATDA","onActivityResult");
     // Only a successful pick with data is consumed here; cancelled picks and other request codes
     // go to QtActivity.
     if (resultCode == RESULT_OK && requestCode == PICK_A_FILE && data!=null) {
       catchIntent(data,false);
       return;
     }
     super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onNewIntent(Intent intent) {

     Log.i("TDATDA","onNewIntent");

     // catchIntent returns true when it stored a URI, and then QtActivity never sees the intent.
     if(catchIntent(intent,false))
      return;

     super.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

     super.onConfigurationChanged(newConfig);
     if (currentTDA!=null)
      currentTDA.setNightMode(newConfig);

    }

    private TDA currentTDA=null;

    /**
     * Bit mask of permissions still awaited: 1 RECORD_AUDIO, 2 WRITE_EXTERNAL_STORAGE, 4
     * READ_PHONE_STATE, 8 CALL_PHONE. Example: audio and call missing gives 1+8=9; granting audio
     * alone leaves 8.
     */
    public int wait_for_permissions = 0;
    /**
     * Returns true only when a request was sent; below API 23 permissions are granted at install
     * and it returns false without touching the mask.
     */
    public boolean TestAndAskPermissions() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        // Four slots, one for each permission checked below.
        String[] permission_list = new String[4];

        int index = 0;

        if (currentContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.i("TDA", "AskPermission" + Manifest.permission.RECORD_AUDIO);

            permission_list[index++] = Manifest.permission.RECORD_AUDIO;
            wait_for_permissions += 1;
        }

        if (currentContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("TDA", "AskPermission" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permission_list[index++]=Manifest.permission.WRITE_EXTERNAL_STORAGE;
            wait_for_permissions += 2;
        }

        if (currentContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("TDA", "AskPermission" + Manifest.permission.READ_PHONE_STATE);
            permission_list[index++]=Manifest.permission.READ_PHONE_STATE;
            wait_for_permissions += 4;
        }

        if (currentContext.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("TDA", "AskPermission" + Manifest.permission.CALL_PHONE);

            permission_list[index++] = Manifest.permission.CALL_PHONE;
            wait_for_permissions += 8;
        }

        Log.i("TDA", "wait_for_permissions "  + wait_for_permissions);

        // The array is trimmed to the filled entries so that no null names are requested.
        if(index>0) {
            String[] permissions=new String[index];
            System.arraycopy(permission_list, 0, permissions, 0, index);
            requestPermissions(permissions, REQUEST_PERMISSIONS);
            return true;
        }

        return false;
    }

    private final static int REQUEST_PERMISSIONS = 13;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] permissionsResult) {

        Log.i("TDA", "onRequestPermissionsResult " + permissionsResult.length);

        // An empty result array, which Android delivers for an interrupted request, leaves the
        // mask unchanged.
        if(permissionsResult.length < 1)
            return;

        if (requestCode == REQUEST_PERMISSIONS) {

            // Denied permissions keep their bits set, so a nonzero mask afterwards means something
            // is still missing.
            for (int index = 0; index < permissionsResult.length; index++)
            {
                if (permissionsResult[index] == PackageManager.PERMISSION_GRANTED) {

                    Log.i("TDA", "Granted " + permissions[index]);

                    if(permissions[index].equals(Manifest.permission.RECORD_AUDIO))
                        wait_for_permissions -= 1;
                    else if(permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        wait_for_permissions -=2;
                    else if(permissions[index].equals(Manifest.permission.READ_PHONE_STATE))
                        wait_for_permissions -=4;
                    else if(permissions[index].equals(Manifest.permission.CALL_PHONE))
                        wait_for_permissions -=8;

                }
                else
                    Log.i("TDA", "Denied " + permissions[index]);
            }

            Log.i("TDA", "wait_for_permissions "  + wait_for_permissions);

        }

    }


     // Catch intents for all ways to transfer data to and from
     boolean catchIntent(Intent receivingIntent,boolean oncreate) {
      // Stores the incoming data in static TDA fields and returns whether a URI was found.
      String respondAction = receivingIntent.getAction();
      String respondType = receivingIntent.getType();

      // Cleared on each call, so an intent that matches no branch returns false; recieved_type is
      // not cleared and keeps its last value.
      TDA.recieved_uri =null;
      TDA.recieved_is_audio=false;

      // A null action also covers the picker result from onActivityResult; the type comes from the
      // ContentResolver and can be null.
      if(respondAction==null || Intent.ACTION_VIEW.equals(respondAction) ) {
       //Get the file requested
       Uri obtain=receivingIntent.getData();
       if(obtain!=null) {
        TDA.recieved_uri =obtain;
        TDA.recieved_type = getContentResolver().getType(obtain);
        Log.i("TDATDA requestFile responce", TDA.recieved_uri.toString());
       }
      }else if (Intent.ACTION_SEND.equals(respondAction) && respondType != null) {
       Uri obtain=receivingIntent.getParcelableExtra(Intent.EXTRA_STREAM);
       if(obtain!=null) {
        TDA.recieved_uri =obtain;
        TDA.recieved_type=respondType;
       }
       else {
        //Get contents if obtain is null
        if ("text/plain".equals(receivingIntent.getType()) ) {
         // The extra text is appended as it is, e.g. "hello" gives "data:text/plain,hello" with
         // type "text/txt".
         TDA.recieved_uri =Uri.parse("data:text/plain,"+receivingIntent.getStringExtra(Intent.EXTRA_TEXT));
         TDA.recieved_type="text/txt";
        }
       }
       if(TDA.recieved_uri!=null) {
        Log.i("TDATDA send responce", TDA.recieved_uri.toString());
        Log.i("TDATDA type:", TDA.recieved_type.toString());
        // Only types containing "wav", such as "audio/x-wav", mark the data as audio.
        if(TDA.recieved_type.contains("wav")) {
         TDA.recieved_is_audio=true;
        }
       }
      } else if (Intent.ACTION_SEND_MULTIPLE.equals(respondAction) && respondType != null) {
       //Multiple files are not handled
      } else {
       Log.i("TDATDA","Unknown Activity:");if(respondAction!=null) Log.i("TDATDA",respondAction);
      }

      // During onCreate the data is only stored; later calls forward it, and a null or empty
      // result from parseUriRecievedIntent forwards nothing.
      if(!oncreate && TDA.recieved_uri!=null && currentTDA!=null)
      {
       String totda=currentTDA.parseUriRecievedIntent();

       if(totda!=null && !totda.isEmpty()) {
        TDA.onReceiveIntentInfo(totda);
       }
      }
      return TDA.recieved_uri!=null;
     }

    // Async thread to copy loaded content into a file
    void CopyStream(String destpath,Uri uri) {

     // The dialog has to be created on the UI thread, so this posts a Runnable that shows it and
     // then starts the copy thread.
     runOnUiThread(new CopyStreamRun(destpath,uri));
    }


    class CopyStreamRun implements Runnable  {
     private Uri uri;
     private String destpath;

     public CopyStreamRun(String _destpath, Uri _uri) {
      destpath = _destpath;
      uri=_uri;
     }

     public void run() {
      // An indeterminate dialog owned by currentActivity, stored statically so the copy thread can
      // dismiss it.
      myProgressDialog = ProgressDialog.show(currentActivity, "Caching Content", "Please wait...", true);
      new CopyStreamThread(destpath,uri).start();
     }

    }
    class CopyStreamThread extends Thread {
     private Uri uri;
     private String destpath;

     public CopyStreamThread(String _destpath, Uri _uri) {
      destpath = _destpath;
      uri=_uri;
     }

     public void run() {
      try {
       File writepath=new File(destpath);
       // Runs before the output stream creates the file, so it only affects a file that already
       // exists.
       writepath.setWritable(true,false);

       // Both streams are closed when the copy ends, also when it fails.
       try (OutputStream output = new FileOutputStream(writepath);
            InputStream input=currentActivity.getContentResolver().openInputStream(uri)) {
        byte[] buffer = new byte[1024];
        int read;

        // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
        while ((read = input.read(buffer)) > 0) {
         output.write(buffer, 0, read);
        }
       }
       // Reached only after a complete copy; on an IOException the path is not reported and the
       // error is only logged.
       TDA.onReceiveIntentInfo(destpath);
      } catch (IOException e) {
       Log.e("TDATDA", "CopyStreamThread error", e);
      } finally {
       // The finally block closes the dialog after both success and failure.
       myProgressDialog.dismiss();
      }
     }

    }



    /**
     * type is a MIME filter for the picker; the result arrives in onActivityResult under
     * PICK_A_FILE and goes to catchIntent with oncreate=false.
     */
    public void requestFile(String type) {
     //Open a dialog for picking a file
     Log.i("TDATDA", String.format("requestCode %1$d ", PICK_A_FILE));

     Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
     intent.addCategory(Intent.CATEGORY_OPENABLE);
     intent.setType(type);

     intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

     // The chooser shows the title "Datei".
     startActivityForResult(Intent.createChooser(intent,"Datei"),PICK_A_FILE);
    }

    public void linkTDA(TDA forTDA) {
     //store a reference
     currentTDA=forTDA;
     // Applies the current night mode at once instead of waiting for onConfigurationChanged.
     currentTDA.setNightMode(getResources().getConfiguration());
    }

}
