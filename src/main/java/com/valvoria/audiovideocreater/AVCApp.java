/*
 * Builds the Dagger application component in onCreate and lets it fill the two dispatching
 * injectors. The activity and service injector getters hand those injectors to AndroidInjection,
 * which RecordActivity and AudioRecordService call to get their own fields filled.
 */
package com.valvoria.audiovideocreater;

import android.app.Activity;
import android.app.Application;
import android.app.Service;

import com.valvoria.audiovideocreater.audio.recorder.di.DaggerApplicationComponent;

import javax.inject.Inject;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasActivityInjector;
import dagger.android.HasServiceInjector;

/**
 * The Application: builds the Dagger component and hands its activity and service injectors to
 * AndroidInjection.
 */
public class AVCApp extends Application implements HasActivityInjector, HasServiceInjector {
    @Inject
    DispatchingAndroidInjector<Activity> dispatchingAndroidActivityInjector;

    @Inject
    DispatchingAndroidInjector<Service> dispatchingAndroidServiceInjector;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any activity or service is injected; until it has run, both fields are
        // null and the getters return null.
        DaggerApplicationComponent.builder().application(this).build().inject(this);
    }

    @Override
    public AndroidInjector<Activity> activityInjector() {
        return dispatchingAndroidActivityInjector;
    }

    @Override
    public AndroidInjector<Service> serviceInjector() {
        return dispatchingAndroidServiceInjector;
    }
}
