/*
 * Supplies the RecordActivity itself as the ActivityContext-qualified Context. @ActivityScope
 * caches it once per activity subcomponent, so fragment-level objects receive their hosting
 * activity.
 */
package com.valvoria.audiovideocreater.audio.recorder.di;

import android.content.Context;

import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity;
import com.valvoria.audiovideocreater.audio.recorder.di.qualifiers.ActivityContext;
import com.valvoria.audiovideocreater.audio.recorder.di.scopes.ActivityScope;

import dagger.Module;
import dagger.Provides;

@Module
public class MainActivityModule
{
  @ActivityContext @ActivityScope @Provides Context provideActivityContext(RecordActivity recordActivity)
  {
    return recordActivity;
  }
}
