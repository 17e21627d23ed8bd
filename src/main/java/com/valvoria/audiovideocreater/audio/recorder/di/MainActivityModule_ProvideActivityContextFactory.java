/*
 * Adapts provideActivityContext into a Provider. Each get() fetches the activity from the given
 * provider, passes it to the module and rejects a null result. create builds the factory from its
 * two parts, and the proxy calls the module method directly.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import android.content.Context;

import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * This is the implementation for provideActivityContext
 */
public final class MainActivityModule_ProvideActivityContextFactory implements Factory<Context> {
  private final MainActivityModule module;

  private final Provider<RecordActivity> activityProvider;

  public MainActivityModule_ProvideActivityContextFactory(
      MainActivityModule module,
      Provider<RecordActivity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  @Override
  public Context get() {
    // The activity is fetched on every call; this factory caches nothing, so scoping depends on a
    // wrapper such as DoubleCheck.
    Context provided = module.provideActivityContext(activityProvider.get());
    // A null from the module throws NullPointerException with this message instead of reaching
    // consumers.
    return Preconditions.checkNotNull(
        provided, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(
      MainActivityModule module,
      Provider<RecordActivity> activityProvider) {
    return new MainActivityModule_ProvideActivityContextFactory(module, activityProvider);
  }

  /** Proxies {@link MainActivityModule#provideActivityContext(RecordActivity)}. */
  public static Context proxyProvideActivityContext(
      MainActivityModule instance,
      RecordActivity recordActivity) {
    // Calls the module directly and, unlike get(), does no null check.
    return instance.provideActivityContext(recordActivity);
  }
}
