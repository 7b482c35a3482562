package epic.mychart.android.library.testresults;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.messages.MessageRecipient;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * The details of one test result, read from the server's TestDetail element: what was tested,
 * when, the values found, the reports written about it, the scans attached to it and whom the
 * patient may ask about it.
 */
public class TestResultDetail implements XmlParsable {
    /**
     * Whom a question about the result can be sent to.
     */
    public static class MessagingInfo implements XmlParsable {
        /**
         * Final and only ever appended to, so a second Recipients element adds to the first rather
         * than replacing it.
         */
        private final ArrayList<MessageRecipient> recipients = new ArrayList<>();

        public ArrayList<MessageRecipient> getRecipients() {
            return recipients;
        }

        @Override
        public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
            // Only a "recipients" child is read, matched ignoring case; other children leave the
            // list unchanged.
            XmlParserUtil.readChildren(parser, elementName, name -> {
                if (name.equalsIgnoreCase("recipients")) {
                    recipients.addAll(XmlParserUtil.parseList(parser, "Recipient", name, MessageRecipient.class).getItems());
                }
            });
        }
    }

    /**
     * One measured value of the result, such as the hemoglobin of a blood count.
     */
    public static class Component implements XmlParsable {
        /**
         * Empty defaults keep the getters from returning null when the server leaves an element
         * out.
         */
        private String name = "";
        private String value = "";
        private String units = "";
        private String referenceRange = "";
        /**
         * True only when the element's trimmed text is "true" in any case. "1", "yes" or a missing
         * element all give false.
         */
        private boolean isAbnormal;
        private String group = "";

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getUnits() {
            return units;
        }

        public String getReferenceRange() {
            return referenceRange;
        }

        public boolean isAbnormal() {
            return isAbnormal;
        }

        /**
         * The panel that the value belongs to, such as "Red cells"; empty when it has none.
         */
        public String getGroup() {
            return group;
        }

        @Override
        public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
            XmlParserUtil.readChildren(parser, elementName, tag -> {
                // Tags are lowercased before matching, so every case label must be lowercase.
                switch (StringUtil.toLowerCase(tag)) {
                    case "name":
                        name = parser.nextText();
                        break;
                    case "value":
                        value = parser.nextText();
                        break;
                    case "units":
                        units = parser.nextText();
                        break;
                    case "referencerange":
                        referenceRange = parser.nextText();
                        break;
                    case "isabnormal":
                        isAbnormal = Boolean.parseBoolean(parser.nextText().trim());
                        break;
                    // Components without a group keep "", and the factory gathers all of them into
                    // one section under that key.
                    case "group":
                        group = parser.nextText();
                        break;
                }
            });
        }
    }

    private String id = "";
    private String name = "";
    /**
     * Null when the server sends no ResultDate.
     */
    private Date resultDate;
    private boolean isDateOnly;
    private String encryptedOrderId = "";
    private boolean isWebDetailEnabled;
    private boolean usesRemoteMessaging;
    private boolean hasError;
    private String errorMessage = "";
    /**
     * Never null. Parsing fills this object in place, and setOrganization replaces a null with a
     * fresh one, so the summary section can read it unchecked.
     */
    private OrganizationInfo organization = new OrganizationInfo();
    /**
     * Components and scans are appended across repeated list elements, never cleared.
     */
    private final List<Component> components = new ArrayList<>();
    private String narrative = "";
    private String impression = "";
    private final List<TestScan> scans = new ArrayList<>();
    /**
     * Null unless a MessagingInfo element arrives; a later one replaces an earlier one.
     */
    private MessagingInfo messagingInfo;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getResultDate() {
        return resultDate;
    }

    /**
     * True when the result's time of day is not known, only its date.
     */
    public boolean isDateOnly() {
        return isDateOnly;
    }

    /**
     * The order's id as the web pages take it (the web detail page's eorderid).
     */
    public String getEncryptedOrderId() {
        return encryptedOrderId;
    }

    /**
     * True when the organization shows this result on its web detail page rather than in the app.
     */
    public boolean isWebDetailEnabled() {
        return isWebDetailEnabled;
    }

    /**
     * True when questions about the result go to its organization through the remote messaging of
     * the user's own.
     */
    public boolean usesRemoteMessaging() {
        return usesRemoteMessaging;
    }

    /**
     * True when the server answered with an error instead of the details.
     */
    public boolean hasError() {
        return hasError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public void setOrganization(OrganizationInfo organization) {
        // Keeps getOrganization non-null, which the summary section relies on.
        this.organization = organization == null ? new OrganizationInfo() : organization;
    }

    public List<Component> getComponents() {
        return components;
    }

    public String getNarrative() {
        return narrative;
    }

    public String getImpression() {
        return impression;
    }

    /**
     * The scans attached to the result, without their files.
     */
    public List<TestScan> getScans() {
        return scans;
    }

    /**
     * Whom to ask about the result; null when the server gave nobody.
     */
    public MessagingInfo getMessagingInfo() {
        return messagingInfo;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            switch (StringUtil.toLowerCase(tag)) {
                case "id":
                    id = parser.nextText();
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
                case "encryptedorderid":
                    encryptedOrderId = parser.nextText();
                    break;
                case "iswebdetailenabled":
                    isWebDetailEnabled = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "usesremotemessaging":
                    usesRemoteMessaging = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "haserror":
                    hasError = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "errormessage":
                    errorMessage = parser.nextText();
                    break;
                case "organization":
                    // Writes into the current organization object. If setOrganization ran before
                    // parsing, the object it set is the one filled.
                    organization.parse(parser, tag);
                    break;
                case "components":
                    // Items are Component elements inside the Components element.
                    components.addAll(XmlParserUtil.parseList(parser, "Component", tag, Component.class).getItems());
                    break;
                case "narrative":
                    narrative = parser.nextText();
                    break;
                case "impression":
                    impression = parser.nextText();
                    break;
                case "scans":
                    // Scans listed here carry id and name; their bytes come only from the separate
                    // scan request.
                    scans.addAll(XmlParserUtil.parseList(parser, "TestScan", tag, TestScan.class).getItems());
                    break;
                case "messaginginfo":
                    // A new object each time, so recipients from an earlier MessagingInfo element
                    // are dropped.
                    messagingInfo = new MessagingInfo();
                    messagingInfo.parse(parser, tag);
                    break;
            }
        });
    }
}
