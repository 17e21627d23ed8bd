/*
 * A raw-typed Callback whose two methods do nothing, so callers can override only the outcome they
 * need.
 */
package com.valvoria.audiovideocreater.interfaces;

public class SimpleCallback implements Callback {
    @Override
    public void success(Object model) {

    }

    @Override
    public void failure(Object model) {

    }
}
