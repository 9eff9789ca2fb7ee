/*
 * Callbacks the receiver forwards by key: setup, each broadcast, availability query.
 */
package com.draririo.components.connection.listeners;

import android.content.Context;

public interface IBroadcastReceiverListener {
    void init(Context context, Object param);
    void onReceive(Context context);
    boolean isAvailable();
}
