package epic.mychart.android.library.messages;

import android.content.Context;

import java.util.ArrayList;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * The texts a message screen shows about the people of a message.
 */
public final class MessageFormatter {
    private MessageFormatter() {
    }

    /**
     * The names of the viewers, in the organization's list style, or a note that nobody else can
     * read the message.
     */
    public static CharSequence getViewerListText(Context context, ArrayList<MessageViewer> viewers) {
        // Null and empty are treated alike: the user is told that nobody else can read it.
        if (viewers == null || viewers.isEmpty()) {
            return context.getString(R.string.wp_compose_viewers_none);
        }
        StringBuilder text = new StringBuilder();
        // The separator comes from the organization's strings, so the list follows its style.
        String separator = CustomStrings.getString(context, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY);
        for (MessageViewer viewer : viewers) {
            // The separator goes only between names, so three names give two separators and none
            // at either end.
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(viewer.getName());
        }
        return text;
    }

    /**
     * The recipient's name as a quoted message names its sender; empty for none.
     */
    public static String getRecipientName(MessageRecipient recipient) {
        // A null recipient and a null name both give "".
        return recipient == null ? "" : StringUtil.nullToEmpty(recipient.getName());
    }
}
