package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A device that the server knows for the user: its name, the token it registered with, and
 * whether it gets push notifications. Two devices are the same when their ids are.
 */
public class Device implements XmlParsable {
    /**
     * Keys of values kept in SharedPrefs; changing them loses what is already stored.
     */
    private static final String PN_STATUS = "Device.PnStatus";
    private static final String PN_ENABLED = "Device.PnEnabled";
    private static final String PN_STATUS_CHANGED = "Device.PnStatusChanged";

    private String id;
    private String name;
    private String deviceToken;
    private String username;
    private String userId;
    /**
     * A parsed device with no PnStatus element is OFF.
     */
    private PnStatus pnStatus = PnStatus.OFF;

    /**
     * Whether a device gets push notifications; for this device, whether the user wants them,
     * UNKNOWN until the app has set it.
     */
    public enum PnStatus {
        UNKNOWN,
        ON,
        OFF
    }

    public Device() {
    }

    /**
     * userId is not set here and stays null.
     */
    public Device(String id, String name, String deviceToken, String username, PnStatus pnStatus) {
        this.id = id;
        this.name = name;
        this.deviceToken = deviceToken;
        this.username = username;
        this.pnStatus = pnStatus;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("Id")) {
                id = parser.nextText();
            } else if (tag.equalsIgnoreCase("Name")) {
                name = parser.nextText();
            } else if (tag.equalsIgnoreCase("DeviceToken")) {
                deviceToken = parser.nextText();
            } else if (tag.equalsIgnoreCase("Username")) {
                username = parser.nextText();
            } else if (tag.equalsIgnoreCase("UserId")) {
                userId = parser.nextText();
            } else if (tag.equalsIgnoreCase("PnStatus")) {
                // Only "ON", in any case, gives ON; any other text gives OFF, so a parsed device
                // is never UNKNOWN.
                pnStatus = "ON".equalsIgnoreCase(parser.nextText()) ? PnStatus.ON : PnStatus.OFF;
            }
        });
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The account that registered the device.
     */
    public String getUserId() {
        return userId;
    }

    public PnStatus getPnStatus() {
        return pnStatus;
    }

    @Override
    public boolean equals(Object other) {
        // A device without an id equals no device, itself included, so lookups by equals never
        // find it.
        return other instanceof Device && id != null && id.equals(((Device) other).id);
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, matching equals.
        return id == null ? 0 : id.hashCode();
    }

    public static PnStatus loadPnStatus() {
        // Stored as the constant's name, so renaming a constant makes valueOf throw
        // IllegalArgumentException on a value stored before; UNKNOWN until storePnStatus is
        // called.
        return PnStatus.valueOf(SharedPrefs.getString(PN_STATUS, PnStatus.UNKNOWN.name()));
    }

    public static void storePnStatus(PnStatus status) {
        SharedPrefs.putString(PN_STATUS, status.name());
    }

    /**
     * Whether the server was last told to send push notifications to this device.
     */
    public static boolean isPnEnabled() {
        // False until setPnEnabled is first called.
        return SharedPrefs.getBoolean(PN_ENABLED, false);
    }

    public static void setPnEnabled(boolean enabled) {
        SharedPrefs.putBoolean(PN_ENABLED, enabled);
    }

    /**
     * Records whether this device's push notification setting was changed by the user.
     */
    public static void setPnStatusChanged(boolean changed) {
        SharedPrefs.putBoolean(PN_STATUS_CHANGED, changed);
    }
}
