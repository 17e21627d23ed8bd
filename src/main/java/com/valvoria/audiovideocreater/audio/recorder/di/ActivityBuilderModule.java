/*
 * Declares that RecordActivity gets its own activity-scoped injector, built with
 * MainActivityModule and RecordFragmentBuilderModule, so fragments inside the activity can be
 * injected in turn.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity;
import com.valvoria.audiovideocreater.audio.recorder.di.scopes.ActivityScope;

import dagger.Module;
import dagger.android.ContributesAndroidInjector;

@Module
abstract class ActivityBuilderModule
{
  @ActivityScope
  @ContributesAndroidInjector(modules = {MainActivityModule.class,
      RecordFragmentBuilderModule.class})
  abstract RecordActivity contributeMainActivity();
}
