/*
 * Fans connectivity broadcasts out to a fixed set of listeners and routes per-listener setup and
 * availability queries to them by key. One lazily created instance is shared, so the object
 * registered for broadcasts is the same one later unregistered and queried.
 */
package com.draririo.components.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draririo.components.connection.listeners.IBroadcastReceiverListener;
import com.draririo.components.connection.listeners.InternetConnectionListener;

import java.util.HashMap;
import java.util.Map;

public class ConnectionVerificationBroadcastReceiver extends BroadcastReceiver {
    private static ConnectionVerificationBroadcastReceiver single_instance;

    private Map<String, IBroadcastReceiverListener> _listeners = new HashMap<String, IBroadcastReceiverListener>() {{
        put("InternetConnectionListener", new InternetConnectionListener());
    }};

    private ConnectionVerificationBroadcastReceiver() { }

    public static ConnectionVerificationBroadcastReceiver getInstance() {
        if (single_instance == null)
            single_instance = new ConnectionVerificationBroadcastReceiver();

        return single_instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast reaches every listener; listeners ignore the intent and receive only the
        // context.
        for (Map.Entry<String, IBroadcastReceiverListener> listener : _listeners.entrySet()) {
            listener.getValue().onReceive(context);
        }
    }

    public void init(Context context, String listenerKey, Object param) {
        // An unknown listenerKey yields null from the map and a NullPointerException here.
        _listeners.get(listenerKey).init(context, param);
    }

    public boolean isAvailable(String listenerKey) {
        return _listeners.get(listenerKey).isAvailable();
    }
}
