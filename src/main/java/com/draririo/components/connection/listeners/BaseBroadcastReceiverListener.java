/*
 * No-op defaults for receiver listeners: init and onReceive do nothing and isAvailable reports
 * false until overridden.
 */
package com.draririo.components.connection.listeners;

import android.content.Context;

public class BaseBroadcastReceiverListener implements IBroadcastReceiverListener {
    @Override
    public void init(Context context, Object param) { }

    @Override
    public void onReceive(Context context) { }

    @Override
    public boolean isAvailable() { return false; }
}
