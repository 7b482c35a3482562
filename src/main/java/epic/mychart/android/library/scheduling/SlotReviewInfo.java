package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.VisitType;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The server's review of a slot before booking: the visit's details, or the code of the reason the
 * slot can't be booked.
 */
public class SlotReviewInfo implements XmlParsable {
    /**
     * Stays empty when the response has no ErrorCode element, which means the slot can be booked.
     */
    private String errorCode = "";
    private VisitType visitType = new VisitType();
    private boolean commentRequired;
    /**
     * The lists are final and parse only adds to them. A second parse or a repeated element adds
     * more entries rather than replacing them.
     */
    private final List<ProviderSlotEntry> providerSlots = new ArrayList<>();
    private String instructions = "";
    private final List<String> warnings = new ArrayList<>();
    private Date date;
    private Date time;

    /**
     * Empty when the slot can be booked; else "slottaken", "duplicatevisit", "anotherappt" or
     * another code.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public VisitType getVisitType() {
        return visitType;
    }

    public boolean isCommentRequired() {
        return commentRequired;
    }

    public List<ProviderSlotEntry> getProviderSlots() {
        return providerSlots;
    }

    public String getInstructions() {
        return instructions;
    }

    /**
     * Codes of the warnings about the visit, such as "referralrequired".
     */
    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * The day of the visit; null when not given.
     */
    public Date getDate() {
        return date;
    }

    /**
     * The time of the visit on its day; null when not given.
     */
    public Date getTime() {
        return time;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("ErrorCode")) {
                errorCode = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("VisitType")) {
                visitType = new VisitType();
                visitType.parse(parser, tag);
            } else if (tag.equalsIgnoreCase("CommentRequired")) {
                // Only "true", in any case, gives true; any other text, including empty, gives
                // false.
                commentRequired = Boolean.parseBoolean(parser.nextText().trim());
            } else if (tag.equalsIgnoreCase("ProviderSlots")) {
                providerSlots.addAll(XmlParserUtil.parseList(parser, "ProviderSlotEntry", tag, ProviderSlotEntry.class).getItems());
            } else if (tag.equalsIgnoreCase("Instructions")) {
                instructions = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("Warnings")) {
                XmlParserUtil.readStrings(parser, XmlPullParser.START_TAG, warnings, tag);
            } else if (tag.equalsIgnoreCase("Date")) {
                // Date and time are read the same way into separate Date objects, one for the day
                // and one for the time of day. Each keeps its last value when repeated.
                date = DateUtil.toDate(parser.nextText().trim());
            } else if (tag.equalsIgnoreCase("Time")) {
                time = DateUtil.toDate(parser.nextText().trim());
            }
        });
    }
}
