/*
 * Injects the activity's members, including the fragment injector that RecordFragment reads in its
 * onAttach, and then inflates the layout.
 */
package com.valvoria.audiovideocreater.audio.recorder.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valvoria.audiovideocreater.R;

import javax.inject.Inject;

import dagger.android.AndroidInjection;
import dagger.android.DispatchingAndroidInjector;

/**
 * Hosts RecordFragment (activity_record); injected before its fragments attach, since they take
 * their injector from here.
 */
public class RecordActivity extends AppCompatActivity {

    @Inject
    public DispatchingAndroidInjector<Fragment> dispatchingAndroidInjector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection comes before super.onCreate because super.onCreate can restore fragments, and
        // those fragments read dispatchingAndroidInjector when they attach.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
    }
}
