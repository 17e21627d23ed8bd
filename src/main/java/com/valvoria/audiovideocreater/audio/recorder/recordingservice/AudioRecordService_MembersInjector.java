/*
 * Dagger members injector for AudioRecordService, used when the service calls AndroidInjection in
 * its onCreate. injectMembers takes one value from each provider and assigns the recorder and
 * handler fields. The static inject methods set one field each. Whether each call gets a new
 * object depends on the providers passed in; AudioRecorder_Factory, for example, builds a new
 * recorder on every get.
 */
package com.valvoria.audiovideocreater.audio.recorder.recordingservice;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills AudioRecordService's recorder and handler fields.
 */
public final class AudioRecordService_MembersInjector
    implements MembersInjector<AudioRecordService> {
  private final Provider<AudioRecorder> audioRecorderProvider;

  private final Provider<AudioRecordingDbmHandler> audioRecordingDbmHandlerProvider;

  public AudioRecordService_MembersInjector(
      Provider<AudioRecorder> audioRecorderProvider,
      Provider<AudioRecordingDbmHandler> audioRecordingDbmHandlerProvider) {
    this.audioRecorderProvider = audioRecorderProvider;
    this.audioRecordingDbmHandlerProvider = audioRecordingDbmHandlerProvider;
  }

  public static MembersInjector<AudioRecordService> create(
      Provider<AudioRecorder> audioRecorderProvider,
      Provider<AudioRecordingDbmHandler> audioRecordingDbmHandlerProvider) {
    return new AudioRecordService_MembersInjector(
        audioRecorderProvider, audioRecordingDbmHandlerProvider);
  }

  @Override
  public void injectMembers(AudioRecordService instance) {
    // A null service fails with a NullPointerException before any provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The service's fields have package access, so this class must stay in the service's package.
    instance.audioRecorder = audioRecorderProvider.get();
    instance.audioRecordingDbmHandler = audioRecordingDbmHandlerProvider.get();
  }

  /**
   * Unlike injectMembers, these static setters do not check the instance for null.
   */
  public static void injectAudioRecorder(
      AudioRecordService instance, Provider<AudioRecorder> audioRecorderProvider) {
    instance.audioRecorder = audioRecorderProvider.get();
  }

  public static void injectAudioRecordingDbmHandler(
      AudioRecordService instance,
      Provider<AudioRecordingDbmHandler> audioRecordingDbmHandlerProvider) {
    instance.audioRecordingDbmHandler = audioRecordingDbmHandlerProvider.get();
  }
}
