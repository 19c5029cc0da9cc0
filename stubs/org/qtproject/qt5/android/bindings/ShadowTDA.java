package org.qtproject.qt5.android.bindings;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the app's native (Qt, C++) side of TDA, which is not in this repository: a
 * Robolectric shadow of TDA's native methods that logs what each receives, under its own name.
 */
@Implements(TDA.class)
public class ShadowTDA
{
    @Implementation
    protected static void onReceiveIntentInfo(String info)
    {
        Log.i("onReceiveIntentInfo", info);
    }

    @Implementation
    protected static void onNightMode(boolean night)
    {
        Log.i("onNightMode", String.valueOf(night));
    }
}
