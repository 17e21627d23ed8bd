package com.valvoria.audiovideocreater.audio.recorder.recordingservice;

import dagger.internal.Factory;

/**
 * No dependencies: one shared factory, and each get() builds a new helper.
 */
public enum AudioSaveHelperKt_Factory implements Factory<AudioSaveHelperKt> {
  INSTANCE;

  @Override
  public AudioSaveHelperKt get() {
    return new AudioSaveHelperKt();
  }

  public static Factory<AudioSaveHelperKt> create() {
    return INSTANCE;
  }
}
