/*
 * Subscribes the shared receiver to connectivity changes while the activity lives and exposes
 * internet setup and checks to reflective calls by name.
 */
package com.draririo.components.connection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.draririo.components.BaseExternalComponent;
import com.draririo.components.connection.data.InitData;

public class ConnectionVerificationComponent extends BaseExternalComponent {
    @Override
    public void init(Context context) {
        super.init(context);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering the shared singleton lets dispose unregister the very same instance.
        this.context.registerReceiver(ConnectionVerificationBroadcastReceiver.getInstance(), filter);
        this.context.sendBroadcast(new Intent(this.context, ConnectionVerificationBroadcastReceiver.class));
    }

    public void initInternetConnectionListener(InitData data) {
        // Reached through set with an InitData argument, whose runtime class matches this
        // parameter exactly.
        ConnectionVerificationBroadcastReceiver.getInstance().init(context, "InternetConnectionListener", data);
    }

    public boolean isInternetAvailable() {
        // Blocks the calling thread for a host lookup and a connect of up to 1500 ms.
        return ConnectionVerificationBroadcastReceiver.getInstance().isAvailable("InternetConnectionListener");
    }

    @Override
    public void dispose() {
        unregisterNetworkChanges();
    }

    protected void unregisterNetworkChanges() {
        try {
            context.unregisterReceiver(ConnectionVerificationBroadcastReceiver.getInstance());
        } catch (IllegalArgumentException e) {
            Log.d("EXCEPTION", e.getMessage());
        }
    }
}
