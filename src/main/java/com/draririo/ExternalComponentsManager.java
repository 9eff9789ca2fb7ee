/*
 * Hosts the Unity player activity and a fixed table of plugin components reachable by string key.
 * Each component is initialised with this activity as its context in onCreate and disposed in
 * onDestroy. In between, the set and get overloads look a component up by key, hand it the method
 * name and argument, and return whatever it returns.
 */
package com.draririo;

import android.content.Intent;
import android.os.Bundle;

import com.draririo.components.IExternalComponent;
import com.draririo.components.connection.ConnectionVerificationComponent;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

public class ExternalComponentsManager extends UnityPlayerActivity {
    /**
     * Keys are the strings callers pass as componentKey; a key absent from this map makes every
     * set and get overload throw NullPointerException.
     */
    private final Map<String, IExternalComponent> _components = new HashMap<String, IExternalComponent>() {{
        put("ConnectionVerificationComponent", new ConnectionVerificationComponent());
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        for (Map.Entry<String, IExternalComponent> component : _components.entrySet()) {
            component.getValue().init(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void onDestroy() {
        // Components are disposed before the player quits and before super.onDestroy, so receivers
        // they registered are removed while this context is still live.
        for (Map.Entry<String, IExternalComponent> component : _components.entrySet()) {
            component.getValue().dispose();
        }

        mUnityPlayer.removeAllViews();
        mUnityPlayer.quit();

        super.onDestroy();
    }

    @SuppressWarnings("unused")
    public void set(String componentKey, String methodName) {
        _components.get(componentKey).set(methodName);
    }

    @SuppressWarnings("unused")
    public void set(String componentKey, String methodName, Object param) {
        _components.get(componentKey).set(methodName, param);
    }

    @SuppressWarnings("unused")
    public Object get(String componentKey, String methodName) {
        return _components.get(componentKey).get(methodName);
    }

    @SuppressWarnings("unused")
    public Object get(String componentKey, String methodName, Object data) {
        return _components.get(componentKey).get(methodName, data);
    }

    @SuppressWarnings("unused")
    public Object get(String componentKey, String methodName, Array data) {
        return _components.get(componentKey).get(methodName, data);
    }

    @SuppressWarnings("unused")
    public void set(String componentKey, String methodName, Array data) {
        _components.get(componentKey).set(methodName, data);
    }
}
