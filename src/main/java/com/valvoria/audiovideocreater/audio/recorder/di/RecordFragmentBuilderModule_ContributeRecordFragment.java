/*
 * Registers the RecordFragment subcomponent and puts its builder into the androidx Fragment
 * injector map, keyed by RecordFragment.class. The activity's fragment dispatcher searches this
 * map.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import androidx.fragment.app.Fragment;

import com.valvoria.audiovideocreater.audio.recorder.audiorecording.RecordFragment;
import com.valvoria.audiovideocreater.audio.recorder.di.scopes.FragmentScope;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * Binds the injector factory for {@link RecordFragment} into the fragment injector map.
 */
@Module(subcomponents = RecordFragmentBuilderModule_ContributeRecordFragment.RecordFragmentSubcomponent.class)
public abstract class RecordFragmentBuilderModule_ContributeRecordFragment
{
  /**
   * Private, so the class only carries the binding and the subcomponent declaration and is never
   * instantiated.
   */
  private RecordFragmentBuilderModule_ContributeRecordFragment() {}

  /**
   * The builder is bound as the factory value, since AndroidInjector.Builder already implements
   * AndroidInjector.Factory.
   */
  @Binds
  @IntoMap
  @ClassKey(RecordFragment.class)
  abstract AndroidInjector.Factory<? extends Fragment> bindAndroidInjectorFactory(
      RecordFragmentSubcomponent.Builder builder);

  /**
   * Subcomponent for {@link RecordFragment}.
   */
  @Subcomponent(modules = {
    RecordFragmentModule.class
  })
  @FragmentScope
  public interface RecordFragmentSubcomponent extends AndroidInjector<RecordFragment> {
    /**
     * Builder of {@link RecordFragmentSubcomponent}.
     */
    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<RecordFragment> {}
  }
}
