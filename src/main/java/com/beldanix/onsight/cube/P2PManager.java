/*
 * Wraps Android Wi-Fi Direct for a native peer identified by a handle. Initialize obtains the P2P,
 * connectivity and Wi-Fi services, opens a P2P channel on the main looper and registers a shared
 * broadcast receiver; the discovery and group methods then use that channel, so Initialize must
 * succeed first. The receiver keeps group-owner address, interface name, group and discovery flags
 * and this device in static fields, which the static address getters read without needing an
 * instance. Connection changes and the discovery timeout are pushed to native code through
 * nativeOnP2pStatusChanged with the stored handle.
 */
package com.beldanix.onsight.cube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Device;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class P2PManager
{
    static final boolean DBG = false;
    static final boolean VDBG = false;
    /**
     * Status codes sent to nativeOnP2pStatusChanged: the discovery timer sends 0, the receiver
     * sends 2 when the P2P network connects and 3 when it does not.
     */
    private final static int P2PDiscoveryTimedOut= 0x00;
    private final static int P2PNetworkConnected = 0x02;
    private final static int P2PNetworkDisconnected = 0x03;
    private final static int P2PConnectionCancelled = 0x04;
    /**
     * Static, so each new instance overwrites it, and the static receiver and every timer report
     * to the handle of the most recently constructed manager.
     */
    private static long mNativeObject = 0;
    private WifiP2pManager mManager = null;
    private WifiManager mWifiManager = null;
    private ConnectivityManager mConnectivityManager = null;
    /**
     * Holds the network that bindNetworkToProcess unbound, so a later call with id 1 can bind it
     * again; it stays set after rebinding.
     */
    private Network mBoundNetwork = null;
    private WifiP2pManager.Channel mChannel = null;
    private Timer mDiscoveryTimer = null;
    /**
     * Written only by the receiver; getP2pIpAddress returns an empty string unless this is true.
     */
    private static boolean groupEstablished = false;
    private static boolean discoveryRunning = false;
    static String mP2pInterface = "";
    static InetAddress mP2pGoInetAddr;
    /**
     * Consecutive discoverPeers failures; reset to 0 on any success.
     */
    private int mDiscoveryPeerFailures = 0;
    private static WifiP2pDevice mThisDevice = null;
    private final int DISCOVERY_TIMEOUT = 15000;
    private final int P2PDiscoveryStarted = 1;

    P2PManager(long nativeObject)
    {
        mNativeObject = nativeObject;
    }

    /**
     * A single static receiver shared by all instances; Initialize registers it on the application
     * context, so its callbacks arrive on the main thread and update the static state below.
     */
    private static final BroadcastReceiver mP2pReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            V_DBG("p2pReceiver : " + action);

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
            {
                V_DBG("Wi-Fi Direct state changed");
            }
            else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
            {
                V_DBG("peers changed");
            }
            else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
            {
                V_DBG("Connection state changed");

                // Get Network Information and respond to changes.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                WifiP2pGroup wifiP2pGroupInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                // On connect, the owner address and interface name are stored before the flag and
                // the native callback, so a getP2pIpAddress call made from that callback already
                // sees the interface to search. On disconnect only the flag is cleared; the old
                // interface name stays but is ignored while the flag is false.
                if (networkInfo.isConnected()) //Status change connected
                {
                    mP2pGoInetAddr = wifiP2pInfo.groupOwnerAddress;
                    mP2pInterface = wifiP2pGroupInfo.getInterface();
                    groupEstablished = true;
                    nativeOnP2pStatusChanged(mNativeObject, P2PNetworkConnected);
                }
                else
                {
                    groupEstablished = false;
                    nativeOnP2pStatusChanged(mNativeObject, P2PNetworkDisconnected);
                }
            }
            else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action))
            {
                V_DBG("This device changed");
                // Only read by getP2pDeviceAddress on releases below Q.
                mThisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            }
            else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action))
            {
                // A missing extra defaults to stopped, so any state other than STARTED clears the
                // flag.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED)
                {
                    discoveryRunning = true;
                }
                else
                {
                    discoveryRunning = false;
                }
                V_DBG("P2P discover Started: " + discoveryRunning);
            }
        }
    };

    /**
     * Returns true only when all three managers and the channel are obtained. A false return for a
     * missing WifiManager happens after the receiver is already registered.
     */
    public boolean Initialize()
    {
        // get instance of Wifi P2P
        mManager = (WifiP2pManager)com.beldanix.onsight.supportclasses.Context.GetWifiP2pService();
        if(mManager == null)
        {
            CLogger.Debug("P2PManager: failed to get instance of WifiP2pManager class");
            return false;
        }

        // The null listener means no channel-lost notification; passing the main looper makes
        // every ActionListener below run on the main thread.
        mChannel = mManager.initialize(com.beldanix.onsight.supportclasses.Context.GetApplicationContext(), Looper.getMainLooper(), null);
        if (mChannel == null)
        {
            CLogger.Debug("Failed to get mChannel ... :(");
            return false;
        }

        mConnectivityManager = (ConnectivityManager) com.beldanix.onsight.supportclasses.Context.GetConnectivityService();

        // setup the Wifi P2P receiver and filters
        IntentFilter p2pIntentFilter = new IntentFilter();
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        com.beldanix.onsight.supportclasses.Context.GetApplicationContext().registerReceiver(mP2pReceiver, p2pIntentFilter);

        mWifiManager = (WifiManager)com.beldanix.onsight.supportclasses.Context.GetWifiService();
        if(mWifiManager == null)
        {
            CLogger.Debug("P2PManager: failed to get instance of WifiManager class");
            return false;
        }

        // Placed after the WifiManager check because getWifiFrequency dereferences it; the
        // returned value is not kept here.
        getWifiFrequency();

        return true;
    }

    public void startDiscovery()
    {
        if (!discoveryRunning || discoveryRunning)
        {
            V_DBG("request discover group");
            // Discovery is requested on each call, and a fresh timeout is armed below each time.
            mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess()
                {
                    V_DBG("Discovery Initiated");
                    mDiscoveryPeerFailures = 0;
                }

                @Override
                public void onFailure(int reason)
                {
                    V_DBG("Discovery Failed: " + reason);
                    mDiscoveryPeerFailures++;
                    // The counter is not reset here, so once three failures in a row have occurred
                    // every further failure also calls cancelConnect until a success resets it.
                    // Example: fail, fail, fail cancels on the third; a fourth failure cancels
                    // again.
                    if (mDiscoveryPeerFailures >= 3)
                    {
                        V_DBG("Auto Cancel P2P connect");
                        mManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener()
                        {
                            @Override
                            public void onSuccess()
                            {
                                V_DBG("cancelConnect onSuccess");
                            }
                            @Override
                            public void onFailure(int reason)
                            {
                                V_DBG("cancelConnect onFailure: " + reason);
                            }
                        });
                    }
                }
            });
            // The task runs on the timer's own thread, so the native side receives the timeout off
            // the main thread. It fires once after 15 s whether or not discovery is running; only
            // stopDiscovery, or a new startDiscovery that replaces the timer, prevents it.
            if (mDiscoveryTimer != null)
                mDiscoveryTimer.cancel();
            mDiscoveryTimer = new Timer("P2pDiscoveryTimer");
            mDiscoveryTimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    if (discoveryRunning)
                    {
                        V_DBG("Discovery Timed Out");
                    }
                    else
                    {
                        V_DBG("Discovery Not Running");
                    }
                    nativeOnP2pStatusChanged(mNativeObject, P2PDiscoveryTimedOut);
                }
            }, DISCOVERY_TIMEOUT);
        }
    }

    public void stopDiscovery()
    {
        // The stop request is asynchronous; the timer is cancelled at once so no timeout code 0
        // reaches native after a stop.
        mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener()
        {
            @Override
            public void onSuccess()
            {
                V_DBG("stopPeerDiscovery onSuccess");
            }
            @Override
            public void onFailure(int reason)
            {
                V_DBG("stopPeerDiscovery onFailure: " + reason);
            }
        });
        if(mDiscoveryTimer != null)
        {
            mDiscoveryTimer.cancel();
            mDiscoveryTimer = null;
        }
    }

    public void removeGroup()
    {
        // Group removal is attempted only when the receiver last saw a connected network, but
        // cancelConnect is always sent so a pending connection attempt is also aborted.
        if (groupEstablished == true)
        {
            mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess()
                {
                    V_DBG("removeGroup onSuccess");
                }

                @Override
                public void onFailure(int reason)
                {
                    V_DBG("removeGroup onFailure: " + reason);
                }
            });
        }
        mManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener()
        {
            @Override
            public void onSuccess()
            {
                V_DBG("cancelConnect onSuccess");
            }
            @Override
            public void onFailure(int reason)
            {
                V_DBG("cancelConnect onFailure: " + reason);
            }
        });
    }

    /**
     * Below Q the device reported by the receiver is returned directly. Otherwise, or before that
     * broadcast arrives, the interfaces are scanned for one named "p2p0" and its hardware address
     * is formatted as lowercase colon-separated hex, for example bytes 0x02 and 0xAB give "02:ab".
     * An empty string means no such interface, no hardware address, or a SocketException.
     */
    public static String getP2pDeviceAddress()
    {
        String p2pDeviceAddress = "";

        // Returns as given, with whatever letter case the system supplied, unlike the lowercased
        // interface path.
        if (mThisDevice != null && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return mThisDevice.deviceAddress;

        try
        {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements())
            {
                NetworkInterface networkInterface = enumeration.nextElement();
                if(networkInterface != null && networkInterface.getDisplayName().equalsIgnoreCase("p2p0"))
                {
                    byte[] byteArray = networkInterface.getHardwareAddress();
                    if(byteArray != null)
                    {
                        StringBuilder macAddress = new StringBuilder();
                        for(int index=0; index<byteArray.length; ++index)
                        {
                            macAddress.append(String.format("%02X", byteArray[index]));
                            if(index != byteArray.length - 1)
                                macAddress.append(":");
                        }
                        p2pDeviceAddress = macAddress.toString();
                        p2pDeviceAddress = p2pDeviceAddress.toLowerCase();
                        break;
                    }
                }
            }
        }
        catch(SocketException e)
        {
            CLogger.Error("getP2pDeviceAddress error");
        }

        return p2pDeviceAddress;
    }

    /**
     * Returns the first non-IPv6 address on the interface whose name matches, ignoring case, the
     * one the receiver recorded at connect time. An empty string is returned when no group is
     * established, no match is found, or enumeration throws.
     */
    public static String getP2pIpAddress()
    {
        String hostAddress = "";
        if(groupEstablished)
        {
            try
            {
                for (Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces(); enumeration.hasMoreElements();)
                {
                    NetworkInterface networkInterface = enumeration.nextElement();
                    for (Enumeration<InetAddress> networkAddressEnumeration = networkInterface.getInetAddresses(); networkAddressEnumeration.hasMoreElements();)
                    {
                        InetAddress inetAddress = networkAddressEnumeration.nextElement();
                        if (!(inetAddress instanceof Inet6Address))
                        {
                            V_DBG("interface " + networkInterface.getName() + " HostAddress " + inetAddress.getHostAddress());
                            if(networkInterface.getName().equalsIgnoreCase(mP2pInterface))
                            {
                                V_DBG("found address");
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            }
            catch (SocketException e)
            {
                CLogger.Error(String.format("P2PManager: getP2pIpAddress %s", e.toString()));
            }
            catch(NullPointerException e)
            {
                CLogger.Error(String.format("P2PManager: getP2pIpAddress %s", e.toString()));
            }
        }
        return hostAddress;
    }

    /**
     * Starts from the current Wi-Fi connection frequency when it is non-negative, else 0, then
     * applies device-profile overrides in order, so the 2.4 GHz avoidance value wins over -1.
     * Example: connected at 2437 with both flags false gives 2437; with avoidance set it gives
     * 5180. Below Lollipop it is always 0.
     */
    public int getWifiFrequency()
    {
        int freq = 0;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if(wifiInfo.getFrequency() >= 0)
                freq = wifiInfo.getFrequency();

            if (Device.getProfile().getP2pGoSupported())
                freq = -1;
            if (Device.getProfile().getP2pAvoid24Ghz())
                freq = 5180;
        }
        return freq;
    }

    /**
     * Only acts on M and above. With id 1 and a saved network, the process is bound back to it.
     * Any other id, or 1 with nothing saved, saves the currently bound network and unbinds the
     * process; if nothing is bound, nothing changes. Example: bound to network N, a call with 0
     * saves N and unbinds, then a call with 1 rebinds N.
     */
    public void bindNetworkToProcess(int id)
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (id == 1 && mBoundNetwork != null)
            {
                V_DBG("bind process to network id " + id);
                mConnectivityManager.bindProcessToNetwork(mBoundNetwork);
            }
            else
            {
                Network network = mConnectivityManager.getBoundNetworkForProcess();
                if (network != null)
                {
                    mBoundNetwork = network;
                    mConnectivityManager.bindProcessToNetwork(null);
                    V_DBG("unbind process from network id " + mBoundNetwork.getNetworkHandle());
                }
            }
        }
    }

    /**
     * Called from the main thread by the receiver and from the timer thread on timeout, so the
     * native side receives both.
     */
    private static native void nativeOnP2pStatusChanged(long nativeObject, int P2pStatus);
    /**
     * DBG and VDBG are both false, so nothing is logged.
     */
    private static void V_DBG(String msg){
        if (DBG && VDBG) {
            CLogger.Debug(msg);
        }
    }
}
