/*
 * Fills a RecordFragment's mContext and audioRecordPresenter fields from two providers stored at
 * construction. injectMembers rejects a null fragment with a NullPointerException. It then asks
 * the Context provider first and the presenter provider second, each once per call.
 */
package com.valvoria.audiovideocreater.audio.recorder.audiorecording;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RecordFragment_MembersInjector implements MembersInjector<RecordFragment> {
  private final Provider<Context> mContextProvider;

  private final Provider<AudioRecordPresenter<AudioRecordMVPView>> audioRecordPresenterProvider;

  public RecordFragment_MembersInjector(
      Provider<Context> mContextProvider,
      Provider<AudioRecordPresenter<AudioRecordMVPView>> audioRecordPresenterProvider) {
    this.mContextProvider = mContextProvider;
    this.audioRecordPresenterProvider = audioRecordPresenterProvider;
  }

  public static MembersInjector<RecordFragment> create(
      Provider<Context> mContextProvider,
      Provider<AudioRecordPresenter<AudioRecordMVPView>> audioRecordPresenterProvider) {
    return new RecordFragment_MembersInjector(mContextProvider, audioRecordPresenterProvider);
  }

  @Override
  public void injectMembers(RecordFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mContext = mContextProvider.get();
    // The presenter comes from its provider on every injection, so whether fragments share one
    // presenter depends on how that provider is scoped.
    instance.audioRecordPresenter = audioRecordPresenterProvider.get();
  }
}
