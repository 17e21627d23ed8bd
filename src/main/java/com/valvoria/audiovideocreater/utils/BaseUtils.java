/*
 * Holds a weakly referenced Context, set by init. getContext returns the application context from
 * it for static helpers such as UnitConverter.
 */
package com.valvoria.audiovideocreater.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

public class BaseUtils {
    private static final String ERROR_INIT = "Initialize BaseUtils with invoke init()";
    private static WeakReference<Context> mWeakReferenceContext;

    public static void init(Context context) {
        mWeakReferenceContext = new WeakReference<>(context);
    }

    public static Context getContext() {
        // Only a missing init is checked. If the referenced context has been garbage collected,
        // get() returns null and the next call throws a NullPointerException.
        if (null == mWeakReferenceContext) {
            throw new IllegalArgumentException(ERROR_INIT);
        }
        return mWeakReferenceContext.get().getApplicationContext();
    }
}
