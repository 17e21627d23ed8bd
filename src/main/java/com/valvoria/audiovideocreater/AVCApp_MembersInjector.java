/*
 * Injects two dispatching Android injectors, one for activities and one for services, into the
 * fields of an AVCApp instance. The providers are only stored at construction; each provider's get
 * runs at injection time, so one injection call reads each provider at most once. injectMembers
 * fills both fields, and each static inject method fills one field from a provider passed in
 * directly.
 */
package com.valvoria.audiovideocreater;

import android.app.Activity;
import android.app.Service;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AVCApp_MembersInjector implements MembersInjector<AVCApp> {
  private final Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidActivityInjectorProvider;

  private final Provider<DispatchingAndroidInjector<Service>> dispatchingAndroidServiceInjectorProvider;

  // Only stores the providers; nothing is fetched here, so they can still be unready when this is
  // built.
  public AVCApp_MembersInjector(
      Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidActivityInjectorProvider,
      Provider<DispatchingAndroidInjector<Service>> dispatchingAndroidServiceInjectorProvider) {
    this.dispatchingAndroidActivityInjectorProvider = dispatchingAndroidActivityInjectorProvider;
    this.dispatchingAndroidServiceInjectorProvider = dispatchingAndroidServiceInjectorProvider;
  }

  public static MembersInjector<AVCApp> create(
      Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidActivityInjectorProvider,
      Provider<DispatchingAndroidInjector<Service>> dispatchingAndroidServiceInjectorProvider) {
    return new AVCApp_MembersInjector(dispatchingAndroidActivityInjectorProvider, dispatchingAndroidServiceInjectorProvider);
  }

  // Fetches from both providers on every call, so injecting the same instance twice assigns
  // whatever the providers return the second time.
  @Override
  public void injectMembers(AVCApp instance) {
    // Fails at once on a null target instead of failing later on the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.dispatchingAndroidActivityInjector = dispatchingAndroidActivityInjectorProvider.get();
    instance.dispatchingAndroidServiceInjector = dispatchingAndroidServiceInjectorProvider.get();
  }

  // The static helpers skip the null check, so a null instance fails with a plain
  // NullPointerException on the field write.
  public static void injectDispatchingAndroidActivityInjector(AVCApp instance,
      Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidActivityInjectorProvider) {
    instance.dispatchingAndroidActivityInjector = dispatchingAndroidActivityInjectorProvider.get();
  }

  public static void injectDispatchingAndroidServiceInjector(AVCApp instance,
      Provider<DispatchingAndroidInjector<Service>> dispatchingAndroidServiceInjectorProvider) {
    instance.dispatchingAndroidServiceInjector = dispatchingAndroidServiceInjectorProvider.get();
  }
}
