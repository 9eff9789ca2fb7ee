/*
 * Checks that the activity's lifecycle registers the receiver singleton for connectivity changes,
 * sends that receiver an explicit broadcast, and unregisters it on destroy. It also pins down
 * by-name dispatch: unknown methods are ignored and unknown components throw.
 */
package com.draririo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.draririo.components.connection.ConnectionVerificationBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ExternalComponentsManagerTest {
    /**
     * Matches by identity against the singleton and also requires the connectivity action in its
     * filter, so another instance or another filter does not count.
     */
    private static boolean isRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() == ConnectionVerificationBroadcastReceiver.getInstance()
                    && wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startRegistersTheReceiverAndStopUnregistersIt() {
        ActivityController<ExternalComponentsManager> controller =
                Robolectric.buildActivity(ExternalComponentsManager.class).setup();
        assertTrue(isRegistered());
        // Setup must also have sent one broadcast whose component is the receiver class.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                ConnectionVerificationBroadcastReceiver.class.getName().equals(intent.getComponent().getClassName())));

        controller.destroy();
        // After destroy the same instance is no longer among the registered receivers.
        assertFalse(isRegistered());
    }

    @Test
    public void byNameCallsIgnoreUnknownMethodsAndThrowOnUnknownComponents() {
        ExternalComponentsManager manager = Robolectric.buildActivity(ExternalComponentsManager.class).setup().get();

        // On a known component an unknown method does nothing on set and returns null on get, with
        // or without an argument.
        manager.set("ConnectionVerificationComponent", "noSuchMethod");
        manager.set("ConnectionVerificationComponent", "noSuchMethod", "value");
        assertNull(manager.get("ConnectionVerificationComponent", "noSuchMethod"));
        assertNull(manager.get("ConnectionVerificationComponent", "noSuchMethod", "value"));
        // An unknown component name ends in NullPointerException for both get and set.
        assertThrows(NullPointerException.class, () -> manager.get("NoSuchComponent", "isInternetAvailable"));
        assertThrows(NullPointerException.class, () -> manager.set("NoSuchComponent", "noSuchMethod"));
    }
}
