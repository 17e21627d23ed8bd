/*
 * Adapts provideAudioRecordPresenter into a Provider. Each get() asks the wrapped implementation
 * provider for a presenter, passes it through the module and rejects a null result. The factory
 * itself caches nothing, so scoping depends on the caller wrapping it, as the fragment
 * subcomponent does with DoubleCheck. create builds an instance from a module and an
 * implementation provider, and the proxy calls the module method directly.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import com.valvoria.audiovideocreater.audio.recorder.audiorecording.AudioRecordMVPView;
import com.valvoria.audiovideocreater.audio.recorder.audiorecording.AudioRecordPresenter;
import com.valvoria.audiovideocreater.audio.recorder.audiorecording.AudioRecordPresenterImpl;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * This is the implementation for provideAudioRecordPresenter
 */
public final class RecordFragmentModule_ProvideAudioRecordPresenterFactory implements Factory<AudioRecordPresenter<AudioRecordMVPView>> {
  private final RecordFragmentModule module;

  private final Provider<AudioRecordPresenterImpl<AudioRecordMVPView>> audioRecordPresenterProvider;

  public RecordFragmentModule_ProvideAudioRecordPresenterFactory(
      RecordFragmentModule module,
      Provider<AudioRecordPresenterImpl<AudioRecordMVPView>> audioRecordPresenterProvider) {
    this.module = module;
    this.audioRecordPresenterProvider = audioRecordPresenterProvider;
  }

  @Override
  public AudioRecordPresenter<AudioRecordMVPView> get() {
    // The implementation provider is called once per get(); repeated calls share an object only if
    // an outer cache wraps this factory.
    AudioRecordPresenter<AudioRecordMVPView> provided =
        module.provideAudioRecordPresenter(audioRecordPresenterProvider.get());
    // A null result throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        provided, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AudioRecordPresenter<AudioRecordMVPView>> create(
      RecordFragmentModule module,
      Provider<AudioRecordPresenterImpl<AudioRecordMVPView>> audioRecordPresenterProvider) {
    return new RecordFragmentModule_ProvideAudioRecordPresenterFactory(
        module, audioRecordPresenterProvider);
  }

  /** Proxies {@link RecordFragmentModule#provideAudioRecordPresenter(AudioRecordPresenterImpl)}. */
  public static AudioRecordPresenter<AudioRecordMVPView> proxyProvideAudioRecordPresenter(
      RecordFragmentModule instance,
      AudioRecordPresenterImpl<AudioRecordMVPView> presenter) {
    // Calls the module directly and, unlike get(), does no null check.
    return instance.provideAudioRecordPresenter(presenter);
  }
}
