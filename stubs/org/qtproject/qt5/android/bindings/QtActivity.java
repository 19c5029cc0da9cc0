/*
 * Unlike Qt's QtActivity, which hands these calls to the loaded native app, each override here
 * only logs and then runs Activity's own handler.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Stand-in for Qt for Android's QtActivity, the host that loads the app's native side and passes
 * it keys and intents. It loads nothing: it logs what TDAActivity passes on to it.
 */
public class QtActivity extends Activity
{
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.i("QtActivity", "onKeyDown " + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Log.i("QtActivity", "onKeyUp " + keyCode);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.i("QtActivity", "onNewIntent " + intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i("QtActivity", "onActivityResult " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
