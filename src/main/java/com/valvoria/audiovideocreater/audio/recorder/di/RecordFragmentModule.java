/*
 * Fragment-scoped bindings for RecordFragment. Each fragment subcomponent gets a fresh
 * CompositeDisposable, and the presenter interface is bound to its concrete implementation.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import com.valvoria.audiovideocreater.audio.recorder.audiorecording.AudioRecordMVPView;
import com.valvoria.audiovideocreater.audio.recorder.audiorecording.AudioRecordPresenter;
import com.valvoria.audiovideocreater.audio.recorder.audiorecording.AudioRecordPresenterImpl;
import com.valvoria.audiovideocreater.audio.recorder.di.scopes.FragmentScope;

import dagger.Module;
import dagger.Provides;

import io.reactivex.disposables.CompositeDisposable;

@Module
class RecordFragmentModule
{
  @FragmentScope @Provides CompositeDisposable provideCompositeDisposable()
  {
    return new CompositeDisposable();
  }

  @FragmentScope @Provides AudioRecordPresenter<AudioRecordMVPView> provideAudioRecordPresenter(
      AudioRecordPresenterImpl<AudioRecordMVPView> presenter)
  {
    return presenter;
  }
}
