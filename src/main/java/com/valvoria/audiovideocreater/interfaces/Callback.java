/*
 * A generic two-outcome callback: success receives a T and failure receives a V, so result and
 * error types can differ.
 */
package com.valvoria.audiovideocreater.interfaces;

public interface Callback<T, V> {
    void success(T model);
    void failure(V model);
}
