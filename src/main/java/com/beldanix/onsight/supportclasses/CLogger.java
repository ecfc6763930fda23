/*
 * Static wrappers over android.util.Log; the two-argument Error and Debug let callers pick their
 * own tag instead of OnSight.
 */
package com.beldanix.onsight.supportclasses;

import android.util.Log;

/**
 * Logging onto android.util.Log; the one-argument forms log under one fixed tag.
 */
public class CLogger
{
    /**
     * Package-private, so only classes in supportclasses can read the default tag.
     */
    static final String TAG = "OnSight";

    public static void Error(String msg)
    {
        Log.e(TAG, msg);
    }

    public static void Error(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static void Warn(String msg)
    {
        Log.w(TAG, msg);
    }

    public static void Info(String msg)
    {
        Log.i(TAG, msg);
    }

    public static void Debug(String msg)
    {
        Log.d(TAG, msg);
    }

    public static void Debug(String tag, String msg)
    {
        Log.d(tag, msg);
    }
}
