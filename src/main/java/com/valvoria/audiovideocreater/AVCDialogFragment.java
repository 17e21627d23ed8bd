/*
 * Shows a confirmation dialog. Its title, message, button label, cancel choice and preference key
 * go into the arguments Bundle built by newInstance, and onCreate reads them back. Submit calls
 * back the host activity by its concrete type. If the activity is none of the four checked types,
 * it calls back the fragment given to setFragment instead. Then, when a key was given, it saves
 * the checkbox state under that key in the "AVC" shared preferences and dismisses. The fragment is
 * a plain field, not part of the Bundle, so a dialog the system recreates has none.
 */
package com.valvoria.audiovideocreater;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valvoria.audiovideocreater.view.activity.AudioActivity;
import com.valvoria.audiovideocreater.view.activity.ImageSliderActivity;
import com.valvoria.audiovideocreater.view.activity.MainActivity;
import com.valvoria.audiovideocreater.view.activity.VideoActivity;
import com.valvoria.audiovideocreater.view.fragment.AudiosFragment;
import com.valvoria.audiovideocreater.view.fragment.ImagesFragment;
import com.valvoria.audiovideocreater.view.fragment.VideosFragment;

import java.util.Objects;

public class AVCDialogFragment extends DialogFragment {

    private String title, message, key, positiveButtonText;
    private boolean withCancel = true;
    private Fragment fragment;
    private CheckBox cbShow;

    /**
     * Neither key nor positiveButtonText may be null, because onViewCreated calls isEmpty on both.
     * Pass an empty key to hide the checkbox and skip the preference write. Pass an empty label to
     * keep the button text from the layout.
     */
    public static AVCDialogFragment newInstance(String title, String message, String positiveButtonText, String key, boolean withCancel) {
        AVCDialogFragment fragment = new AVCDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("positiveButtonText", positiveButtonText);
        bundle.putString("key", key);
        // The "WithCancel" spelling must match the read in onCreate exactly, or getBoolean returns
        // false and the cancel button disappears.
        bundle.putBoolean("WithCancel", withCancel);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Throws if the dialog was built without newInstance, since there are then no arguments to
        // read.
        title = Objects.requireNonNull(bundle).getString("title");
        message = bundle.getString("message");
        key = bundle.getString("key");
        positiveButtonText = bundle.getString("positiveButtonText");
        withCancel = bundle.getBoolean("WithCancel");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirmation_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View itemView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);

        TextView tvTitle = itemView. findViewById(R.id.tvTitle);
        TextView tvMessage = itemView.findViewById(R.id.tvMessage);
        Button btnSubmit, btnCancel;
        btnSubmit = itemView.findViewById(R.id.btnSubmit);

        tvTitle.setText(title);
        tvMessage.setText(message);
        if(!positiveButtonText.isEmpty())
            btnSubmit.setText(positiveButtonText);

        btnSubmit.setOnClickListener(view -> {

            Activity activity = getActivity();

            // A detached dialog just closes, with no callback and no preference write.
            if(activity == null) {
                dismiss();
                return;
            }

            // The activity type is checked before the fragment. When a host matches any of the
            // four types, the setFragment target is never called. A VideoActivity host runs no
            // callback, but the preference is still written below.
            if(activity instanceof MainActivity) {
                ((MainActivity) getActivity()).onSubmitClicked();
            }
            else if(activity instanceof AudioActivity) {
                ((AudioActivity) getActivity()).onSubmitClicked();
            }
            else if(activity instanceof ImageSliderActivity) {
                ((ImageSliderActivity) getActivity()).deleteFile();
            }
            else if(activity instanceof VideoActivity) {
                // Nothing to confirm for the video screen
            }
            else {
                // If setFragment was never called, fragment is null, no branch matches, and submit
                // only saves the preference and dismisses.
                if (fragment instanceof VideosFragment) {
                    ((VideosFragment) fragment).onSubmitClicked();
                } else if (fragment instanceof AudiosFragment) {
                    ((AudiosFragment) fragment).onSubmitClicked();
                } else if (fragment instanceof ImagesFragment) {
                    ((ImagesFragment) fragment).onSubmitClicked();
                }
            }

            // This uses the same non-empty key test as the block that assigns cbShow, so cbShow is
            // set whenever this runs.
            if(!key.isEmpty()) {
                // The checkbox state is saved after the callback has run, whatever the callback
                // did.
                SharedPreferences preferences = activity.getSharedPreferences("AVC", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(key, cbShow.isChecked());
                editor.apply();
            }

            dismiss();
        });

        // When withCancel is false the cancel button is removed from the layout, so Submit is the
        // only button left.
        if(withCancel) {
            btnCancel = itemView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(view -> dismiss());
        } else itemView.findViewById(R.id.btnCancel).setVisibility(View.GONE);

        // The checkbox is made visible only when there is a key to save its state under.
        if(!key.isEmpty()) {
            cbShow = itemView.findViewById(R.id.cbShow);
            cbShow.setVisibility(View.VISIBLE);
        }
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }
}
