package epic.mychart.android.library.messages;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

/**
 * Keeps a text field to a length, cutting off what doesn't fit and telling the user why.
 */
public class MaxLengthMessageFilter implements InputFilter {
    private final Context context;
    private final InputFilter.LengthFilter lengthFilter;
    private final String warning;

    /**
     * @param warning what the user is told when typed or pasted text is cut off
     */
    public MaxLengthMessageFilter(Context context, int maxLength, String warning) {
        this.context = context;
        this.lengthFilter = new InputFilter.LengthFilter(maxLength);
        this.warning = warning;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // LengthFilter returns null when the input fits as typed, and otherwise the part that
        // fits, which may be empty. With a maximum of 10, 8 characters typed and 5 pasted, 2 are
        // kept and the user is warned.
        CharSequence result = lengthFilter.filter(source, start, end, dest, dstart, dend);
        if (result != null) {
            Toast.makeText(context, warning, Toast.LENGTH_SHORT).show();
        }
        return result;
    }
}
