/*
 * Loads the onsightcore native library when the class is initialised, then in onCreate stores the
 * application in the support Context for later lookups.
 */
package com.beldanix.onsight;

import android.app.Application;

/**
 * The start: loads the native core and hands the application context to the support classes.
 */
public class OnSightApplication extends Application
{
    static
    {
        System.loadLibrary("onsightcore");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        com.beldanix.onsight.supportclasses.Context.SetApplicationContext(this);
    }
}
