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
 * The organization that a record, result or message belongs to: the user's own (not external) or
 * one linked to it.
 */
public class OrganizationInfo implements XmlParsable, Parcelable {
    private String organizationId = "";
    private String organizationName = "";
    private boolean isExternal;
    private String logoUrl = "";
    private int linkType = PEOrganizationInfo.OrganizationLinkType.Local.getValue();
    private String organizationVersion = "";

    public OrganizationInfo() {
    }

    public OrganizationInfo(boolean isExternal) {
        this.isExternal = isExternal;
    }

    /**
     * A copy of the organization as the core components hold it.
     */
    public OrganizationInfo(PEOrganizationInfo source) {
        if (source != null) {
            organizationId = StringUtil.nullToEmpty(source.getOrganizationID());
            organizationName = StringUtil.nullToEmpty(source.getOrganizationName());
            isExternal = source.isExternal();
            logoUrl = StringUtil.nullToEmpty(source.getLogoUrl());
            linkType = source.getOrganizationLinkType();
        }
    }

    protected OrganizationInfo(Parcel in) {
        organizationId = in.readString();
        organizationName = in.readString();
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

    public boolean isExternal() {
        return isExternal;
    }

    public void setIsExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * How the organization is linked to the user's; Local when the server did not say.
     */
    public PEOrganizationInfo.OrganizationLinkType getLinkType() {
        for (PEOrganizationInfo.OrganizationLinkType type : PEOrganizationInfo.OrganizationLinkType.values()) {
            if (type.getValue() == linkType) {
                return type;
            }
        }
        return PEOrganizationInfo.OrganizationLinkType.Local;
    }

    /**
     * The version of the organization's server, such as "2019"; empty when unknown.
     */
    public String getOrganizationVersion() {
        return organizationVersion;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, name -> {
            switch (name) {
                case "organizationid":
                    organizationId = parser.nextText();
                    break;
                case "organizationname":
                    organizationName = parser.nextText();
                    break;
                case "isexternal":
                    isExternal = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "logourl":
                    logoUrl = parser.nextText();
                    break;
                case "linktype":
                    try {
                        linkType = Integer.parseInt(parser.nextText().trim());
                    } catch (NumberFormatException e) {
                        linkType = PEOrganizationInfo.OrganizationLinkType.Local.getValue();
                    }
                    break;
                case "organizationversion":
                    organizationVersion = parser.nextText();
                    break;
                default:
                    break;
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
        dest.writeInt(isExternal ? 1 : 0);
        dest.writeString(logoUrl);
        dest.writeInt(linkType);
        dest.writeString(organizationVersion);
    }

    public static final Creator<OrganizationInfo> CREATOR = new Creator<OrganizationInfo>() {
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
