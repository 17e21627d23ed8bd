/*
 * Declares an injector for AudioRecordService with no extra modules and no scope, registered in
 * the service injector map.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import com.valvoria.audiovideocreater.audio.recorder.recordingservice.AudioRecordService;

import dagger.Module;
import dagger.android.ContributesAndroidInjector;

@Module
public abstract class ServiceBuilderModule
{
  @ContributesAndroidInjector abstract AudioRecordService contributeAudioRecordService();
}
