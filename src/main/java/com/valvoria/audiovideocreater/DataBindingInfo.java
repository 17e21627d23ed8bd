/*
 * An empty class with no fields or methods.
 */
package com.valvoria.audiovideocreater;

@SuppressWarnings("unused")
public class DataBindingInfo {
}
