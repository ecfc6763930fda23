/*
 * Probes network reachability, reads the system's default proxy, pushes a proxy setting into
 * WebView's proxy listener, and reports and controls which legacy network types the process uses.
 * The connectivity checks and the high-priority mobile switch branch on API level: below Android M
 * they call the legacy ConnectivityManager type and feature calls, and from M on they scan all
 * networks or request a cellular network. enableHighPriorityMobileInterface, the callback from
 * createNetworkCallback and disableHighPriorityMobileInterface share the static networkCallback
 * and the process binding. TestNetwork runs NetworkTester on its own thread so a slow connect
 * cannot hold the caller for more than about one second.
 */
package com.beldanix.onsight.supportclasses;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.ProxyInfo;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

public class Network {
    static final String TAG = "Network";
    static final boolean VERBOSE = false;
    /**
     * Holds the callback of the cellular request made by enableHighPriorityMobileInterface on API
     * M and later, or null when none is registered. It is typed Object and cast to
     * ConnectivityManager.NetworkCallback at each use.
     */
    static Object networkCallback = null;

    /**
     * Returns true only if a TCP connect to proxyServer:port finished within the wait. An empty
     * proxyServer makes NetworkTester probe its default host and port instead.
     */
    public static boolean TestNetwork(String proxyServer, int port) {
        try {
            NetworkTester networkTester = new NetworkTester(proxyServer, port);
            Thread t1 = new Thread(networkTester);
            t1.start();
            // Waits at most 1000 ms. If the connect is still running then, get() still reports
            // false and the call returns false, while the thread goes on in the background.
            t1.join(1000);
            return networkTester.get();
        }
        catch(Exception e)
        {
            Log.d(Network.TAG, String.format("TestNetwork Exception testing the address: %s", e.getMessage()));
            return false;
        }
    }

    /**
     * Host and port pair. The no-argument constructor leaves address "" and port 0, which
     * GetDefaultWebProxy returns to mean a direct connection.
     */
    public static class ProxyServer {
        private String address = "";
        private int port = 0;

        public ProxyServer() {
        }

        /**
         * Splits "host:port" on ':'. For example "proxy.local:8080" gives address "proxy.local"
         * and port 8080, and "proxy.local" alone keeps port 0. Text with more than one ':', such
         * as an IPv6 literal, keeps both defaults.
         */
        public ProxyServer(String address_port) {
            String[] s = address_port.split(":");
            if(s.length == 2)
            {
                this.address = s[0];
                try {
                    // A port that is not a number, such as "host:abc", logs the error and leaves
                    // port 0 while keeping the address.
                    this.port = Integer.parseInt(s[1]);
                }
                catch(java.lang.NumberFormatException e)
                {
                    CLogger.Error("ProxyServer: Incorrect format: " + e.getMessage());
                }
            }
            else if(s.length == 1)
            {
                CLogger.Error("ProxyServer: Incorrect format: Port not specified");
                this.address = s[0];
            }
            else
            {
                CLogger.Error("ProxyServer: Incorrect format");
            }
        }

        public ProxyServer(String address, int port) {
            this.address = address;
            this.port = port;
        }

        public String GetAddress() {
            return address;
        }

        public int GetPort() {
            return port;
        }
    }

    /**
     * Asks the default ProxySelector which proxy applies to url and converts only the first entry
     * it returns. Returns null if the selector gives no entry or anything throws, an empty
     * ProxyServer for DIRECT, and otherwise the proxy's host and port.
     */
    public static ProxyServer GetDefaultWebProxy(String url) {
        if(!url.startsWith("http")) {
            url = "https://" + url;
        }
        ProxyServer proxyServer = null;
        try {
            ProxySelector proxSelector = ProxySelector.getDefault();
            List<java.net.Proxy> proxList = proxSelector.select(new URI(url));
            Iterator<java.net.Proxy> proxIter = proxList.iterator();
            if(proxIter.hasNext()) {
                java.net.Proxy proxy = proxIter.next();
                if(proxy.type() == Proxy.Type.DIRECT) {
                    CLogger.Debug("GetDefaultWebProxy - DIRECT");
                    proxyServer = new ProxyServer();
                }
                else {
                    CLogger.Debug("GetDefaultWebProxy - proxy address: " + proxy.address().toString());
                    // The host name as configured and the port; the socket address's text would
                    // add a '/' part with the resolved IP.
                    InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
                    proxyServer = new ProxyServer(proxyAddress.getHostString(), proxyAddress.getPort());
                }
            }
        }
        catch (Exception e) {
            CLogger.Error("GetDefaultWebProxy exception: " + e.getMessage());
        }
        return proxyServer;
    }

