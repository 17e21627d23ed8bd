/*
 * Hosts a single camera fragment in R.id.container, chosen by the launching intent's action.
 * STILL_CAPTURE loads Camera2BasicFragment and RECORD_VIDEO loads Camera2VideoFragment.
 */
package com.valvoria.audiovideocreater.camera;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoria.audiovideocreater.R;

public class CameraActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Runs only on first creation. After recreation the fragment manager restores the existing
        // fragment, and replacing it here would discard the restored one.
        if (null == savedInstanceState) {
            String action = getIntent().getAction();
            // A null or unrecognised action leaves the container empty.
            if (action != null) {
                if (action.equals("STILL_CAPTURE")) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container,  Camera2BasicFragment.newInstance())
                            .commit();
                } else if (action.equals("RECORD_VIDEO")) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Camera2VideoFragment.newInstance())
                            .commit();
                }
            }
        }
    }
}
