package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

/**
 * A button in one of the action styles: bold, plain, or text alone without a background.
 */
public class ActionButton extends AppCompatButton {
    public enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        TERTIARY
    }

    /**
     * Starts as PRIMARY without applying it; typeface and tint stay as the layout set them until
     * setStyle is called.
     */
    private ButtonStyle style = ButtonStyle.PRIMARY;

    public ActionButton(Context context) {
        super(context);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonStyle getStyle() {
        return style;
    }

    public void setStyle(ButtonStyle style) {
        this.style = style;
        // Only PRIMARY is bold.
        setTypeface(null, style == ButtonStyle.PRIMARY ? Typeface.BOLD : Typeface.NORMAL);
        // TERTIARY hides the background with a transparent tint; the other styles pass null, which
        // removes any tint set earlier.
        ViewCompat.setBackgroundTintList(this, style == ButtonStyle.TERTIARY ? ColorStateList.valueOf(Color.TRANSPARENT) : null);
    }
}
