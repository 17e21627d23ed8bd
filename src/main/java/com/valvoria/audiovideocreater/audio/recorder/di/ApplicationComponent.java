/*
 * Root singleton injector. Callers pass the Application to the builder before build(), then call
 * inject on the app object so it receives its activity and service injectors.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import android.app.Application;

import com.valvoria.audiovideocreater.AVCApp;

import dagger.BindsInstance;
import dagger.Component;
import dagger.android.AndroidInjectionModule;

import javax.inject.Singleton;

@Singleton @Component(modules = {ApplicationModule.class,
    AndroidInjectionModule.class, ActivityBuilderModule.class,
    ServiceBuilderModule.class})
public interface ApplicationComponent
{
  @Component.Builder
  public interface Builder
  {
    @BindsInstance Builder application(Application application);

    ApplicationComponent build();
  }

  void inject(AVCApp avcApp);
}
