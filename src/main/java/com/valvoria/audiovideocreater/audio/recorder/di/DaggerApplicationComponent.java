/*
 * Builds the app's injector tree. The root keeps one class-keyed map for activities and one for
 * services, and each map value hands out a fresh subcomponent builder. Injecting the app object
 * gives it dispatching injectors over those maps. When RecordActivity or AudioRecordService later
 * asks to be injected, the matching builder is seeded with that instance, built, and then fills
 * the instance's fields. The RecordActivity subcomponent holds its own fragment map, and its
 * nested RecordFragment subcomponent reads the activity's cached Context, so fragment injection
 * always runs inside an already built activity subcomponent.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.valvoria.audiovideocreater.AVCApp;
import com.valvoria.audiovideocreater.AVCApp_MembersInjector;
import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity;
import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity_MembersInjector;
import com.valvoria.audiovideocreater.audio.recorder.audiorecording.AudioRecordMVPView;
import com.valvoria.audiovideocreater.audio.recorder.audiorecording.AudioRecordPresenter;
import com.valvoria.audiovideocreater.audio.recorder.audiorecording.AudioRecordPresenterImpl;
import com.valvoria.audiovideocreater.audio.recorder.audiorecording.AudioRecordPresenterImpl_Factory;
import com.valvoria.audiovideocreater.audio.recorder.audiorecording.AudioRecordPresenterImpl_MembersInjector;
import com.valvoria.audiovideocreater.audio.recorder.audiorecording.RecordFragment;
import com.valvoria.audiovideocreater.audio.recorder.audiorecording.RecordFragment_MembersInjector;
import com.valvoria.audiovideocreater.audio.recorder.recordingservice.AudioRecordService;
import com.valvoria.audiovideocreater.audio.recorder.recordingservice.AudioRecordService_MembersInjector;
import com.valvoria.audiovideocreater.audio.recorder.recordingservice.AudioRecorder;
import com.valvoria.audiovideocreater.audio.recorder.recordingservice.AudioRecorder_Factory;
import com.valvoria.audiovideocreater.audio.recorder.recordingservice.AudioRecordingDbmHandler;
import com.valvoria.audiovideocreater.audio.recorder.recordingservice.AudioRecordingDbmHandler_Factory;
import com.valvoria.audiovideocreater.audio.recorder.recordingservice.AudioSaveHelperKt_Factory;

import dagger.MembersInjector;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapProviderFactory;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Map;

import javax.inject.Provider;

/**
 * A {@link dagger.Component} which builds a top-level application injector with common bindings
 * and injects the application instance with framework types injected.
 */
