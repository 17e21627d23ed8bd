package com.valvoria.audiovideocreater.audio.recorder.recordingservice;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

/**
 * Each get() builds a new handler, then runs the members injector on it (the component passes a
 * no-op one: the handler has no injected fields).
 */
public final class AudioRecordingDbmHandler_Factory implements Factory<AudioRecordingDbmHandler> {
  private final MembersInjector<AudioRecordingDbmHandler> audioRecordingDbmHandlerMembersInjector;

  public AudioRecordingDbmHandler_Factory(
      MembersInjector<AudioRecordingDbmHandler> audioRecordingDbmHandlerMembersInjector) {
    this.audioRecordingDbmHandlerMembersInjector = audioRecordingDbmHandlerMembersInjector;
  }

  @Override
  public AudioRecordingDbmHandler get() {
    return MembersInjectors.injectMembers(
        audioRecordingDbmHandlerMembersInjector, new AudioRecordingDbmHandler());
  }

  public static Factory<AudioRecordingDbmHandler> create(
      MembersInjector<AudioRecordingDbmHandler> audioRecordingDbmHandlerMembersInjector) {
    return new AudioRecordingDbmHandler_Factory(audioRecordingDbmHandlerMembersInjector);
  }
}
