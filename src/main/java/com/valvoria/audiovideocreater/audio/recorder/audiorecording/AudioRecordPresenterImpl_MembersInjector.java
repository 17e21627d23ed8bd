/*
 * Sets the mContext field of an AudioRecordPresenterImpl, for any view type V, from a stored
 * Context provider. The factory calls injectMembers right after it constructs a presenter.
 * injectMContext sets the same field for a caller that holds its own provider.
 */
package com.valvoria.audiovideocreater.audio.recorder.audiorecording;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AudioRecordPresenterImpl_MembersInjector<V extends AudioRecordMVPView>
    implements MembersInjector<AudioRecordPresenterImpl<V>> {
  private final Provider<Context> mContextProvider;

  public AudioRecordPresenterImpl_MembersInjector(Provider<Context> mContextProvider) {
    this.mContextProvider = mContextProvider;
  }

  public static <V extends AudioRecordMVPView> MembersInjector<AudioRecordPresenterImpl<V>> create(
      Provider<Context> mContextProvider) {
    return new AudioRecordPresenterImpl_MembersInjector<V>(mContextProvider);
  }

  @Override
  public void injectMembers(AudioRecordPresenterImpl<V> instance) {
    // A null presenter is rejected before the Context provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mContext = mContextProvider.get();
  }

  public static <V extends AudioRecordMVPView> void injectMContext(
      AudioRecordPresenterImpl<V> instance, Provider<Context> mContextProvider) {
    instance.mContext = mContextProvider.get();
  }
}
