package com.valvoria.audiovideocreater;

/**
 * File operation enum.
 *
 */
public enum EnumFile {
    /**
     * valueOf needs the exact capitalised names, e.g. "Rename".
     */
    Rename, Share, Delete
}
