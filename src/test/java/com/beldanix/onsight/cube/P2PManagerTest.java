/*
 * setUp clears WifiDirectShadow's call log and failure code, builds a P2PManager, and broadcasts a
 * disconnect so every test starts from a known group state. tearDown stops discovery.
 * connectionChanged sends a WIFI_P2P_CONNECTION_CHANGED_ACTION broadcast and idles the main looper
 * so the receiver runs before the test asserts. Tests check both the WifiP2pManager calls that
 * WifiDirectShadow.calls records and the status codes the core receives.
 */
package com.beldanix.onsight.cube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.beldanix.onsight.supportclasses.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

/**
 * Wi-Fi Direct as the core drives it; Robolectric, completed by WifiDirectShadow, is the Wi-Fi
 * service. Reports to the core are read from its stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PManagerTest
{
    private P2PManager p2p;

    @Before
    public void setUp()
    {
        WifiDirectShadow.calls.clear();
        // -1 is the value under which calls succeed in these tests; setting a reason code such as
        // BUSY makes them fail.
        WifiDirectShadow.failure = -1;
        p2p = new P2PManager(0x55);
        assertTrue(p2p.Initialize());
        // This disconnect is the first status=3 that every test's log begins with.
        connectionChanged(false);
    }

    @After
    public void tearDown()
    {
        p2p.stopDiscovery();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Wi-Fi service reports a group formed over the loopback interface, or its loss. */
    static void connectionChanged(boolean connected)
    {
        // The arguments are the detailed state, type P2P, subtype 0, isAvailable true and the
        // coarse state.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        WifiP2pInfo info = new WifiP2pInfo();
        // Loopback on interface lo is why the group's IP address reads as 127.0.0.1.
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        WifiP2pGroup group = new WifiP2pGroup();
        shadowOf(group).setInterface("lo");
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group);
        Context.GetApplicationContext().sendBroadcast(intent);
        idle();
    }

    @Test
    public void connectionChangesReachTheCore()
    {
        connectionChanged(true);
        assertEquals("lo", P2PManager.mP2pInterface);
        assertEquals(InetAddress.getLoopbackAddress(), P2PManager.mP2pGoInetAddr);
        connectionChanged(false);
        // Status 3 comes from setUp's disconnect, 2 from the connect and 3 again from the loss.
        assertEquals(Arrays.asList("nativeOnP2pStatusChanged object=0x55 status=3",
                "nativeOnP2pStatusChanged object=0x55 status=2",
                "nativeOnP2pStatusChanged object=0x55 status=3"), BleManagerTest.core("nativeOnP2pStatusChanged"));
    }

    @Test
    public void discoveryCancelsTheConnectAfterThreeFailuresAndTimesOut() throws Exception
    {
        WifiDirectShadow.failure = WifiP2pManager.BUSY;
        for (int i = 0; i < 3; i++)
        {
            // cancelConnect is not called until the third failure.
            assertEquals(0, Collections.frequency(WifiDirectShadow.calls, "cancelConnect"));
            p2p.startDiscovery();
            p2p.stopDiscovery();
            idle();
        }
        assertEquals(3, Collections.frequency(WifiDirectShadow.calls, "discoverPeers"));
        assertEquals(3, Collections.frequency(WifiDirectShadow.calls, "stopPeerDiscovery"));
        assertEquals(1, Collections.frequency(WifiDirectShadow.calls, "cancelConnect"));

        WifiDirectShadow.failure = -1;
        p2p.startDiscovery();
        idle();
        // A real sleep, not looper idling; within 15.5 s of wall time the core gets status 0.
        Thread.sleep(15500);
        assertEquals(Arrays.asList("nativeOnP2pStatusChanged object=0x55 status=3",
                "nativeOnP2pStatusChanged object=0x55 status=0"), BleManagerTest.core("nativeOnP2pStatusChanged"));
    }

    @Test
    public void removeGroupOnlyWithAGroupAndAlwaysCancelsTheConnect()
    {
        // Without a group only cancelConnect is issued; once a group exists, removeGroup is issued
        // before it.
        p2p.removeGroup();
        assertEquals(Arrays.asList("cancelConnect"), WifiDirectShadow.calls);
        connectionChanged(true);
        p2p.removeGroup();
        assertEquals(Arrays.asList("cancelConnect", "removeGroup", "cancelConnect"), WifiDirectShadow.calls);
    }

    @Test
    public void addressesFollowTheGroupsInterface()
    {
        // Empty until a group is reported.
        assertEquals("", P2PManager.getP2pIpAddress());
        connectionChanged(true);
        assertEquals("127.0.0.1", P2PManager.getP2pIpAddress());
        // The device address stays empty even with a group.
        assertEquals("", P2PManager.getP2pDeviceAddress());
    }

    @Test
    public void wifiFrequencyIsTheConnections()
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        info.setFrequency(5200);
        // The frequency comes from WifiManager's connection info, e.g. 5200.
        shadowOf((WifiManager) Context.GetWifiService()).setConnectionInfo(info);
        assertEquals(5200, p2p.getWifiFrequency());
    }

    @Test
    public void bindingIsRememberedAcrossAnUnbind()
    {
        ConnectivityManager cm = (ConnectivityManager) Context.GetConnectivityService();
        Network network = ShadowNetwork.newInstance(42);
        cm.bindProcessToNetwork(network);
        // 0 unbinds the process; 1 binds it again to the remembered network, here the one with id
        // 42.
        p2p.bindNetworkToProcess(0);
        assertNull(cm.getBoundNetworkForProcess());
        p2p.bindNetworkToProcess(1);
        assertSame(network, cm.getBoundNetworkForProcess());
    }
}
