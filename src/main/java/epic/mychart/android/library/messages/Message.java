/*
 * Keeps one list entry of a message, filled by parse from a message element whose child tags are
 * matched without regard to case. Text fields are stored as the server sent them, untrimmed, while
 * the type and read flag are trimmed and converted, falling back to a plain reply and unread when
 * missing or malformed. MessageType maps between the numbers and the kinds in both directions.
 */
package epic.mychart.android.library.messages;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * A message of the patient's record, as a list of messages shows it.
 */
public class Message implements XmlParsable {
    /**
     * The kinds of message, by the numbers that a message's "Type" and the app's saved state use.
     */
    public enum MessageType {
        kMessageTypeReply(0),
        kMessageTypeMedicalAdvice(1),
        kMessageTypeCustomerService(2),
        kMessageTypeEvisit(3);

        /**
         * The number stored and sent for the kind; getEnum turns it back into the kind.
         */
        private final int value;

        MessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The type with the value; a plain reply for an unknown one.
         */
        public static MessageType getEnum(int value) {
            // Searches all kinds in order; for example 2 gives kMessageTypeCustomerService and 9
            // gives kMessageTypeReply.
            for (MessageType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return kMessageTypeReply;
        }
    }

    private String id = "";
    private String subject = "";
    private String from = "";
    private String date = "";
    /**
     * Stays a plain reply when the element has no type.
     */
    private MessageType type = MessageType.kMessageTypeReply;
    private boolean read;

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * The sender's name.
     */
    public String getFrom() {
        return from;
    }

    /**
     * When it was sent, as the server wrote it.
     */
    public String getDate() {
        return date;
    }

    public MessageType getType() {
        return type;
    }

    public boolean isRead() {
        return read;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, name -> {
            switch (StringUtil.toLowerCase(name)) {
                case "id":
                    id = parser.nextText();
                    break;
                case "subject":
                    subject = parser.nextText();
                    break;
                case "from":
                    from = parser.nextText();
                    break;
                case "date":
                    date = parser.nextText();
                    break;
                case "type":
                    try {
                        // Trimmed so " 3 " parses to kMessageTypeEvisit; a blank or non-numeric
                        // type falls back to a plain reply below.
                        type = MessageType.getEnum(Integer.parseInt(parser.nextText().trim()));
                    } catch (NumberFormatException e) {
                        type = MessageType.kMessageTypeReply;
                    }
                    break;
                case "read":
                    // True only for "true" in any case; anything else leaves the message unread.
                    read = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                default:
                    break;
            }
        });
    }
}
