// Replacement for hmspicker's HmsPickerBuilder: shows an HmsPickerDialog through the given
// FragmentManager (tag HmsPickerDialog.TAG, "hms_picker") that reports the picked time to the
// handler.
package io.github.deweyreed.hmspicker;

import androidx.fragment.app.FragmentManager;

public class HmsPickerBuilder {
    private final FragmentManager fragmentManager;
    private final HmsPickerDialog.HmsPickHandler handler;
    private int styleResId;

    public HmsPickerBuilder(FragmentManager fragmentManager, HmsPickerDialog.HmsPickHandler handler) {
        this.fragmentManager = fragmentManager;
        this.handler = handler;
    }

    /** Kept only: the stand-in dialog uses the platform dialog look, not the picker style. */
    public HmsPickerBuilder setStyleResId(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    public void show() {
        HmsPickerDialog dialog = new HmsPickerDialog();
        dialog.setHandler(handler);
        dialog.show(fragmentManager, HmsPickerDialog.TAG);
    }
}
