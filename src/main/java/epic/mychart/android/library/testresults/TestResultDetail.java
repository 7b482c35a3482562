package epic.mychart.android.library.testresults;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.messages.MessageRecipient;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * A test result's details as the server sends them ("TestDetail"), with whom the patient may ask
 * about it.
 */
public class TestResultDetail implements XmlParsable {
    /**
     * Whom a question about the result can be sent to.
     */
    public static class MessagingInfo implements XmlParsable {
        private final ArrayList<MessageRecipient> recipients = new ArrayList<>();

        public ArrayList<MessageRecipient> getRecipients() {
            return recipients;
        }

        @Override
        public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
            XmlParserUtil.readChildren(parser, elementName, name -> {
                if (name.equalsIgnoreCase("recipients")) {
                    recipients.addAll(XmlParserUtil.parseList(parser, "Recipient", name, MessageRecipient.class).getItems());
                }
            });
        }
    }

    private boolean hasError;
    private String errorMessage = "";
    private String name = "";
    private Date resultDate;
    private boolean isDateOnly;
    private OrganizationInfo organization = new OrganizationInfo();
    private boolean webDetailEnabled;
    private String encryptedOrderId = "";
    private boolean usesRemoteMessaging;
    private MessagingInfo messagingInfo;

    public boolean hasError() {
        return hasError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getName() {
        return name;
    }

    /**
     * When the result came; null when the server gave no date.
     */
    public Date getResultDate() {
        return resultDate;
    }

    /**
     * Whether the result's time of day is unknown, so that only its date means anything.
     */
    public boolean isDateOnly() {
        return isDateOnly;
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public void setOrganization(OrganizationInfo organization) {
        this.organization = organization == null ? new OrganizationInfo() : organization;
    }

    public boolean isWebDetailEnabled() {
        return webDetailEnabled;
    }

    public String getEncryptedOrderId() {
        return encryptedOrderId;
    }

    /**
     * Whether questions about the result go through the organization's own messaging, at its
     * server, instead of the app's message screen.
     */
    public boolean usesRemoteMessaging() {
        return usesRemoteMessaging;
    }

    /**
     * Whom to ask about the result; null when the server gave nobody.
     */
    public MessagingInfo getMessagingInfo() {
        return messagingInfo;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, child -> {
            switch (StringUtil.toLowerCase(child)) {
                case "haserror":
                    hasError = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "errormessage":
                    errorMessage = parser.nextText();
                    break;
                case "name":
                    name = parser.nextText();
                    break;
                case "resultdate":
                    resultDate = DateUtil.toDate(parser.nextText());
                    break;
                case "isdateonly":
                    isDateOnly = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "organization":
                    organization.parse(parser, child);
                    break;
                case "webdetailenabled":
                    webDetailEnabled = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "encryptedorderid":
                    encryptedOrderId = parser.nextText();
                    break;
                case "usesremotemessaging":
                    usesRemoteMessaging = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "messaginginfo":
                    messagingInfo = new MessagingInfo();
                    messagingInfo.parse(parser, child);
                    break;
                default:
                    break;
            }
        });
    }
}
