/*
 * Stores the application context statically once OnSightApplication.onCreate hands it in. The
 * service getters read that field, so they throw NullPointerException if called earlier. The class
 * shares the name android.content.Context, which is why that type is written out in full.
 */
package com.beldanix.onsight.supportclasses;

/**
 * Holds the application context, handed in by the start, and the system services taken from it.
 */
public class Context
{
    private static android.content.Context mApplicationContext = null;

    public static void SetApplicationContext(android.content.Context context)
    {
        mApplicationContext = context;
    }

    public static android.content.Context GetApplicationContext()
    {
        return mApplicationContext;
    }

    public static Object GetWifiP2pService()
    {
        return mApplicationContext.getSystemService(android.content.Context.WIFI_P2P_SERVICE);
    }

    public static Object GetConnectivityService()
    {
        return mApplicationContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    }

    public static Object GetWifiService()
    {
        return mApplicationContext.getSystemService(android.content.Context.WIFI_SERVICE);
    }
}
