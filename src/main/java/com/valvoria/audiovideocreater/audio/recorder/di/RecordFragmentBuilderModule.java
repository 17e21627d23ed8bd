/*
 * Declares that RecordFragment gets its own fragment-scoped injector built with
 * RecordFragmentModule. Because this module sits inside the activity subcomponent, fragments are
 * always injected within an activity.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import com.valvoria.audiovideocreater.audio.recorder.audiorecording.RecordFragment;
import com.valvoria.audiovideocreater.audio.recorder.di.scopes.FragmentScope;

import dagger.Module;
import dagger.android.ContributesAndroidInjector;

@Module
abstract class RecordFragmentBuilderModule
{
  @FragmentScope @ContributesAndroidInjector(modules = RecordFragmentModule.class)
  abstract RecordFragment contributeRecordFragment();
}
