/*
 * Checks that the connection component stays silent until it gets InitData, then reports network
 * flags to Unity at once and again on each connectivity broadcast. It also checks that
 * reachability depends on a live probe of the configured host and port. Reports are read back from
 * the log lines that UnityPlayer.UnitySendMessage writes under the tag "Unity", and each one is
 * parsed as JSON. A broadcast is delivered by idling the main looper, and the resulting check
 * finishes only after the listener's executor has been drained. setUp clears the receiver
 * singleton, so every test starts with a fresh receiver.
 */
package com.draririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.draririo.components.connection.ConnectionVerificationBroadcastReceiver;
import com.draririo.components.connection.data.InitData;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectionVerificationTest {
    /**
     * This name is sent in InitData and must also begin every logged report, otherwise reports()
     * fails.
     */
    private static final String GAME_OBJECT = "ConnectionObserver";

    private ExternalComponentsManager manager;
    private ConnectivityManager connectivityManager;
    private ShadowConnectivityManager network;

    @Before
    public void setUp() {
        // The receiver is a process-wide singleton: a new one forgets the InitData of other tests.
        ReflectionHelpers.setStaticField(ConnectionVerificationBroadcastReceiver.class, "single_instance", null);
        // setup() takes the activity through create, start and resume, which registers the
        // receiver, as ExternalComponentsManagerTest checks.
        manager = Robolectric.buildActivity(ExternalComponentsManager.class).setup().get();
        connectivityManager = (ConnectivityManager) manager.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow lets tests set the active network info and the per-network capabilities that
        // the component then reads.
        network = shadowOf(connectivityManager);
    }

    /**
     * The host is loopback, so a probe can only reach sockets that the test itself opens.
     */
    private static InitData initData(int port) {
        InitData data = new InitData();
        data.Name = "127.0.0.1";
        data.Port = port;
        data.GameObjectName = GAME_OBJECT;
        return data;
    }

    /**
     * Returns the reports in log order, so index n is the (n+1)th report, and returns an empty
     * list when nothing was logged; the JSON is whatever follows the game object and method name.
     */
    private static List<JSONObject> reports() throws Exception {
        List<JSONObject> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            String prefix = GAME_OBJECT + " InternetConnectionChanged ";
            // The message doubles as the assertion text, so any stray "Unity" line shows itself in
            // the failure.
            assertTrue(item.msg, item.msg.startsWith(prefix));
            reports.add(new JSONObject(item.msg.substring(prefix.length())));
        }
        return reports;
    }

    /**
     * Arguments in order: detailed state, type, subtype 0, available true, state.
     */
    private static NetworkInfo connectedWifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    private void sendConnectivityBroadcast() {
        manager.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // sendBroadcast only queues delivery, and idling the main looper runs onReceive before
        // this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits until the checks that broadcasts queued on the listener's own thread are done.
    private static void awaitChecks() throws Exception {
        // Reaches the private fields "_listeners" and "_checks" by reflection, so renaming either
        // field breaks every test that waits.
        Map<String, Object> listeners =
                ReflectionHelpers.getField(ConnectionVerificationBroadcastReceiver.getInstance(), "_listeners");
        ExecutorService checks = ReflectionHelpers.getField(listeners.get("InternetConnectionListener"), "_checks");
        // The checks run on the listener's own thread in submission order, so an empty task
        // submitted last completes only after all earlier checks.
        checks.submit(() -> { }).get();
    }

    /**
     * Delivery has to come first, because draining before it would wait on an empty queue.
     */
    private void broadcastConnectivityChange() throws Exception {
        sendConnectivityBroadcast();
        awaitChecks();
    }

    // A host that no longer answers: its queue of connections waiting to be accepted is full.
    private static void fillAcceptQueue(ServerSocket server) throws Exception {
        // Each connect that completes stays open and keeps its slot; the first one to time out
        // after 500 ms shows the queue is full, and only that failed socket is closed.
        while (true) {
            Socket queued = new Socket();
            try {
                queued.connect(server.getLocalSocketAddress(), 500);
            } catch (SocketTimeoutException e) {
                queued.close();
                return;
            }
        }
    }

    /**
     * Expected flags are passed as strings and read back with getString.
     */
    private static void assertFlags(JSONObject report, String wifi, String mobile, String ethernet, String vpn)
            throws Exception {
        assertEquals(wifi, report.getString("IsWifiConnected"));
        assertEquals(mobile, report.getString("IsMobileConnected"));
        assertEquals(ethernet, report.getString("IsEthernetConnected"));
        assertEquals(vpn, report.getString("IsVpnConnected"));
    }

    @Test
    public void reportGoesToUnityOnlyAfterInitDataThenAtOnceAndOnEachConnectivityChange() throws Exception {
        // Without InitData a broadcast produces no report.
        broadcastConnectivityChange();
        assertTrue(reports().isEmpty());

        // Init alone produces exactly one report, before any broadcast.
        manager.set("ConnectionVerificationComponent", "initInternetConnectionListener", initData(1));
        assertEquals(1, reports().size());
        // Robolectric's default active network is a cellular one.
        assertFlags(reports().get(0), "false", "true", "false", "false");

        // Wi-Fi is set both as the active NetworkInfo and as the capabilities of the active
        // network.
        network.setActiveNetworkInfo(connectedWifi());
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        network.setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        broadcastConnectivityChange();
        assertEquals(2, reports().size());
        assertFlags(reports().get(1), "true", "false", "false", "false");

        // With no active network, all four flags are false.
        network.setActiveNetworkInfo(null);
        broadcastConnectivityChange();
        assertEquals(3, reports().size());
        assertFlags(reports().get(2), "false", "false", "false", "false");
    }

    @Test
    public void beforeApi23AConnectedNetworkThatCannotReachTheHostCountsAsOffline() throws Exception {
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connectedWifi());
        int sdk = Build.VERSION.SDK_INT;
        // Forcing API 22 takes the pre-23 path, and the finally block restores the real value for
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            // Port 0 takes any free port, and the backlog of 1 lets a few queued connections fill
            // it.
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            manager.set("ConnectionVerificationComponent", "initInternetConnectionListener",
                    initData(server.getLocalPort()));
            // On this path the first report has Wi-Fi true and carries no IsEthernetConnected key.
            JSONObject reached = reports().get(0);
            assertEquals("true", reached.getString("IsWifiConnected"));
            assertFalse(reached.has("IsEthernetConnected"));

            fillAcceptQueue(server);
            sendConnectivityBroadcast();
            // The probe, up to 1500 ms, doesn't hold the main thread that delivered the broadcast.
            assertEquals(1, reports().size());
            // Only after draining does the second report exist.
            awaitChecks();
            // The server is closed after the drain, so the probe met a full queue rather than a
            // refused connection.
            server.close();
            JSONObject unreachable = reports().get(1);
            // Wi-Fi is still registered as connected, yet an unreachable host turns both Wi-Fi and
            // mobile false.
            assertEquals("false", unreachable.getString("IsWifiConnected"));
            assertEquals("false", unreachable.getString("IsMobileConnected"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void isInternetAvailableProbesTheHostPort() throws Exception {
        // Before init there is no host to probe, so the result is false.
        assertEquals(false, manager.get("ConnectionVerificationComponent", "isInternetAvailable"));

        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        manager.set("ConnectionVerificationComponent", "initInternetConnectionListener", initData(server.getLocalPort()));
        assertEquals(true, manager.get("ConnectionVerificationComponent", "isInternetAvailable"));

        server.close();
        // False right after closing, so each call probes again instead of returning a stored
        // result.
        assertEquals(false, manager.get("ConnectionVerificationComponent", "isInternetAvailable"));
    }
}