    /**
     * Makes WebView take address:port as its proxy. It reaches the receivers registered by the
     * application through reflection, then calls onReceive of each one whose class name contains
     * "ProxyChangeListener" with a PROXY_CHANGE intent. Any failure, such as a missing field, is
     * logged and leaves the proxy as it was.
     */
    public static void setWebViewProxy(String address, int port) {
        try {
            android.content.Context appContext = Context.GetApplicationContext();
            String applicationClassName = "android.app.Application";
            Class applicationClass = Class.forName(applicationClassName);
            // The private field mLoadedApk of android.app.Application is read from the application
            // context, and setAccessible lets the private field be read.
            Field mLoadedApkField = applicationClass.getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mloadedApk = mLoadedApkField.get(appContext);
            String loadedApkClassName = "android.app.LoadedApk";
            Class loadedApkClass = Class.forName(loadedApkClassName);
            Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            // mReceivers maps each registering context to a map whose keys are the receivers
            // themselves. That is why the loops below walk the values of the outer map and the
            // keys of each inner map.
            ArrayMap receivers = (ArrayMap) mReceiversField.get(mloadedApk);
            for (Object receiverMap : receivers.values())
            {
                for (Object rec : ((ArrayMap)receiverMap).keySet())
                {
                    Class clazz = rec.getClass();
                    if (clazz.getName().contains("ProxyChangeListener"))
                    {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", android.content.Context.class, Intent.class);
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                        // ProxyInfo.buildDirectProxy wraps the host and port into the extra that a
                        // proxy-change broadcast carries.
                        ProxyInfo pi = ProxyInfo.buildDirectProxy(address, port);
                        intent.putExtra("android.intent.extra.PROXY_INFO", pi);
                        onReceiveMethod.invoke(rec, appContext, intent);

                    }
                }
            }
            return;
        } catch (Exception e) {
            Log.e(TAG, "Exception setting proxy on WebView : " + e.getMessage());
        }
    }

    /**
     * Used from API M on in place of the legacy getNetworkInfo(int). It returns the info of the
     * first network whose legacy type equals networkType, or null if there is no manager or no
     * match.
     */
    private static NetworkInfo getNetworkInfo(int networkType) {
        ConnectivityManager cm = (ConnectivityManager)Context.GetConnectivityService();
        if(cm != null) {
            NetworkInfo netInfo;
            android.net.Network networks[] = cm.getAllNetworks();
            for (android.net.Network network : networks) {
                netInfo = cm.getNetworkInfo(network);
                if(netInfo != null) {
                    if(netInfo.getType() == networkType)
                        return netInfo;
                }
            }
        }
        return null;
    }

    public static boolean isWifiConnected() {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager)Context.GetConnectivityService();
        if(cm != null) {
            NetworkInfo netInfo;
            // Below M the legacy lookup by type is used. From M on, each network is scanned
            // through getNetworkInfo(networkType).
            if(Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
            else
                netInfo = getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(netInfo != null) {
                result = netInfo.isConnected();
            }
        }
        return result;
    }

    public static boolean isEthernetConnected() {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager)Context.GetConnectivityService();
        if(cm != null) {
            NetworkInfo netInfo;
            if(Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            }
            else
                netInfo = getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

            // Ethernet counts as connected only when an info object exists and reports connected.
            // A missing interface gives false.
            if((netInfo != null) && (netInfo.isConnected())) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isMobileConnected() {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager)Context.GetConnectivityService();
        if(cm != null) {

            NetworkInfo netInfo;
            if(Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }
            else
                netInfo = getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(netInfo != null) {
                result = netInfo.isConnected();
            }
        }
        return result;
    }

