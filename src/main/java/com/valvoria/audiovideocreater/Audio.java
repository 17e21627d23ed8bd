/*
 * The actions sent with onAudioSelected for an audio row.
 */
package com.valvoria.audiovideocreater;

public enum Audio {
    Play, Pause, Stop, Share, Delete
}
