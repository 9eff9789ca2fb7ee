/*
 * Contract the activity calls through: init once with a context, string-named set and get calls,
 * then dispose.
 */
package com.draririo.components;

import android.content.Context;

import java.lang.reflect.Array;

public interface IExternalComponent {
    void init(Context context);
    void set(String methodName);
    void set(String methodName, Object param);
    void set(String methodName, Array data);
    Object get(String methodName);
    Object get(String methodName, Object data);
    Object get(String methodName, Array data);
    void dispose();
}
