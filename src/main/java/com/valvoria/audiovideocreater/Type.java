/*
 * Lists the tools the app offers, each with a display label. toString gives each constant a label,
 * for example "Text to Speech" for TTS, "Images" for Image and "Extract Audio" for ExtractAudio.
 * The default branch returns the constant's own name for any constant added without a case.
 */
package com.valvoria.audiovideocreater;

import androidx.annotation.NonNull;

public enum Type {
    Audio, TTS, Voice, Video, ExtractAudio, Record, Image, Status, Split, Trim;

    @NonNull
    @Override
    public String toString() {
        switch (this) {
            case Audio:
                return "Audio";
            case Video:
                return "Video";
            case Record:
                return "Record";
            case TTS:
                return "Text to Speech";
            case Voice:
                return "Voice";
            case Image:
                return "Images";
            case Status:
                return "Status";
            case Split:
                return "Split";
            case Trim:
                return "Trim";
            case ExtractAudio:
                return "Extract Audio";
            default:
                return super.toString();
        }
    }
}
