/*
 * Fills a RecordActivity's dispatchingAndroidInjector field with a fragment injector taken from a
 * Provider. The Provider is stored when the injector is built through create or the constructor.
 * injectMembers is called once the activity exists. The static injectDispatchingAndroidInjector
 * sets the same field without needing an injector instance.
 */
package com.valvoria.audiovideocreater.audio.recorder.activities;

import androidx.fragment.app.Fragment;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class RecordActivity_MembersInjector implements MembersInjector<RecordActivity> {
  private final Provider<DispatchingAndroidInjector<Fragment>> dispatchingAndroidInjectorProvider;

  public RecordActivity_MembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> dispatchingAndroidInjectorProvider) {
    this.dispatchingAndroidInjectorProvider = dispatchingAndroidInjectorProvider;
  }

  public static MembersInjector<RecordActivity> create(
      Provider<DispatchingAndroidInjector<Fragment>> dispatchingAndroidInjectorProvider) {
    return new RecordActivity_MembersInjector(dispatchingAndroidInjectorProvider);
  }

  @Override
  public void injectMembers(RecordActivity instance) {
    // A null activity fails with a NullPointerException before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.dispatchingAndroidInjector = dispatchingAndroidInjectorProvider.get();
  }

  public static void injectDispatchingAndroidInjector(RecordActivity instance,
      Provider<DispatchingAndroidInjector<Fragment>> dispatchingAndroidInjectorProvider) {
    // There is no null check here, so a null instance throws only after the provider's get has
    // already run.
    instance.dispatchingAndroidInjector = dispatchingAndroidInjectorProvider.get();
  }
}
