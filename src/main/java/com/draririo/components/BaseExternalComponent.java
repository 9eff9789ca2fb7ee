/*
 * Gives components a default that turns a method name into a reflective call on the runtime
 * subclass, so set and get reach any method that subclass declares without per-method wiring.
 */
package com.draririo.components;

import android.content.Context;

import java.lang.reflect.Array;

public class BaseExternalComponent implements IExternalComponent {
    protected Context context;
    /**
     * getClass() yields the concrete subclass, and getDeclaredMethod searches only methods
     * declared there, not inherited ones.
     */
    private Class _class = getClass();

    @Override
    public void init(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void set(String methodName, Object param) {
        try {
            // The parameter type must equal param's runtime class exactly, so a boxed Integer does
            // not match an int parameter; lookup, access, invocation and null failures are all
            // swallowed.
            _class.getDeclaredMethod(methodName, param.getClass()).invoke(this, param);
        } catch (Exception ignored) { }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void set(String methodName) {
        try {
            _class.getDeclaredMethod(methodName).invoke(this);
        } catch (Exception ignored) { }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object get(String methodName) {
        try {
            return _class.getDeclaredMethod(methodName).invoke(this);
        } catch (Exception ignored) {}

        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object get(String methodName, Object data) {
        try {
            return _class.getDeclaredMethod(methodName, data.getClass()).invoke(this, data);
        } catch (Exception ignored) {}

        return null;
    }

    @Override
    public Object get(String methodName, Array data) {
        return null;
    }

    @Override
    public void set(String methodName, Array data) { }

    @Override
    public void dispose() { }
}
