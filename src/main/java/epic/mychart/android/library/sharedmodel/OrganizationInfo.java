/*
 * Holds which organization a record item comes from and carries it three ways: copied from the
 * core model's organization object, read from a server XML element by parse, and passed between
 * Android components as a Parcel. Every string field starts empty, and the setter and the copy
 * constructor turn null into empty, so readers can compare values without null checks. The link
 * type is kept as the raw integer from the server or the source and is mapped to an enum constant
 * only when getLinkType is called. The Parcel constructor must read the fields in exactly the
 * order writeToParcel writes them.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * The organization that a piece of the record (an appointment, a visit, a result, a message)
 * belongs to: the user's own or an outside one, with the version of that organization's portal.
 */
public class OrganizationInfo implements IParcelable {
    private String organizationId = "";
    private String organizationName = "";
    private boolean isExternal;
    private String logoUrl = "";
    /**
     * Raw integer for the link type. It defaults to the value of Local, so an object built by the
     * empty constructor reads back as Local.
     */
    private int linkType = PEOrganizationInfo.OrganizationLinkType.Local.getValue();
    private String organizationVersion = "";

    public OrganizationInfo() {
    }

    public OrganizationInfo(boolean isExternal) {
        this.isExternal = isExternal;
    }

    /**
     * A copy of the organization as the core components hold it; none gives the user's own.
     */
    public OrganizationInfo(IOrganizationInfo source) {
        // Only a PEOrganizationInfo supplies the ID, name, external flag and logo. Any other
        // implementation leaves those at their defaults and contributes just its link type. The
        // portal version is never taken from the source, so it stays empty.
        if (source instanceof PEOrganizationInfo) {
            PEOrganizationInfo organization = (PEOrganizationInfo) source;
            organizationId = StringUtil.nullToEmpty(organization.getOrganizationID());
            organizationName = StringUtil.nullToEmpty(organization.getOrganizationName());
            isExternal = organization.isExternal();
            logoUrl = StringUtil.nullToEmpty(organization.getLogoUrl());
        }
        if (source != null) {
            linkType = source.getOrganizationLinkType();
        }
    }

    /**
     * Reads back in writeToParcel's order: ID, name, external flag as an int, logo, link type,
     * version. A change to either method must be made to both.
     */
    protected OrganizationInfo(Parcel in) {
        organizationId = in.readString();
        organizationName = in.readString();
        // Any non-zero int reads as true, matching the 1 or 0 that writeToParcel writes.
        isExternal = in.readInt() != 0;
        logoUrl = in.readString();
        linkType = in.readInt();
        organizationVersion = in.readString();
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = StringUtil.nullToEmpty(organizationId);
    }

    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * True for an organization other than the user's own.
     */
    public boolean isExternal() {
        return isExternal;
    }

    public void setIsExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }

    /**
     * The address of the organization's logo; empty when it has none.
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    public PEOrganizationInfo.OrganizationLinkType getLinkType() {
        // Returns the first enum constant whose value equals the stored integer. An integer that
        // no constant carries falls back to Local instead of failing.
        for (PEOrganizationInfo.OrganizationLinkType type : PEOrganizationInfo.OrganizationLinkType.values()) {
            if (type.getValue() == linkType) {
                return type;
            }
        }
        return PEOrganizationInfo.OrganizationLinkType.Local;
    }

    /**
     * The version of the organization's portal, such as "2019"; empty when unknown.
     */
    public String getOrganizationVersion() {
        return organizationVersion;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // Tags are matched without regard to case and every text value is trimmed. The callback
        // does nothing for other tags, and a field whose tag is absent keeps its current value.
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("OrganizationID")) {
                organizationId = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("OrganizationName")) {
                organizationName = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("IsExternal")) {
                // Boolean.parseBoolean gives true only for "true" in any case, so "1", "yes" or an
                // empty text all read as false.
                isExternal = Boolean.parseBoolean(parser.nextText().trim());
            } else if (tag.equalsIgnoreCase("LogoUrl")) {
                logoUrl = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("LinkType")) {
                try {
                    linkType = Integer.parseInt(parser.nextText().trim());
                } catch (NumberFormatException e) {
                    // A non-numeric or empty LinkType text resets the field to Local rather than
                    // aborting the parse.
                    linkType = PEOrganizationInfo.OrganizationLinkType.Local.getValue();
                }
            } else if (tag.equalsIgnoreCase("OrganizationVersion")) {
                organizationVersion = parser.nextText().trim();
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationId);
        dest.writeString(organizationName);
        // Written as 1 or 0 because the Parcel constructor reads it back with readInt.
        dest.writeInt(isExternal ? 1 : 0);
        dest.writeString(logoUrl);
        dest.writeInt(linkType);
        dest.writeString(organizationVersion);
    }

    /**
     * Required by Parcelable; it rebuilds each instance through the Parcel constructor.
     */
    public static final Parcelable.Creator<OrganizationInfo> CREATOR = new Parcelable.Creator<OrganizationInfo>() {
        @Override
        public OrganizationInfo createFromParcel(Parcel in) {
            return new OrganizationInfo(in);
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };
}
