package epic.mychart.android.library.messages;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

/**
 * Keeps a text field within a length: what is typed or pasted beyond it is cut off, and the user
 * is told with the warning.
 */
public class MaxLengthMessageFilter implements InputFilter {
    private final Context context;
    private final int maxLength;
    private final String warning;

    public MaxLengthMessageFilter(Context context, int maxLength, String warning) {
        this.context = context.getApplicationContext();
        this.maxLength = maxLength;
        this.warning = warning;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int room = maxLength - (dest.length() - (dend - dstart));
        if (room >= end - start) {
            return null;
        }
        ToastUtil.makeText(context, warning, Toast.LENGTH_SHORT).show();
        if (room <= 0) {
            return "";
        }
        int cut = start + room;
        // Don't split a surrogate pair
        if (Character.isHighSurrogate(source.charAt(cut - 1))) {
            cut--;
        }
        return source.subSequence(start, cut);
    }
}
