package epic.mychart.android.library.messages;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * What a new medical advice message may hold: who it can go to (at the user's organization and at
 * linked ones), the subjects to choose from, and the attachment rules.
 */
public class MessagingSettings implements XmlParsable {
    private AttachmentSettings attachmentSettings;
    private final ArrayList<MessageRecipient> recipients = new ArrayList<>();
    private final ArrayList<MessageRecipient> externalRecipients = new ArrayList<>();
    private final ArrayList<Category> subjects = new ArrayList<>();

    /**
     * The attachment rules; null when the server allows no attachments.
     */
    public AttachmentSettings getAttachmentSettings() {
        return attachmentSettings;
    }

    /**
     * Returns the live list, so a caller's changes alter these settings.
     */
    public ArrayList<MessageRecipient> getRecipients() {
        return recipients;
    }

    public List<MessageRecipient> getExternalRecipients() {
        return externalRecipients;
    }

    /**
     * The subjects to choose from; empty when the user types one.
     */
    public ArrayList<Category> getSubjects() {
        return subjects;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, name -> {
            // Tags are matched case-insensitively.
            switch (StringUtil.toLowerCase(name)) {
                case "attachmentsettings":
                    // A new object each time, so a repeated element replaces the earlier rules.
                    attachmentSettings = new AttachmentSettings();
                    attachmentSettings.parse(parser, name);
                    break;
                case "recipients":
                    // The lists are appended to, never replaced: repeated elements add up, and a
                    // missing one leaves the list empty, not null.
                    recipients.addAll(XmlParserUtil.parseList(parser, "Recipient", name, MessageRecipient.class).getItems());
                    break;
                case "externalrecipients":
                    externalRecipients.addAll(XmlParserUtil.parseList(parser, "Recipient", name, MessageRecipient.class).getItems());
                    break;
                case "subjects":
                    subjects.addAll(XmlParserUtil.parseList(parser, "Subject", name, Category.class).getItems());
                    break;
                default:
                    break;
            }
        });
    }
}
