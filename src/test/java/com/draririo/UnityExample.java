/*
 * Drives the plug-in the way Unity does, printing results instead of asserting them. It
 * initialises the connection component with a host and port from system properties, prints the
 * reachability result, then makes Wi-Fi the active network and delivers a connectivity broadcast.
 * Next it gives both internal and external storage the block counts of the disk running the test
 * and prints the space figures from DiskUtils. Destroying the activity at the end unregisters the
 * receiver.
 */
package com.draririo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.draririo.components.connection.data.InitData;
import com.draririo.diskutils.DiskUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays Unity's part: starts the activity, drives its components by name and reads the disk.
 * Run with: mvn -q test -Dtest=UnityExample -Dhost=HOST -Dport=PORT
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        // Sends log output, including the Unity report lines, to standard output.
        ShadowLog.stream = System.out;
        ActivityController<ExternalComponentsManager> controller =
                Robolectric.buildActivity(ExternalComponentsManager.class).setup();
        ExternalComponentsManager manager = controller.get();

        InitData initData = new InitData();
        initData.Name = System.getProperty("host", "localhost");
        // Defaults to port 80; a -Dport value that is not a number makes parseInt throw
        // NumberFormatException.
        initData.Port = Integer.parseInt(System.getProperty("port", "80"));
        initData.GameObjectName = "ConnectionObserver";
        // Init has to come before get, so the probe knows its host and port.
        manager.set("ConnectionVerificationComponent", "initInternetConnectionListener", initData);
        System.out.println("isInternetAvailable: " + manager.get("ConnectionVerificationComponent", "isInternetAvailable"));

        // Android reports a change: the active network is now Wi-Fi.
        ConnectivityManager connectivityManager = (ConnectivityManager) manager.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivityManager);
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        network.setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        manager.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs onReceive only; the check it queues runs on the listener's thread and is not
        // awaited here, so its report can print later.
        shadowOf(Looper.getMainLooper()).idle();

        // This machine's disk, in 4096-byte blocks, as the device's internal and external storage.
        File folder = new File("").getAbsoluteFile();
        // Bytes divided by 4096 must fit in an int, which holds up to 2^31 − 1 blocks, about 8
        // TiB.
        int total = (int) (folder.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) (folder.getFreeSpace() / ShadowStatFs.BLOCK_SIZE);
        int usable = (int) (folder.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        // Both storages get the same counts, so the internal and external lines print the same
        // numbers.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), total, free, usable);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), total, free, usable);
        // Prints internal storage first, then external.
        for (boolean isExternal : new boolean[] { false, true }) {
            System.out.println((isExternal ? "external" : "internal") + " MiB: total " + DiskUtils.totalSpace(isExternal)
                    + ", available " + DiskUtils.availableSpace(isExternal) + ", busy " + DiskUtils.busySpace(isExternal));
        }
        // The path overload, given the external storage directory.
        System.out.println("available MiB at " + Environment.getExternalStorageDirectory() + ": "
                + DiskUtils.availableSpace(Environment.getExternalStorageDirectory().getAbsolutePath()));
        System.out.println("available MiB at the system root: " + DiskUtils.availableSpace(""));

        // Unregisters the receiver before the test ends.
        controller.destroy();
    }
}
