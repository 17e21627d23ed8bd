/*
 * The actions sent with onVideoSelected for a video row.
 */
package com.valvoria.audiovideocreater;

public enum Vidio {
    Play, Pause, Stop, Share, Delete
}
