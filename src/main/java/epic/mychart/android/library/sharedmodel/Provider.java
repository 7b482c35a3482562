package epic.mychart.android.library.sharedmodel;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.ServerSettings;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Serializable;

/**
 * A provider (doctor, nurse, ...) that a patient sees, with the address of the provider's photo.
 */
public class Provider implements XmlParsable, Serializable, ICacheableImageDataSource {
    /**
     * Fields start as "" so that getters and getDisplayName never meet null.
     */
    private String name = "";
    private String photoUrl = "";
    private String specialty = "";
    private String credentialDisplayText = "";

    public Provider() {
    }

    /**
     * A provider as another component describes it. Only what the app shows of a provider is kept:
     * the name (with its credentials when given), the specialty and the photo's address; the
     * provider's relation to the patient (referral, preferred, on call, primary care) and the
     * visit are not.
     */
    public Provider(String providerId, String providerName, String specialty, String locationName, String originalProviderId,
                    boolean isReferral, boolean isPreferred, boolean isOnCallProvider, boolean isPCP, String visitId, boolean loadLazy,
                    String mobileImageUrl, String credentialDisplayText, boolean isExternal) {
        // Null or blank arguments become "", and the rest are trimmed. For example, " Jane Doe "
        // is kept as "Jane Doe".
        this.name = StringUtils.isNullOrWhiteSpace(providerName) ? "" : providerName.trim();
        this.specialty = StringUtils.isNullOrWhiteSpace(specialty) ? "" : specialty.trim();
        this.photoUrl = StringUtils.isNullOrWhiteSpace(mobileImageUrl) ? "" : mobileImageUrl.trim();
        this.credentialDisplayText = StringUtils.isNullOrWhiteSpace(credentialDisplayText) ? "" : credentialDisplayText.trim();
    }

    public String getName() {
        return name;
    }

    /**
     * The name as shown, with the provider's credentials ("Jane Doe, MD") when known.
     */
    public String getDisplayName() {
        // When credentials are present they are shown instead of the name, not appended to it.
        return credentialDisplayText.isEmpty() ? name : credentialDisplayText;
    }

    public String getSpecialty() {
        return specialty;
    }

    /**
     * The photo's address on the server in use; null when the provider has no photo.
     */
    @Override
    public String getImageURL() {
        // A blank address gives null, not a formatted server address, so a caller can tell that
        // there is no photo.
        return StringUtils.isNullOrWhiteSpace(photoUrl) ? null : ServerSettings.formatUrl(photoUrl);
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // Only the name and photo are read here. Specialty and credentials keep their values, so a
        // freshly parsed provider displays its plain name.
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("Name")) {
                name = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("PhotoUrl")) {
                photoUrl = parser.nextText().trim();
            }
        });
    }
}
