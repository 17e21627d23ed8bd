/*
 * A one-method callback that delivers two values of independent types, T and V, together.
 */
package com.valvoria.audiovideocreater.interfaces;

public interface SingleCallback<T, V> {
    void onSingleCallback(T obj, V v);
}
