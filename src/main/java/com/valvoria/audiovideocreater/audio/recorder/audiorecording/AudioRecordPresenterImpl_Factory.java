/*
 * Builds AudioRecordPresenterImpl instances for any view type V. Each get constructs a new
 * presenter around a CompositeDisposable taken from its provider. It then hands the presenter to
 * the members injector, so fields are filled before the presenter is returned. The static create
 * only wraps the two collaborators, and the factory holds no other state.
 */
package com.valvoria.audiovideocreater.audio.recorder.audiorecording;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Provider;

public final class AudioRecordPresenterImpl_Factory<V extends AudioRecordMVPView>
    implements Factory<AudioRecordPresenterImpl<V>> {
  private final MembersInjector<AudioRecordPresenterImpl<V>>
      audioRecordPresenterImplMembersInjector;

  private final Provider<CompositeDisposable> compositeDisposableProvider;

  public AudioRecordPresenterImpl_Factory(
      MembersInjector<AudioRecordPresenterImpl<V>> audioRecordPresenterImplMembersInjector,
      Provider<CompositeDisposable> compositeDisposableProvider) {
    this.audioRecordPresenterImplMembersInjector = audioRecordPresenterImplMembersInjector;
    this.compositeDisposableProvider = compositeDisposableProvider;
  }

  @Override
  public AudioRecordPresenterImpl<V> get() {
    // Construction runs before field injection, so the presenter's constructor cannot yet see
    // injected fields such as mContext.
    return MembersInjectors.injectMembers(
        audioRecordPresenterImplMembersInjector,
        new AudioRecordPresenterImpl<V>(compositeDisposableProvider.get()));
  }

  public static <V extends AudioRecordMVPView> Factory<AudioRecordPresenterImpl<V>> create(
      MembersInjector<AudioRecordPresenterImpl<V>> audioRecordPresenterImplMembersInjector,
      Provider<CompositeDisposable> compositeDisposableProvider) {
    return new AudioRecordPresenterImpl_Factory<V>(
        audioRecordPresenterImplMembersInjector, compositeDisposableProvider);
  }
}
