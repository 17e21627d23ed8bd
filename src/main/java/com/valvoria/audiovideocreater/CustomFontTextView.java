/*
 * Sets a text view's typeface from an asset file named by the app-namespace customFont attribute.
 * The constructor reads the attribute's raw string and maps it to an AVCFont constant. It then
 * loads that constant's font file from assets. All of this is skipped in the layout editor, where
 * no typeface is applied.
 */
package com.valvoria.audiovideocreater;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

public class CustomFontTextView extends AppCompatTextView {

    private static final String sScheme = "http://schemas.android.com/apk/res-auto";
    private static final String sAttribute = "customFont";

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {
            // A view declared without customFont throws here, so every layout use must set the
            // attribute.
            String fontName = attrs.getAttributeValue(sScheme, sAttribute);
            if(fontName == null)
                throw new IllegalArgumentException("You must provide \"" + sAttribute + "\" for your text view");

            // The name is upper-cased with Locale.US and matched by valueOf, so "roboto_light"
            // selects ROBOTO_LIGHT. A name with no matching constant throws
            // IllegalArgumentException.
            Typeface customFont = AVCFont.fromString(fontName).asTypeface(context);
            setTypeface(customFont);
        }
    }

    enum AVCFont {
        ROBOTO_THIN("fonts/roboto/Roboto_Thin.ttf"),
        ROBOTO_LIGHT("fonts/roboto/roboto_light.ttf"),
        ROBOTO_REGULAR("fonts/roboto/Roboto_Regular.ttf"),
        ROBOTO_BOLD("fonts/roboto/roboto_bold.ttf"),
        ROBOTO_MEDIUM("fonts/roboto/roboto_bold.ttf"),
        TREBUCHET("fonts/trebuchet/Trebuchet_ms.ttf"),
        TREBUCHET_BOLD("fonts/trebuchet/Trebuchet_msbold.ttf");

        private final String fileName;

        AVCFont(String fileName) {
            this.fileName = fileName;
        }

        static AVCFont fromString(String string) {
            // A fixed Locale keeps the upper-casing free of locale-specific case rules, such as
            // the Turkish dotless i.
            return valueOf(string.toUpperCase(Locale.US));
        }

        public Typeface asTypeface(Context context) {
            // Reads the asset again on each call; nothing is cached, so each view builds its own
            // Typeface.
            return Typeface.createFromAsset(context.getAssets(), fileName);
        }
    }
}
