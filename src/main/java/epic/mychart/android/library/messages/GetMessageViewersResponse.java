package epic.mychart.android.library.messages;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * Who can read a new message of the patient's record, and whether the user sees and chooses them.
 * The user (UserWpr) and the patient (PatientWpr) always can.
 */
public class GetMessageViewersResponse implements XmlParsable {
    /**
     * Whether the user is shown who else can read the message.
     */
    public enum MessageViewerSetting {
        Hidden,
        Shown
    }

    /**
     * Whether the user may leave viewers out, making the message confidential to the others.
     */
    public enum ConfidentialitySetting {
        NotAllowed,
        Allowed
    }

    private ArrayList<MessageViewer> viewers = new ArrayList<>();
    private MessageViewerSetting messageViewerSetting = MessageViewerSetting.Hidden;
    private ConfidentialitySetting confidentialitySetting = ConfidentialitySetting.NotAllowed;
    private String userWpr = "";
    private String patientWpr = "";

    /**
     * The viewers of the message replied to, as the reply starts with them: never null, each one
     * once, without the user and the patient, who read it anyway.
     */
    public static ArrayList<MessageViewer> prepareViewers(ArrayList<MessageViewer> viewers, String userWpr, String patientWpr) {
        // A new list every time, even for null input, so the caller may change it freely.
        ArrayList<MessageViewer> prepared = new ArrayList<>();
        if (viewers != null) {
            for (MessageViewer viewer : viewers) {
                // Duplicates are judged by MessageViewer's equals, and the first one is kept in
                // order. Ids are compared exactly, with no trimming or case folding.
                if (!prepared.contains(viewer) && !viewer.getId().equals(userWpr) && !viewer.getId().equals(patientWpr)) {
                    prepared.add(viewer);
                }
            }
        }
        return prepared;
    }

    public ArrayList<MessageViewer> getViewers() {
        return viewers;
    }

    public MessageViewerSetting getMessageViewerSetting() {
        return messageViewerSetting;
    }

    public ConfidentialitySetting getConfidentialitySetting() {
        return confidentialitySetting;
    }

    public String getUserWpr() {
        return userWpr;
    }

    public String getPatientWpr() {
        return patientWpr;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, name -> {
            switch (StringUtil.toLowerCase(name)) {
                case "viewers":
                    // Replaces the list rather than adding to it.
                    viewers = XmlParserUtil.parseList(parser, "Viewer", name, MessageViewer.class).getItems();
                    break;
                case "messageviewersetting":
                    // Anything other than "Shown", in any case, hides the viewers.
                    messageViewerSetting = "Shown".equalsIgnoreCase(parser.nextText().trim()) ? MessageViewerSetting.Shown : MessageViewerSetting.Hidden;
                    break;
                case "confidentialitysetting":
                    // Anything other than "Allowed", in any case, keeps confidentiality off.
                    confidentialitySetting = "Allowed".equalsIgnoreCase(parser.nextText().trim()) ? ConfidentialitySetting.Allowed : ConfidentialitySetting.NotAllowed;
                    break;
                case "userwpr":
                    // Kept untrimmed, since prepareViewers compares viewer ids with it exactly.
                    userWpr = parser.nextText();
                    break;
                case "patientwpr":
                    patientWpr = parser.nextText();
                    break;
                default:
                    break;
            }
        });
    }
}
