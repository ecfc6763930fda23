/*
 * Records the name of each of four Wi-Fi Direct calls in a shared static list, then answers its
 * listener later on the main looper. The answer is success, or a failure carrying the reason held
 * in the static failure field. All four calls go through answer, so a test sets failure before a
 * call and reads calls afterwards. Both fields are static and outlive a test unless the test
 * resets them.
 */
package com.beldanix.onsight.cube;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Completes Robolectric's Wi-Fi Direct service with the calls it lacks: each is kept, and answered
 * on the channel's (main) looper with success, or with the failure the test asks for.
 * Registered for all tests in robolectric.properties.
 */
@Implements(WifiP2pManager.class)
public class WifiDirectShadow extends ShadowWifiP2pManager
{
    /**
     * Call names in the order they were made; the synchronized wrapper serializes adds that come
     * from different threads.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** The reason the next answers give, or -1 for success. */
    public static volatile int failure = -1;

    private static void answer(String call, WifiP2pManager.ActionListener listener)
    {
        calls.add(call);
        // The reason is read at call time, so changing failure later does not alter an answer that
        // has already been posted.
        final int reason = failure;
        // Posting means the listener runs only when the main looper drains its queue, not inside
        // the call itself.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reason < 0)
                listener.onSuccess();
            else
                listener.onFailure(reason);
        });
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener)
    {
        answer("discoverPeers", listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener)
    {
        answer("stopPeerDiscovery", listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener)
    {
        answer("cancelConnect", listener);
    }

    @Override
    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener)
    {
        answer("removeGroup", listener);
    }
}
