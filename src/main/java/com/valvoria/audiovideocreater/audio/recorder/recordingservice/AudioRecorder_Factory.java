/*
 * Dagger factory for AudioRecorder. Whether recorders or helpers are shared is decided by how the
 * component wraps this factory and what the helper provider returns. newAudioRecorder builds a
 * recorder directly from a helper it is given, without asking any provider.
 */
package com.valvoria.audiovideocreater.audio.recorder.recordingservice;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new AudioRecorder with a helper taken from the provider.
 */
public final class AudioRecorder_Factory implements Factory<AudioRecorder> {
  private final Provider<AudioSaveHelperKt> audioSaveHelperProvider;

  public AudioRecorder_Factory(Provider<AudioSaveHelperKt> audioSaveHelperProvider) {
    this.audioSaveHelperProvider = audioSaveHelperProvider;
  }

  @Override
  public AudioRecorder get() {
    return new AudioRecorder(audioSaveHelperProvider.get());
  }

  public static Factory<AudioRecorder> create(Provider<AudioSaveHelperKt> audioSaveHelperProvider) {
    return new AudioRecorder_Factory(audioSaveHelperProvider);
  }

  public static AudioRecorder newAudioRecorder(AudioSaveHelperKt audioSaveHelper) {
    return new AudioRecorder(audioSaveHelper);
  }
}
