package epic.mychart.android.library.messages;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Which viewers a new message shows and sends.
 */
public final class ViewerUtil {
    private ViewerUtil() {
    }

    /**
     * The "Viewers" value of a send request: the account ids of all who may read the message (the
     * user, the patient and the chosen viewers), comma-separated; empty when the server offered no
     * viewers.
     */
    public static String getViewersRequestValue(ArrayList<MessageViewer> selected, ArrayList<MessageViewer> all, String userWpr, String patientWpr) {
        // Empty whenever no viewers were offered, even when the user and patient ids are given.
        if (all == null || all.isEmpty()) {
            return "";
        }
        List<String> ids = new ArrayList<>();
        // The user comes first, then the patient. Null, empty or repeated ids are skipped, as when
        // the user is the patient. For example, user "1", patient "1" and chosen viewers "2" and
        // "3" give "1,2,3".
        for (String wpr : new String[]{userWpr, patientWpr}) {
            if (wpr != null && !wpr.isEmpty() && !ids.contains(wpr)) {
                ids.add(wpr);
            }
        }
        // Chosen ids follow the order of all, not of selected. selected must be non-null here.
        for (MessageViewer viewer : all) {
            if (selected.contains(viewer) && !ids.contains(viewer.getId())) {
                ids.add(viewer.getId());
            }
        }
        return String.join(",", ids);
    }

    /**
     * The viewers the user is shown: all but the user and the patient when the setting shows them
     * or the user may leave some out (one can't leave out whom one doesn't see), else none.
     */
    public static Collection<MessageViewer> getDisplayedViewers(Context context, ArrayList<MessageViewer> viewers, GetMessageViewersResponse.MessageViewerSetting setting,
                                                                GetMessageViewersResponse.ConfidentialitySetting confidentiality, String userWpr, String patientWpr) {
        List<MessageViewer> displayed = new ArrayList<>();
        boolean shown = setting == GetMessageViewersResponse.MessageViewerSetting.Shown
                || confidentiality == GetMessageViewersResponse.ConfidentialitySetting.Allowed;
        // A null viewer list gives an empty result.
        if (!shown || viewers == null) {
            return displayed;
        }
        displayed.addAll(GetMessageViewersResponse.prepareViewers(viewers, userWpr, patientWpr));
        return displayed;
    }
}