public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Returns a new RecordActivity subcomponent builder on every get(), so each activity instance
   * gets its own subcomponent and its own activity-scoped objects.
   */
  private Provider<ActivityBuilderModule_ContributeMainActivity.RecordActivitySubcomponent.Builder>
      recordActivitySubcomponentBuilderProvider;

  /**
   * Holds the same object as the builder provider, retyped because the map values are declared as
   * injector factory providers.
   */
  private Provider<AndroidInjector.Factory<? extends Activity>>
      bindAndroidInjectorFactoryProvider;

  /**
   * Holds a single entry, RecordActivity.class, which makes it the only activity class this
   * component can inject.
   */
  private Provider<Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>>
      mapOfClassOfAndProviderOfFactoryOfProvider;

  /**
   * Picks an injector by looking up an activity's class in the map above; the app object receives
   * it.
   */
  private Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidInjectorProvider;

  /**
   * Service counterpart of the activity builder provider: each get() yields a new
   * AudioRecordService subcomponent builder.
   */
  private Provider<ServiceBuilderModule_ContributeAudioRecordService.AudioRecordServiceSubcomponent.Builder>
      audioRecordServiceSubcomponentBuilderProvider;

  private Provider<AndroidInjector.Factory<? extends Service>>
      bindAndroidInjectorFactoryProvider2;

  /**
   * Holds a single entry, keyed by AudioRecordService.class.
   */
  private Provider<Map<Class<? extends Service>, Provider<AndroidInjector.Factory<? extends Service>>>>
      mapOfClassOfAndProviderOfFactoryOfProvider2;

  private Provider<DispatchingAndroidInjector<Service>> dispatchingAndroidInjectorProvider2;

  /**
   * Gives the app object both dispatchers: the activity one as the first argument and the service
   * one as the second.
   */
  private MembersInjector<AVCApp> aVCAppMembersInjector;

  /**
   * Every provider is wired once, here, so a built component can inject straight away.
   */
  private DaggerApplicationComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Entry point: chain application(...) and then build().
   */
  public static ApplicationComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Each provider is created before anything that wraps or reads it. The order runs builder
   * provider, then its retyped alias, then the map, then the dispatcher. Swapping two steps would
   * pass a null field into the factory that needs it.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.recordActivitySubcomponentBuilderProvider =
        new dagger.internal.Factory<
            ActivityBuilderModule_ContributeMainActivity.RecordActivitySubcomponent.Builder>() {
          @Override
          public ActivityBuilderModule_ContributeMainActivity.RecordActivitySubcomponent.Builder
              get() {
            return new RecordActivitySubcomponentBuilder();
          }
        };

    // A plain cast with no wrapper works because the builder is an AndroidInjector.Builder, which
    // is itself an AndroidInjector.Factory.
    this.bindAndroidInjectorFactoryProvider =
        (Provider) recordActivitySubcomponentBuilderProvider;

    // builder(1) sizes the map for exactly the one put below.
    this.mapOfClassOfAndProviderOfFactoryOfProvider =
        MapProviderFactory.<
                Class<? extends Activity>, AndroidInjector.Factory<? extends Activity>>
            builder(1)
            .put(RecordActivity.class, bindAndroidInjectorFactoryProvider)
            .build();

    this.dispatchingAndroidInjectorProvider =
        DispatchingAndroidInjector_Factory.create(mapOfClassOfAndProviderOfFactoryOfProvider);

    this.audioRecordServiceSubcomponentBuilderProvider =
        new dagger.internal.Factory<
            ServiceBuilderModule_ContributeAudioRecordService.AudioRecordServiceSubcomponent.Builder>() {
          @Override
          public ServiceBuilderModule_ContributeAudioRecordService.AudioRecordServiceSubcomponent
                  .Builder
              get() {
            return new AudioRecordServiceSubcomponentBuilder();
          }
        };

    this.bindAndroidInjectorFactoryProvider2 =
        (Provider) audioRecordServiceSubcomponentBuilderProvider;

    this.mapOfClassOfAndProviderOfFactoryOfProvider2 =
        MapProviderFactory.<
                Class<? extends Service>, AndroidInjector.Factory<? extends Service>>
            builder(1)
            .put(AudioRecordService.class, bindAndroidInjectorFactoryProvider2)
            .build();

    this.dispatchingAndroidInjectorProvider2 =
        DispatchingAndroidInjector_Factory.create(mapOfClassOfAndProviderOfFactoryOfProvider2);

    this.aVCAppMembersInjector =
        AVCApp_MembersInjector.create(
            dispatchingAndroidInjectorProvider, dispatchingAndroidInjectorProvider2);
  }

  @Override
  public void inject(AVCApp avcApp) {
    // Sets the app object's fields from the two dispatcher providers wired in initialize.
    aVCAppMembersInjector.injectMembers(avcApp);
  }

  /**
   * One builder per activity instance. AndroidInjector.Builder's create path calls seedInstance
   * with the activity and then build().
   */
  private final class RecordActivitySubcomponentBuilder
      extends ActivityBuilderModule_ContributeMainActivity.RecordActivitySubcomponent.Builder {
    private MainActivityModule mainActivityModule;

    private RecordActivity seedInstance;

    @Override
    public ActivityBuilderModule_ContributeMainActivity.RecordActivitySubcomponent build() {
      // No module is ever passed in, so a default MainActivityModule is made here; that class has
      // no fields.
      if (mainActivityModule == null) {
        this.mainActivityModule = new MainActivityModule();
      }
      // The activity is required because the activity Context binding returns it. Without it,
      // build() throws IllegalStateException naming RecordActivity.
      if (seedInstance == null) {
        throw new IllegalStateException(RecordActivity.class.getCanonicalName() + " must be set");
      }
      return new RecordActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(RecordActivity instance) {
      // A null activity fails here with NullPointerException from checkNotNull, before build() can
      // run.
      this.seedInstance = Preconditions.checkNotNull(instance);
    }
  }

  /**
   * Its fields are shared by every fragment subcomponent built under this activity subcomponent.
   */
  private final class RecordActivitySubcomponentImpl
      implements ActivityBuilderModule_ContributeMainActivity.RecordActivitySubcomponent {
    private Provider<RecordActivity> seedInstanceProvider;

    private Provider<Context> provideActivityContextProvider;

    /**
     * Returns a new fragment builder per get(). Each builder is an inner class, so the fragment
     * subcomponent it builds can read this activity subcomponent's fields.
     */
    private Provider<RecordFragmentBuilderModule_ContributeRecordFragment.RecordFragmentSubcomponent
            .Builder>
        recordFragmentSubcomponentBuilderProvider;

    private Provider<AndroidInjector.Factory<? extends Fragment>>
        bindAndroidInjectorFactoryProvider;

    private Provider<
            Map<
                Class<? extends Fragment>,
                Provider<AndroidInjector.Factory<? extends Fragment>>>>
        mapOfClassOfAndProviderOfFactoryOfProvider;

    private Provider<DispatchingAndroidInjector<Fragment>>
        dispatchingAndroidInjectorProvider;

    /**
     * Receives only the fragment dispatcher; the activity's injector gets no other dependency.
     */
    private MembersInjector<RecordActivity> recordActivityMembersInjector;

    @SuppressWarnings("unchecked")
    private RecordActivitySubcomponentImpl(RecordActivitySubcomponentBuilder builder) {
      initialize(builder);
    }

    /**
     * Fragment wiring comes first and the activity Context last. This order is safe because
     * provideActivityContextProvider is read only by fragment subcomponents, which are built later
     * when a fragment is injected, never during this method.
     */
    private void initialize(final RecordActivitySubcomponentBuilder builder) {
      this.recordFragmentSubcomponentBuilderProvider =
          new dagger.internal.Factory<
              RecordFragmentBuilderModule_ContributeRecordFragment.RecordFragmentSubcomponent
                  .Builder>() {
            @Override
            public RecordFragmentBuilderModule_ContributeRecordFragment.RecordFragmentSubcomponent
                    .Builder
                get() {
              return new RecordFragmentSubcomponentBuilder();
            }
          };

      this.bindAndroidInjectorFactoryProvider =
          (Provider) recordFragmentSubcomponentBuilderProvider;

      this.mapOfClassOfAndProviderOfFactoryOfProvider =
          MapProviderFactory.<
                  Class<? extends Fragment>,
                  AndroidInjector.Factory<? extends Fragment>>
              builder(1)
              .put(RecordFragment.class, bindAndroidInjectorFactoryProvider)
              .build();

      this.dispatchingAndroidInjectorProvider =
          DispatchingAndroidInjector_Factory.create(mapOfClassOfAndProviderOfFactoryOfProvider);

      this.recordActivityMembersInjector =
          RecordActivity_MembersInjector.create(dispatchingAndroidInjectorProvider);

      // InstanceFactory returns the seeded activity object on every get().
      this.seedInstanceProvider = InstanceFactory.create(builder.seedInstance);
      // Because the cached value is the activity itself, a RecordFragment in this activity and its
      // presenter's injector both receive that same RecordActivity as Context.
      this.provideActivityContextProvider =
          DoubleCheck.provider(
              MainActivityModule_ProvideActivityContextFactory.create(
                  builder.mainActivityModule, seedInstanceProvider));
    }

    @Override
    public void inject(RecordActivity activity) {
      recordActivityMembersInjector.injectMembers(activity);
    }

    /**
     * Non-static inner class, so the subcomponent it builds can reach
     * RecordActivitySubcomponentImpl.this.provideActivityContextProvider.
     */
    private final class RecordFragmentSubcomponentBuilder
        extends
            RecordFragmentBuilderModule_ContributeRecordFragment.RecordFragmentSubcomponent.Builder {
      private RecordFragmentModule recordFragmentModule;

      private RecordFragment seedInstance;

      @Override
      public
          RecordFragmentBuilderModule_ContributeRecordFragment.RecordFragmentSubcomponent
              build() {
        // A default RecordFragmentModule is made when none was supplied; that class has no fields.
        if (recordFragmentModule == null) {
          this.recordFragmentModule = new RecordFragmentModule();
        }
        // Throws IllegalStateException naming RecordFragment if seedInstance was never called.
        if (seedInstance == null) {
          throw new IllegalStateException(RecordFragment.class.getCanonicalName() + " must be set");
        }
        return new RecordFragmentSubcomponentImpl(this);
      }

      @Override
      public void seedInstance(RecordFragment fragment) {
        this.seedInstance = Preconditions.checkNotNull(fragment);
      }
    }

    /**
     * One instance per fragment injection; its DoubleCheck providers hold the fragment-scoped
     * objects.
     */
    private final class RecordFragmentSubcomponentImpl
        implements
            RecordFragmentBuilderModule_ContributeRecordFragment.RecordFragmentSubcomponent {
      /**
       * Cached per fragment subcomponent, so the presenter and every other consumer in this
       * fragment scope share one CompositeDisposable.
       */
      private Provider<CompositeDisposable> provideCompositeDisposableProvider;

      /**
       * Not wrapped in DoubleCheck. Caching for the presenter comes from
       * provideAudioRecordPresenterProvider below.
       */
      private Provider<AudioRecordPresenterImpl<AudioRecordMVPView>>
          audioRecordPresenterImplProvider;

      private Provider<AudioRecordPresenter<AudioRecordMVPView>>
          provideAudioRecordPresenterProvider;

      private MembersInjector<AudioRecordPresenterImpl<AudioRecordMVPView>>
          audioRecordPresenterImplOfAudioRecordMVPViewMembersInjector;

      private MembersInjector<RecordFragment> recordFragmentMembersInjector;

      @SuppressWarnings("unchecked")
      private RecordFragmentSubcomponentImpl(RecordFragmentSubcomponentBuilder builder) {
        initialize(builder);
      }

      /**
       * Steps follow dependencies. The presenter's members injector and the disposable provider
       * must exist before the presenter factory that takes both. The presenter provider must exist
       * before the fragment injector.
       */
      private void initialize(final RecordFragmentSubcomponentBuilder builder) {
        // Reaches into the enclosing activity subcomponent for its cached Context, so the
        // presenter sees the same Context as the fragment.
        this.audioRecordPresenterImplOfAudioRecordMVPViewMembersInjector =
            AudioRecordPresenterImpl_MembersInjector.create(
                RecordActivitySubcomponentImpl.this.provideActivityContextProvider);

        this.provideCompositeDisposableProvider =
            DoubleCheck.provider(
                RecordFragmentModule_ProvideCompositeDisposableFactory.create(
                    builder.recordFragmentModule));

        this.audioRecordPresenterImplProvider =
            AudioRecordPresenterImpl_Factory.create(
                audioRecordPresenterImplOfAudioRecordMVPViewMembersInjector,
                provideCompositeDisposableProvider);

        // DoubleCheck makes the presenter fragment-scoped: the first get() calls through to the
        // impl factory, and every later get() returns that first object.
        this.provideAudioRecordPresenterProvider =
            DoubleCheck.provider(
                RecordFragmentModule_ProvideAudioRecordPresenterFactory.create(
                    builder.recordFragmentModule, audioRecordPresenterImplProvider));

        // The fragment receives the activity Context and the cached presenter.
        this.recordFragmentMembersInjector =
            RecordFragment_MembersInjector.create(
                RecordActivitySubcomponentImpl.this.provideActivityContextProvider,
                provideAudioRecordPresenterProvider);
      }

      @Override
      public void inject(RecordFragment fragment) {
        recordFragmentMembersInjector.injectMembers(fragment);
      }
    }
  }

  /**
   * No module is listed for this subcomponent, so build() only checks that a service was seeded.
   */
  private final class AudioRecordServiceSubcomponentBuilder
      extends ServiceBuilderModule_ContributeAudioRecordService.AudioRecordServiceSubcomponent
              .Builder {
    private AudioRecordService seedInstance;

    @Override
    public ServiceBuilderModule_ContributeAudioRecordService.AudioRecordServiceSubcomponent
        build() {
      if (seedInstance == null) {
        throw new IllegalStateException(
            AudioRecordService.class.getCanonicalName() + " must be set");
      }
      return new AudioRecordServiceSubcomponentImpl(this);
    }

    @Override
    public void seedInstance(AudioRecordService instance) {
      this.seedInstance = Preconditions.checkNotNull(instance);
    }
  }

  /**
   * Neither provider is wrapped in DoubleCheck, so this subcomponent caches neither the recorder
   * nor the handler between get() calls.
   */
  private final class AudioRecordServiceSubcomponentImpl
      implements
          ServiceBuilderModule_ContributeAudioRecordService.AudioRecordServiceSubcomponent {
    private Provider<AudioRecorder> audioRecorderProvider;

    private Provider<AudioRecordingDbmHandler> audioRecordingDbmHandlerProvider;

    private MembersInjector<AudioRecordService> audioRecordServiceMembersInjector;

    @SuppressWarnings("unchecked")
    private AudioRecordServiceSubcomponentImpl(AudioRecordServiceSubcomponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final AudioRecordServiceSubcomponentBuilder builder) {
      // AudioRecorder's factory takes the AudioSaveHelperKt factory as its dependency.
      this.audioRecorderProvider = AudioRecorder_Factory.create(AudioSaveHelperKt_Factory.create());

      // The noOp members injector performs no field injection on AudioRecordingDbmHandler.
      this.audioRecordingDbmHandlerProvider =
          AudioRecordingDbmHandler_Factory.create(MembersInjectors.<AudioRecordingDbmHandler>noOp());

      this.audioRecordServiceMembersInjector =
          AudioRecordService_MembersInjector.create(audioRecorderProvider, audioRecordingDbmHandlerProvider);
    }

    @Override
    public void inject(AudioRecordService service) {
      audioRecordServiceMembersInjector.injectMembers(service);
    }
  }

  /**
   * Root builder: application is required, and the component cannot be built without it.
   */
  private static final class Builder implements ApplicationComponent.Builder {
    private Application application;

    @Override
    public ApplicationComponent build() {
      if (application == null) {
        // Thrown when build() is called before application(...).
        throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
      }
      return new DaggerApplicationComponent(this);
    }

    @Override
    public Builder application(Application application) {
      // A null argument is rejected at once with NullPointerException; returning this lets calls
      // chain.
      this.application = Preconditions.checkNotNull(application);
      return this;
    }
  }
}
