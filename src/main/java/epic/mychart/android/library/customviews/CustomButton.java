package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that can look disabled while it still takes taps, so that a tap can tell the user what
 * is missing instead of doing nothing.
 */
public class CustomButton extends AppCompatButton {
    private static final float DISABLED_ALPHA = 0.4f;

    private boolean pseudoEnabled = true;

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes the button look enabled or disabled; it stays clickable either way.
     */
    public void setPseudoEnabled(boolean enabled) {
        pseudoEnabled = enabled;
        // Only the alpha changes, so the button still receives clicks; 0.4 leaves it faint but
        // readable.
        setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }

    /**
     * Enabling the button also gives it the enabled look.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the look in step with the real state; a later setPseudoEnabled can still make an
        // enabled button look disabled, or the reverse.
        setPseudoEnabled(enabled);
    }
}
