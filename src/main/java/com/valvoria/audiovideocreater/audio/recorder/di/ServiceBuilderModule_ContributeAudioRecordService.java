/*
 * Puts a subcomponent builder into the service injector map under the AudioRecordService class
 * key, as that service's injector factory. When AndroidInjection.inject runs on the service, the
 * DispatchingAndroidInjector looks up this builder, builds an AudioRecordServiceSubcomponent and
 * injects the service's fields with it. Dagger supplies the implementations of the @Binds method
 * and the builder.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import android.app.Service;

import com.valvoria.audiovideocreater.audio.recorder.recordingservice.AudioRecordService;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * Binds the injector factory for {@link AudioRecordService} into the service injector map.
 */
@Module(subcomponents = ServiceBuilderModule_ContributeAudioRecordService.AudioRecordServiceSubcomponent.class)
public abstract class ServiceBuilderModule_ContributeAudioRecordService
{
  private ServiceBuilderModule_ContributeAudioRecordService() {}

  /**
   * The class key has to be unique within the map; a second binding under AudioRecordService.class
   * makes the Dagger build fail with a duplicate key.
   */
  @Binds
  @IntoMap
  @ClassKey(AudioRecordService.class)
  abstract AndroidInjector.Factory<? extends Service> bindAndroidInjectorFactory(
      AudioRecordServiceSubcomponent.Builder builder);

  /**
   * Subcomponent for {@link AudioRecordService}.
   */
  @Subcomponent
  public interface AudioRecordServiceSubcomponent extends AndroidInjector<AudioRecordService> {
    /**
     * Builder of {@link AudioRecordServiceSubcomponent}.
     */
    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<AudioRecordService> {}
  }
}
