/*
 * Reports the device's connection state to a Unity object as JSON and probes a configured host for
 * reachability. init stores the InitData and reports at once on the caller's thread, while each
 * later broadcast queues a report on a single background thread. A report reads transport flags
 * from the active network on API 23 and later, or Wi-Fi and mobile state before that, where a
 * connected network must also pass a TCP connect to the host. Nothing is reported until init has
 * supplied settings.
 */
package com.draririo.components.connection.listeners;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.draririo.components.connection.data.InitData;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class InternetConnectionListener extends BaseBroadcastReceiverListener {
    /**
     * Name of the method UnitySendMessage invokes on the configured game object.
     */
    private static final String INTERNET_CONNECTION_KEY = "InternetConnectionChanged";
    /**
     * Keys of the JSON report; each value is the string "true" or "false".
     */
    private static final String WIFI_KEY = "IsWifiConnected";
    private static final String MOBILE_KEY = "IsMobileConnected";
    private static final String TRANSPORT_ETHERNET_KEY = "IsEthernetConnected";
    private static final String TRANSPORT_VPN_KEY = "IsVpnConnected";

    /**
     * Set by init and read by later checks, including those on the background thread.
     */
    private InitData _inetAddressData;
    // Broadcasts reach onReceive on the main thread, where Android forbids the host probe; their
    // checks run here instead, one at a time and in order.
    private final ExecutorService _checks = Executors.newSingleThreadExecutor();
    
    @Override
    public void init(Context context, Object param) {
        super.init(context, param);
        // param must be an InitData; any other type throws ClassCastException here.
        _inetAddressData = (InitData)param;
        CheckInternetConnection(context);
    }

    @Override
    public void onReceive(final Context context) {
        // The context is captured as final so the queued task can still use it after onReceive
        // returns.
        _checks.execute(new Runnable() {
            @Override
            public void run() {
                CheckInternetConnection(context);
            }
        });
    }

    @Override
    public boolean isAvailable() {
        try {
            // Without settings there is no host to probe, so availability is false.
            if (_inetAddressData == null) {
                Log.e("EXCEPTION", "_inetAddressData == null");
                return false;
            }

            // Resolving the host name may need a DNS query; an unknown host throws and ends as
            // false.
            InetAddress inetAddress = InetAddress.getByName(_inetAddressData.Name);

            if (inetAddress.equals("")) {
                Log.e("EXCEPTION", "inetAddress is empty");
                return false;
            }

            return isOnline(inetAddress);
        } catch (Exception e) {
            Log.e("EXCEPTION", e.getMessage());
        }

        return false;
    }
    
    private boolean isOnline(InetAddress address) {
        // try-with-resources closes the socket whether or not the connect succeeds.
        try (Socket socket = new Socket()) {
            SocketAddress socketAddress = new InetSocketAddress(address, _inetAddressData.Port);

            // Success means a TCP handshake with Port completed within 1500 ms; refusal or timeout
            // throws IOException and yields false.
            socket.connect(socketAddress, 1500);

            return true;
        } catch (IOException e) {
            Log.e("EXCEPTION", e.getMessage());
        }
        
        return false;
    }
    
    private void CheckInternetConnection(Context context) {
        Log.i("INFO", "InternetConnectionListener:CheckInternetConnection");
        
        // Before init supplies settings, every check, broadcast-driven ones included, stops here
        // and Unity hears nothing.
        if (_inetAddressData == null) {
            Log.e("EXCEPTION", "_inetAddressData == null");
            return;
        }

        HashMap<String, String> connectionData = getInternetConnectionData(context);

        if (connectionData == null) {
            Log.e("EXCEPTION", "connectionData == null");
            return;
        }

        Log.i("INFO", "InternetConnectionListener:UnitySendMessage");
        
        JSONObject json = new JSONObject(connectionData);
        // Example on API 23+ over Wi-Fi: the message body is
        // {"IsWifiConnected":"true","IsMobileConnected":"false","IsEthernetConnected":"false","IsVpnConnected":"false"}
        // in HashMap order; before API 23 only the first two keys appear.
        UnityPlayer.UnitySendMessage(_inetAddressData.GameObjectName, INTERNET_CONNECTION_KEY, json.toString());
    }
    
    private HashMap<String, String> getInternetConnectionData(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            HashMap<String, String> netData = new HashMap<>();
            boolean isNetworkUnavailable = false;

            // API 23 and later take four flags straight from the active network's transports and
            // never probe the host.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                // With no active network, or one lost before its capabilities are read, every flag
                // is reported false instead of querying null capabilities.
                isNetworkUnavailable = network == null || networkCapabilities == null;
                netData.put(WIFI_KEY, isNetworkUnavailable ? String.valueOf(false) : String.valueOf(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)));
                netData.put(MOBILE_KEY, isNetworkUnavailable ? String.valueOf(false) : String.valueOf(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)));
                netData.put(TRANSPORT_ETHERNET_KEY, isNetworkUnavailable ? String.valueOf(false) : String.valueOf(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)));
                netData.put(TRANSPORT_VPN_KEY, isNetworkUnavailable ? String.valueOf(false) : String.valueOf(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)));
            } else {
                boolean isWifiConnected = false;
                boolean isMobileConnected = false;
                // Only Wi-Fi and mobile are examined on older versions; a null NetworkInfo leaves
                // its flag false.
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (wifi == null)
                    Log.e("EXCEPTION", "wifi == null");

                if (mobile == null)
                    Log.e("EXCEPTION", "mobile == null");

                if (wifi != null) {
                    if (wifi.isAvailable() && wifi.isConnected()) {
                        isWifiConnected = true;
                    }
                }
                
                if (mobile != null) {
                    if (mobile.isAvailable() && mobile.isConnected()) {
                        isMobileConnected = true;
                    }
                }

                // A connected network that cannot reach the configured host counts as offline
                if (isWifiConnected || isMobileConnected) {
                    // This probe does network I/O on the calling thread: init's caller or, for a
                    // broadcast, the checks' thread.
                    if (!isAvailable()) {
                        // Both flags are cleared together because one probe covers whichever
                        // network is connected.
                        isWifiConnected = false;
                        isMobileConnected = false;
                    }
                }
                
                netData.put(WIFI_KEY, String.valueOf(isWifiConnected));
                netData.put(MOBILE_KEY, String.valueOf(isMobileConnected));
            }

            return netData;
        } catch (NullPointerException e) {
            Log.e("EXCEPTION", e.getMessage());
        }
        
        return null;
    }
}
