/*
 * Reads the server's reply to adding a device from XML. Each child element of the given element
 * fills one field by its tag, matched ignoring case, and other tags fill nothing.
 */
package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The server's answer to adding this device for secondary login: the key a passcode login sends,
 * or the token a biometric login sends.
 */
public class AddDeviceResponse implements XmlParsable {
    /**
     * Starts as failed, so a reply with no Status element counts as a failure.
     */
    private Status status = Status.ADD_DEVICE_FAILED;
    private String deviceKey;
    private String token;

    public enum Status {
        ADD_DEVICE_SUCCEEDED,
        ADD_DEVICE_FAILED
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("Status")) {
                // Only the text ADD_DEVICE_SUCCEEDED, in any case, gives success; any other text
                // gives failure.
                status = Status.ADD_DEVICE_SUCCEEDED.name().equalsIgnoreCase(parser.nextText())
                        ? Status.ADD_DEVICE_SUCCEEDED : Status.ADD_DEVICE_FAILED;
            } else if (tag.equalsIgnoreCase("DeviceKey")) {
                deviceKey = parser.nextText();
            } else if (tag.equalsIgnoreCase("Token")) {
                token = parser.nextText();
            }
        });
    }

    public Status getStatus() {
        return status;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getToken() {
        return token;
    }
}
