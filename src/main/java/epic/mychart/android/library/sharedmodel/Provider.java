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
    private String name = "";
    private String photoUrl = "";

    public String getName() {
        return name;
    }

    /**
     * The photo's address on the server in use; null when the provider has no photo.
     */
    @Override
    public String getImageURL() {
        return StringUtils.isNullOrWhiteSpace(photoUrl) ? null : ServerSettings.formatUrl(photoUrl);
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("Name")) {
                name = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("PhotoUrl")) {
                photoUrl = parser.nextText().trim();
            }
        });
    }
}
