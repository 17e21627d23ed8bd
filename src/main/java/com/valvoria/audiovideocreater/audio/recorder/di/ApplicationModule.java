/*
 * Supplies the application-level Context as a singleton under the ApplicationContext qualifier,
 * taken from the Application bound into the root component.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import android.app.Application;
import android.content.Context;

import com.valvoria.audiovideocreater.audio.recorder.di.qualifiers.ApplicationContext;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class ApplicationModule
{
  @ApplicationContext @Provides @Singleton Context provideApplicationContext(Application application)
  {
    return application.getApplicationContext();
  }
}
