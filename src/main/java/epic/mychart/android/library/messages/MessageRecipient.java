/*
 * Describes a possible message recipient, built from server XML by parse, from a provider chosen
 * elsewhere in the app, or from a Parcel. The name shown depends on the organization:
 * getDisplayName adds the organization's name only for an external one, and prepareForDisplay
 * stores that text so toString returns it. matches lets a recipient found under a different id be
 * treated as the same one when name and organization agree.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * Someone a message can be sent to: a provider or a pool of staff. The id is what a message's "To"
 * carries; the provider id names the provider behind it.
 */
public class MessageRecipient implements XmlParsable, Parcelable {
    private String id = "";
    private String providerId = "";
    private String name = "";
    private String photoUrl = "";
    private OrganizationInfo organization;
    /**
     * Null until prepareForDisplay runs; toString then falls back to the plain name.
     */
    private String displayName;

    public MessageRecipient() {
    }

    /**
     * The provider that the user chose to write to elsewhere in the app.
     */
    public MessageRecipient(IMessagingComponentAPI.IMessageProvider provider) {
        id = StringUtil.nullToEmpty(provider.getId());
        // A provider chosen this way has one id, used both as the recipient id and the provider
        // id.
        providerId = id;
        name = StringUtil.nullToEmpty(provider.getName());
        photoUrl = StringUtil.nullToEmpty(provider.getPhotoUrl());
        // The organization stays null when the provider has none, which getDisplayName treats like
        // the user's own.
        if (provider.getPEOrganizationForMessage() != null) {
            organization = new OrganizationInfo(provider.getPEOrganizationForMessage());
        }
    }

    /**
     * Reads in the same order writeToParcel writes, including the possibly null organization and
     * display name.
     */
    protected MessageRecipient(Parcel in) {
        id = in.readString();
        providerId = in.readString();
        name = in.readString();
        photoUrl = in.readString();
        organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
        displayName = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * The organization the recipient belongs to; null when it is the user's own.
     */
    public OrganizationInfo getOrganization() {
        return organization;
    }

    /**
     * Replacing the organization doesn't refresh a display name already prepared; call
     * prepareForDisplay again.
     */
    public void setOrganization(OrganizationInfo organization) {
        this.organization = organization;
    }

    /**
     * The name to show: with the organization's name when the recipient belongs to another
     * organization.
     */
    public String getDisplayName(Context context) {
        // Only an organization marked external with a name that isn't blank puts both names into
        // the string resource; an internal organization, a blank organization name or no
        // organization gives the plain name.
        if (organization != null && organization.isExternal() && !StringUtils.isNullOrWhiteSpace(organization.getOrganizationName())) {
            return context.getString(R.string.wp_compose_recipient_at_organization, name, organization.getOrganizationName());
        }
        return name;
    }

    /**
     * Fixes the name that a list of recipients shows for this one.
     */
    public void prepareForDisplay(Context context) {
        displayName = getDisplayName(context);
    }

    /**
     * Whether the other is the same person under another id: the same name, ignoring case, in the
     * same organization.
     */
    public boolean matches(MessageRecipient other) {
        // Null, a blank own name or a different name (compared trimmed and ignoring case) rules
        // out a match at once; so " Pool A" matches "pool a ".
        if (other == null || StringUtils.isNullOrWhiteSpace(name) || !name.trim().equalsIgnoreCase(StringUtil.nullToEmpty(other.name).trim())) {
            return false;
        }
        String organizationId = organization == null ? "" : organization.getOrganizationId();
        String otherOrganizationId = other.organization == null ? "" : other.organization.getOrganizationId();
        // A missing organization id on either side counts as a match, so a recipient without an
        // organization matches one of the same name in any organization; two known ids must be
        // equal ignoring case.
        return organizationId.isEmpty() || otherOrganizationId.isEmpty() || organizationId.equalsIgnoreCase(otherOrganizationId);
    }

    @Override
    public String toString() {
        return displayName != null ? displayName : name;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, child -> {
            switch (StringUtil.toLowerCase(child)) {
                case "id":
                    id = parser.nextText();
                    break;
                case "providerid":
                    providerId = parser.nextText();
                    break;
                case "name":
                    name = parser.nextText();
                    break;
                case "photourl":
                    photoUrl = parser.nextText();
                    break;
                case "organization":
                    // A new OrganizationInfo each time, so a second organization element replaces
                    // the first instead of merging into it.
                    organization = new OrganizationInfo();
                    organization.parse(parser, child);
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
        dest.writeString(id);
        dest.writeString(providerId);
        dest.writeString(name);
        dest.writeString(photoUrl);
        dest.writeParcelable(organization, flags);
        dest.writeString(displayName);
    }

    public static final Creator<MessageRecipient> CREATOR = new Creator<MessageRecipient>() {
        @Override
        public MessageRecipient createFromParcel(Parcel in) {
            return new MessageRecipient(in);
        }

        @Override
        public MessageRecipient[] newArray(int size) {
            return new MessageRecipient[size];
        }
    };
}
