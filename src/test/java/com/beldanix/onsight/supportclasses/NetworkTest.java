/*
 * Exercises the static Network helpers, with Robolectric's connectivity shadows standing in for
 * the network stack and a loopback server socket standing in for reachable hosts. The tests cover
 * reachability probes, proxy lookup and parsing, the proxy broadcast to a WebView listener, the
 * connected state per network type, and binding the process to a high-priority mobile network
 * through its registered callback. The tests share system properties, which tearDown clears, and
 * the ConnectivityManager, which the network helper fills with shadow networks of a chosen id,
 * type and state.
 */
package com.beldanix.onsight.supportclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.ProxyInfo;
import android.util.ArrayMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Map;

/**
 * The Network statics as the core calls them; Robolectric's connectivity shadows are the network
 * stack, and sockets stay on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
    @After
    public void tearDown()
    {
        // Clears every property a test may set, so a probe target or proxy does not leak into the
        // next test.
        for (String property : new String[] { "onsight.network.probe.host", "onsight.network.probe.port",
                "https.proxyHost", "https.proxyPort" })
            System.clearProperty(property);
    }

    private static ConnectivityManager connectivity()
    {
        // Context is this package's own class, not android.content.Context, which the file always
        // names in full.
        return (ConnectivityManager) Context.GetConnectivityService();
    }

    private static android.net.Network network(int id, int type, boolean connected)
    {
        android.net.Network network = ShadowNetwork.newInstance(id);
        // The connected flag sets both the detailed state and the state; the subtype is 0 and the
        // network is always marked available.
        shadowOf(connectivity()).addNetwork(network, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        return network;
    }

    @Test
    public void testNetworkConnectsToTheAddressOrTheProbeSetting() throws Exception
    {
        int port;
        // Port 0 lets the system choose a free port, and the socket listens only on loopback.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
        {
            port = server.getLocalPort();
            assertTrue(Network.TestNetwork("127.0.0.1", port));
            System.setProperty("onsight.network.probe.host", "127.0.0.1");
            System.setProperty("onsight.network.probe.port", Integer.toString(port));
            // An empty host with port 0 makes TestNetwork fall back to the probe host and port
            // properties.
            assertTrue(Network.TestNetwork("", 0));
        }
        // Once the try block has closed the server, the same port refuses connections, so both the
        // direct probe and the property probe fail.
        assertFalse(Network.TestNetwork("127.0.0.1", port));
        assertFalse(Network.TestNetwork("", 0));
    }

    @Test
    public void defaultWebProxyFollowsTheSelector()
    {
        // With no proxy properties set, the selector answers direct, which is reported as an empty
        // address and port 0.
        Network.ProxyServer direct = Network.GetDefaultWebProxy("https://cube.test/");
        assertEquals("", direct.GetAddress());
        assertEquals(0, direct.GetPort());

        System.setProperty("https.proxyHost", "proxy.test");
        System.setProperty("https.proxyPort", "3128");
        // A URL without a scheme is expected to get the https proxy; an http URL gets port 0,
        // since only the https properties are set.
        Network.ProxyServer proxy = Network.GetDefaultWebProxy("cube.test/");
        assertEquals("proxy.test", proxy.GetAddress());
        assertEquals(3128, proxy.GetPort());
        assertEquals(0, Network.GetDefaultWebProxy("http://cube.test/").GetPort());
    }

    @Test
    public void proxyServerParsesHostAndPort()
    {
        Network.ProxyServer proxy = new Network.ProxyServer("proxy:8080");
        assertEquals("proxy", proxy.GetAddress());
        assertEquals(8080, proxy.GetPort());
        proxy = new Network.ProxyServer("proxy");
        assertEquals("proxy", proxy.GetAddress());
        assertEquals(0, proxy.GetPort());
        proxy = new Network.ProxyServer("proxy:abc");
        assertEquals("proxy", proxy.GetAddress());
        assertEquals(0, proxy.GetPort());
        // More than one colon makes the string unparseable, giving an empty address and port 0; a
        // port that is not a number keeps the host and gives port 0.
        proxy = new Network.ProxyServer("a:b:c");
        assertEquals("", proxy.GetAddress());
        assertEquals(0, proxy.GetPort());
    }

    /** Stands in for the WebView's proxy listener. */
    static class ProxyChangeListener extends BroadcastReceiver
    {
        /**
         * Holds the last delivered intent; it stays null until a broadcast arrives.
         */
        Intent received;

        @Override
        public void onReceive(android.content.Context context, Intent intent)
        {
            received = intent;
        }
    }

    @Test
    public void webViewProxyReachesTheProxyChangeListener()
    {
        // The WebView registers its listener in the application's LoadedApk.
        Application app = RuntimeEnvironment.getApplication();
        // Puts the listener into LoadedApk's private receiver map under the application as its
        // context, which is where the code under test looks for it.
        Object loadedApk = ReflectionHelpers.getField(app, "mLoadedApk");
        ArrayMap<android.content.Context, ArrayMap<BroadcastReceiver, Object>> receivers =
                ReflectionHelpers.getField(loadedApk, "mReceivers");
        ProxyChangeListener listener = new ProxyChangeListener();
        ArrayMap<BroadcastReceiver, Object> registered = new ArrayMap<BroadcastReceiver, Object>();
        registered.put(listener, null);
        receivers.put(app, registered);

        // The assertions read received straight after this call, so delivery must happen
        // synchronously.
        Network.setWebViewProxy("127.0.0.1", 8888);
        assertEquals("android.intent.action.PROXY_CHANGE", listener.received.getAction());
        ProxyInfo proxy = listener.received.getParcelableExtra("android.intent.extra.PROXY_INFO");
        assertEquals("127.0.0.1", proxy.getHost());
        assertEquals(8888, proxy.getPort());
    }

    @Test
    public void connectedStateFollowsTheNetworks()
    {
        // Removes the shadow's default networks, so only the networks added below count.
        shadowOf(connectivity()).clearAllNetworks();
        network(1, ConnectivityManager.TYPE_WIFI, true);
        network(2, ConnectivityManager.TYPE_ETHERNET, false);
        network(3, ConnectivityManager.TYPE_MOBILE_HIPRI, true);
        // A connected high-priority mobile network does not make either mobile check true, and a
        // disconnected ethernet network reads as not connected.
        assertTrue(Network.isWifiConnected());
        assertFalse(Network.isEthernetConnected());
        assertFalse(Network.isMobileConnected());
        assertFalse(Network.isMobileHipriConnected());

        // A second, connected ethernet network leaves the ethernet answer false, while the first
        // plain mobile network makes isMobileConnected true.
        network(4, ConnectivityManager.TYPE_ETHERNET, true);
        network(5, ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(Network.isMobileConnected());
        assertFalse(Network.isEthernetConnected());
    }

    @Test
    public void highPriorityMobileBindsTheProcessWhileTheNetworkLasts()
    {
        // Without CHANGE_NETWORK_STATE, all three calls report false.
        assertFalse(Network.enableHighPriorityMobileInterface());
        assertFalse(Network.disableHighPriorityMobileInterface());
        assertFalse(Network.createMobileRouteForAddress("127.0.0.1"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CHANGE_NETWORK_STATE");
        // The route call stays false even with the permission, while enabling succeeds and
        // registers exactly one callback.
        assertFalse(Network.createMobileRouteForAddress("127.0.0.1"));
        assertTrue(Network.enableHighPriorityMobileInterface());
        // Reads the shadow's static callback map by reflection, to reach the callback and the
        // request it was registered with.
        Map<ConnectivityManager.NetworkCallback, Object> callbacks =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        assertEquals(1, callbacks.size());
        ConnectivityManager.NetworkCallback callback = callbacks.keySet().iterator().next();
        // The request must ask for internet capability over cellular transport.
        NetworkRequest request = ReflectionHelpers.getField(callbacks.get(callback), "request");
        assertTrue(request.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        assertTrue(request.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));

        android.net.Network wifi = network(11, ConnectivityManager.TYPE_WIFI, true);
        // An available Wi-Fi network does not bind the process.
        callback.onAvailable(wifi);
        assertNull(connectivity().getBoundNetworkForProcess());
        // a network gone before its info is looked up
        callback.onAvailable(ShadowNetwork.newInstance(13));
        assertNull(connectivity().getBoundNetworkForProcess());
        android.net.Network mobile = network(12, ConnectivityManager.TYPE_MOBILE, true);
        callback.onAvailable(mobile);
        assertSame(mobile, connectivity().getBoundNetworkForProcess());

        // Losing a network other than the bound one keeps the binding; losing the bound one clears
        // it and unregisters the callback.
        callback.onLost(wifi);
        assertSame(mobile, connectivity().getBoundNetworkForProcess());
        callback.onLost(mobile);
        assertNull(connectivity().getBoundNetworkForProcess());
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void hostnamesAndAddresses()
    {
        assertEquals("cube.test", Network.GetHostnameFromUrl("https://cube.test:8443/path"));
        // Without a scheme, no hostname is found and the result is empty.
        assertEquals("", Network.GetHostnameFromUrl("cube.test/path"));
        assertEquals(0x04030201, Network.addressToInteger("1.2.3.4"));
        assertEquals(-1, Network.addressToInteger("[1.2.3.4"));
    }
}
