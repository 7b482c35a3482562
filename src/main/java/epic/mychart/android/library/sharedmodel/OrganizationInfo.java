package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * The organization that a piece of the record (a test result, a message) comes from: the user's
 * own or one linked to it.
 */
public class OrganizationInfo implements Parcelable, XmlParsable {
    private String organizationId = "";
    private String organizationName = "";
    private boolean isExternal;
    private PEOrganizationInfo.OrganizationLinkType linkType = PEOrganizationInfo.OrganizationLinkType.Local;
    private String organizationVersion = "";

    public OrganizationInfo() {
    }

    public OrganizationInfo(PEOrganizationInfo source) {
        if (source == null) {
            return;
        }
        organizationId = source.getOrganizationID();
        organizationName = source.getOrganizationName();
        isExternal = source.isExternal();
        linkType = linkTypeOf(source.getOrganizationLinkType());
    }

    protected OrganizationInfo(Parcel in) {
        organizationId = in.readString();
        organizationName = in.readString();
        isExternal = in.readInt() != 0;
        linkType = PEOrganizationInfo.OrganizationLinkType.values()[in.readInt()];
        organizationVersion = in.readString();
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * True when the organization is not the one the user logged in to.
     */
    public boolean isExternal() {
        return isExternal;
    }

    public PEOrganizationInfo.OrganizationLinkType getLinkType() {
        return linkType;
    }

    /**
     * The version of the organization's server, such as "2019".
     */
    public String getOrganizationVersion() {
        return organizationVersion;
    }

    private static PEOrganizationInfo.OrganizationLinkType linkTypeOf(int value) {
        for (PEOrganizationInfo.OrganizationLinkType type : PEOrganizationInfo.OrganizationLinkType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return PEOrganizationInfo.OrganizationLinkType.Local;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        for (int event = parser.next(); XmlParserUtil.isInsideElement(parser, event, elementName); event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (StringUtil.toLowerCase(XmlParserUtil.getTagName(parser))) {
                case "organizationid":
                    organizationId = parser.nextText();
                    break;
                case "organizationname":
                    organizationName = parser.nextText();
                    break;
                case "isexternal":
                    isExternal = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "linktype":
                    linkType = linkTypeOf(Integer.parseInt(parser.nextText().trim()));
                    break;
                case "organizationversion":
                    organizationVersion = parser.nextText();
                    break;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationId);
        dest.writeString(organizationName);
        dest.writeInt(isExternal ? 1 : 0);
        dest.writeInt(linkType.ordinal());
        dest.writeString(organizationVersion);
    }

    public static final Creator<OrganizationInfo> CREATOR = new Creator<OrganizationInfo>() {
        @Override
        public OrganizationInfo createFromParcel(Parcel source) {
            return new OrganizationInfo(source);
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };
}
