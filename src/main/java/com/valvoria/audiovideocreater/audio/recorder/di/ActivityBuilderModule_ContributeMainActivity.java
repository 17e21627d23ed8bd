/*
 * Registers the RecordActivity subcomponent and puts its builder into the activity injector map,
 * keyed by the RecordActivity class. The dispatching injector searches this map when an activity
 * asks to be injected.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import android.app.Activity;

import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity;
import com.valvoria.audiovideocreater.audio.recorder.di.scopes.ActivityScope;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * Binds the injector factory for {@link RecordActivity} into the activity injector map.
 */
@Module(subcomponents = ActivityBuilderModule_ContributeMainActivity.RecordActivitySubcomponent.class)
public abstract class ActivityBuilderModule_ContributeMainActivity
{
  /**
   * Private, so the class only carries the binding and the subcomponent declaration and is never
   * instantiated.
   */
  private ActivityBuilderModule_ContributeMainActivity() {}

  /**
   * The subcomponent builder is bound as the factory value, since AndroidInjector.Builder already
   * implements AndroidInjector.Factory.
   */
  @Binds
  @IntoMap
  @ClassKey(RecordActivity.class)
  abstract AndroidInjector.Factory<? extends Activity> bindAndroidInjectorFactory(
      RecordActivitySubcomponent.Builder builder);

  /**
   * Subcomponent for {@link RecordActivity}.
   */
  @Subcomponent(modules = {
    MainActivityModule.class,
    RecordFragmentBuilderModule.class
  })
  @ActivityScope
  public interface RecordActivitySubcomponent extends AndroidInjector<RecordActivity> {
    /**
     * Builder of {@link RecordActivitySubcomponent}.
     */
    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<RecordActivity> {}
  }
}
