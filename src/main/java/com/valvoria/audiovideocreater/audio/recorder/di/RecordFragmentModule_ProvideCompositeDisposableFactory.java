/*
 * Dagger factory that calls RecordFragmentModule.provideCompositeDisposable on each get and turns
 * a null result into a NullPointerException. create wraps a module instance, and the static proxy
 * calls the provider method directly, without that null check.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.reactivex.disposables.CompositeDisposable;

/**
 * This is the implementation for provideCompositeDisposable
 */
public final class RecordFragmentModule_ProvideCompositeDisposableFactory
    implements Factory<CompositeDisposable> {
  private final RecordFragmentModule module;

  public RecordFragmentModule_ProvideCompositeDisposableFactory(RecordFragmentModule module) {
    this.module = module;
  }

  @Override
  public CompositeDisposable get() {
    // Each get asks the module again, so whether the disposable is shared depends on the provider
    // method or on a scoped wrapper around this factory.
    return Preconditions.checkNotNull(
        module.provideCompositeDisposable(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CompositeDisposable> create(RecordFragmentModule module) {
    return new RecordFragmentModule_ProvideCompositeDisposableFactory(module);
  }

  /** Proxies {@link RecordFragmentModule#provideCompositeDisposable()}. */
  public static CompositeDisposable proxyProvideCompositeDisposable(RecordFragmentModule instance) {
    return instance.provideCompositeDisposable();
  }
}
