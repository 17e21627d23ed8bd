/*
 * Shows a rename dialog. The field is pre-filled with the current file name, and the part before
 * the first dot is selected. Submit passes the edited text and the Files entry to the host or to
 * the fragment given to setFragment, then closes. The dialog renames nothing itself; it only hands
 * the text on.
 */
package com.valvoria.audiovideocreater;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valvoria.audiovideocreater.view.activity.AudioActivity;
import com.valvoria.audiovideocreater.view.fragment.AudiosFragment;
import com.valvoria.audiovideocreater.view.fragment.ImagesFragment;
import com.valvoria.audiovideocreater.view.fragment.VideosFragment;

import java.util.Objects;

/**
 * Has no arguments Bundle. files and fragment are plain fields, so setFiles must be called before
 * the view is created. A dialog the system makes again (rotation, process restore) has neither, so
 * it closes.
 */
public class RenameDialogFragment extends DialogFragment {

    /**
     * This is the entry being renamed, and it is passed back unchanged with the new name.
     */
    private Files files;
    private Fragment fragment;

    public void setFiles(Files files)
    {
        this.files = files;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rename_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View itemView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);
        // The dialog dismisses before any view lookup, so nothing below reads a null entry.
        if (files == null) {
            dismiss();
            return;
        }

        EditText etName = itemView.findViewById(R.id.etName);
        Button btnCancel, btnSubmit;
        btnCancel = itemView.findViewById(R.id.btnCancel);
        btnSubmit = itemView.findViewById(R.id.btnSubmit);

        // getName returns only the last path segment, so the folder cannot be edited here.
        String name = files.getFile().getName();
        etName.setText(name);
        // The split is on a literal dot, and element 0 is the text before the first dot. For
        // "song.final.mp3" this selects "song". A name with no dot is selected in full. For
        // ".nomedia" the selection is empty.
        etName.setSelection(0, name.split("\\.")[0].length());
        etName.requestFocus();

        // getDialog is null when the fragment is shown embedded rather than as a dialog, and
        // requireNonNull then throws.
        Window window = Objects.requireNonNull(getDialog()).getWindow();
        if (window != null) {
            // Opens the keyboard on the already focused name field.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        btnCancel.setOnClickListener(view -> dismiss());

        btnSubmit.setOnClickListener(view -> {
            // An AudioActivity host (MainActivity too) takes priority over the fragment from
            // setFragment. If neither matches, no callback runs, but the dialog still dismisses.
            if(getActivity() instanceof AudioActivity) {
                ((AudioActivity) getActivity()).onNameEntered(etName.getText().toString(), files);
            }
            else {
                // The callbacks get the text exactly as typed, extension included. The text is not
                // checked for being empty or unchanged here.
                if(fragment instanceof VideosFragment) {
                    ((VideosFragment) fragment).onNameEntered(etName.getText().toString(), files);
                }
                else if(fragment instanceof AudiosFragment) {
                    ((AudiosFragment) fragment).onNameEntered(etName.getText().toString(), files);
                }
                else if(fragment instanceof ImagesFragment) {
                    ((ImagesFragment) fragment).onNameEntered(etName.getText().toString(), files);
                }
            }
            dismiss();
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }
}