    /**
     * Only checked below API M. On M and later this always returns false, since the HIPRI type is
     * not looked up there.
     */
    public static boolean isMobileHipriConnected() {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager)Context.GetConnectivityService();
        if(cm != null) {
            if(Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
                NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
                if (netInfo != null) {
                    result = netInfo.isConnected();
                }
            }
        }
        return result;
    }

    // Packs the first four address bytes with the first byte in the lowest bits
    public static int addressToInteger(String addr)
    {
        int retInt = -1;
        try {
            // getByName parses a literal address and may also resolve a host name. It throws
            // UnknownHostException when neither works, which gives -1.
            byte[] inetBytes = InetAddress.getByName(addr).getAddress();
            retInt = (inetBytes[3] & 0xff) << 24;
            retInt |= (inetBytes[2] & 0xff) << 16;
            retInt |= (inetBytes[1] & 0xff) << 8;
            retInt |= inetBytes[0] & 0xff;
        } catch(UnknownHostException e) {
            retInt = -1;
        }
        return retInt;
    }

    /**
     * Below API M, asks the system to send traffic for the given address over the high-priority
     * mobile type. It returns true only when requestRouteToHost succeeds. From M on it refuses and
     * returns false, and it also returns false on missing permission, missing manager or an
     * address that does not convert.
     */
    public static boolean createMobileRouteForAddress(String address) {
        if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            CLogger.Warn(String.format("Network.createMobileRouteForAddress: not allowed to create a route to a specific host on API %d or higher", Build.VERSION_CODES.M));
            return false;
        }
        // This may require android.permission.CHANGE_NETWORK_STATE
        android.content.Context appContext = Context.GetApplicationContext();
        if (appContext.checkCallingOrSelfPermission("android.permission.CHANGE_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
            CLogger.Info("createMobileRouteForAddress+: address=" + address);
            ConnectivityManager cm = (ConnectivityManager) Context.GetConnectivityService();
            if(cm != null) {
                int inetAddress = Network.addressToInteger(address);
                if(inetAddress != -1) {
                    boolean returnValue = cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, inetAddress);
                    if(returnValue) {
                        return true;
                    } else {
                        CLogger.Error("createMobileRouteForAddress: requestRouteToHost failed");
                    }
                } else {
                    CLogger.Error("createMobileRouteForAddress: invalid address");
                }
            } else {
                CLogger.Error("createMobileRouteForAddress: cannot connect to ConnectivityManager");
            }
        } else {
            CLogger.Error("createMobileRouteForAddress: aborted due to insufficient permissions");
        }
        return false;
    }

    /**
     * Returns true when the switch was started. Below M that means startUsingNetworkFeature
     * returned 0 or more. From M on a cellular request is only filed here, and the binding happens
     * later in the callback's onAvailable, so true does not mean the process already uses mobile
     * data.
     */
    public static boolean enableHighPriorityMobileInterface() {
        ConnectivityManager cm = (ConnectivityManager) Context.GetConnectivityService();
        if (cm == null) {
            CLogger.Error("Network.enableHighPriorityMobileInterface: cannot connect to ConnectivityManager");
            return false;
        }
        // This may require android.permission.CHANGE_NETWORK_STATE
        android.content.Context appContext = Context.GetApplicationContext();
        if (appContext.checkCallingOrSelfPermission("android.permission.CHANGE_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
            if(Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
                int returnValue = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                if (returnValue < 0) {
                    CLogger.Error(String.format("enableHighPriorityMobileInterface: startUsingNetworkFeature failed with error %d", returnValue));
                    return false;
                }
            } else {
                android.net.Network currentBoundNetwork = cm.getBoundNetworkForProcess();
                NetworkInfo currentlyBoundNetworkInfo = null;
                if(currentBoundNetwork != null) {
                    currentlyBoundNetworkInfo = cm.getNetworkInfo(currentBoundNetwork);
                }
                // No new request is made if the process is already bound to a network of type
                // MOBILE.
                if((currentBoundNetwork == null) || (currentlyBoundNetworkInfo == null) || (currentlyBoundNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                    // Kept in the static field so disableHighPriorityMobileInterface can
                    // unregister it later. A request still waiting for its network is replaced.
                    if(networkCallback != null)
                        cm.unregisterNetworkCallback((ConnectivityManager.NetworkCallback)networkCallback);
                    networkCallback = createNetworkCallback();
                    cm.requestNetwork(builder.build(), (ConnectivityManager.NetworkCallback)networkCallback);
                }
            }
            return true;
        } else {
            CLogger.Error("enableHighPriorityMobileInterface: aborted due to insufficient permissions");
            return false;
        }
    }

    /**
     * onAvailable binds the whole process to the new network only if its legacy type is MOBILE or
     * MOBILE_HIPRI. onLost undoes the switch through disableHighPriorityMobileInterface, but only
     * when the lost network is the one the process is bound to. The other overrides only forward
     * to the base class.
     */
    private static ConnectivityManager.NetworkCallback createNetworkCallback() {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(android.net.Network network) {
                super.onAvailable(network);
                ConnectivityManager cm = (ConnectivityManager) Context.GetConnectivityService();
                if(cm != null) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(network);
                    if ((networkInfo != null) && ((networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) || (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI))) {
                        // After this binding, sockets opened by the process go through this
                        // network until bindProcessToNetwork(null) is called in
                        // disableHighPriorityMobileInterface.
                        if(!cm.bindProcessToNetwork(network))
                            CLogger.Error(String.format("NetworkCallback.onAvailable: failed to bind this process to network %s", network));
                    }
                }
                else
                    CLogger.Error("NetworkCallback.onAvailable: cannot connect to ConnectivityManager");
            }

            @Override
            public void onLosing(android.net.Network network, int maxMsToLive)
            {
                super.onLosing(network, maxMsToLive);
            }

            @Override
            public void onLost(android.net.Network network) {
                ConnectivityManager cm = (ConnectivityManager) Context.GetConnectivityService();
                if(cm != null) {
                    android.net.Network currentBoundNetwork = cm.getBoundNetworkForProcess();
                    NetworkInfo networkInfo = cm.getNetworkInfo(network);
                    // The equality check leaves the binding untouched when some other network is
                    // lost.
                    if((currentBoundNetwork != null) && (currentBoundNetwork.equals(network))) {
                        CLogger.Debug("NetworkCallback.onLost: lost bound network, disable high priority interface");
                        disableHighPriorityMobileInterface();
                    }
                }
                else
                    CLogger.Error("NetworkCallback.onLost: failed to retrieve connectivity manager service");
                super.onLost(network);
            }

            @Override
            public void onCapabilitiesChanged(android.net.Network network,
                                                     NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
            }

            @Override
            public void onLinkPropertiesChanged(android.net.Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
            }
        };
    }

    /**
     * Undoes enableHighPriorityMobileInterface. Below M it stops the HIPRI feature, and a negative
     * result is only logged, so true is still returned. From M on it unregisters the stored
     * callback, clears it and unbinds the process. It returns false only when the manager or the
     * permission is missing.
     */
    public static boolean disableHighPriorityMobileInterface() {
        ConnectivityManager cm = (ConnectivityManager) Context.GetConnectivityService();
        if (cm == null) {
            CLogger.Error("disableHighPriorityMobileInterface: cannot connect to ConnectivityManager");
            return false;
        }
        // This may require android.permission.CHANGE_NETWORK_STATE
        android.content.Context appContext = Context.GetApplicationContext();
        if (appContext.checkCallingOrSelfPermission("android.permission.CHANGE_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
                int returnValue = cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                if (returnValue < 0) CLogger.Error(String.format("disableHighPriorityMobileInterface: stopUsingNetworkFeature failed with error %d", returnValue));
            } else {
                try {
                    if (networkCallback != null) {
                        cm.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) networkCallback);
                        networkCallback = null;
                    }
                } catch(IllegalArgumentException e) {
                    CLogger.Error("Network.disableHighPriorityMobileInterface: unregister callback exception " + e.getMessage());
                } finally {
                    // Runs in finally so the process is unbound even when unregistering the
                    // callback throws IllegalArgumentException.
                    if(!cm.bindProcessToNetwork(null))
                        CLogger.Error("Network.disableHighPriorityMobileInterface: unbinding process from network failed");
                }
            }
            return true;
        } else {
            CLogger.Error("disableHighPriorityMobileInterface: aborted due to insufficient permissions");
            return false;
        }
    }

    public static String GetHostnameFromUrl(String url) {
        try {
            URL urlBuilder = new URL(url);
            return urlBuilder.getHost();
        } catch (Exception e) {
            return "";
        }
    }

    // Class that implements the runnable interface to be able to test the connection
    public static class NetworkTester implements Runnable {
        /**
         * Host name or literal to probe. An empty string selects the default probe target set in
         * run().
         */
        private String address;
        private int port;
        /**
         * Set once run() completes a connect and close, so it stays false for a failed connect or
         * one still running.
         */
        private boolean connected = false;

        public NetworkTester(String address, int port) {
            this.address = address;
            this.port = port;
        }

        public void run() {
            try {
                Socket s = new Socket();
                InetSocketAddress socketAddress;
                // An empty address ignores the port and probes the host and port named by the
                // onsight.network.probe.host and .port system properties (8.8.8.8:53 unless set).
                if(address.isEmpty())
                    socketAddress = new InetSocketAddress(System.getProperty("onsight.network.probe.host", "8.8.8.8"),
                            Integer.getInteger("onsight.network.probe.port", 53));
                else
                    socketAddress = new InetSocketAddress(address, port);
                Log.d(Network.TAG, String.format("NetworkTester: connecting the socket address %s", socketAddress.toString()));
                // The connect timeout of 1000 ms equals the join timeout in TestNetwork. Name
                // resolution in the InetSocketAddress constructor above is not counted in this
                // timeout.
                s.connect(socketAddress, 1000);
                s.close();
                this.connected = true;
            } catch (IOException e) {
                // A refused, unreachable or timed-out connect all land here and leave connected
                // false.
                Log.d(Network.TAG, String.format("NetworkTester IOException connecting the socket address: %s", e.getMessage()));
            }
        }

        public boolean get() {
            return this.connected;
        }
    }
}
