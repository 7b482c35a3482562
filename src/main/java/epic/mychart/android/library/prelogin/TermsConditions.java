package epic.mychart.android.library.prelogin;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class representing the terms and conditions for MyChart's use.
 *
 */
public class TermsConditions implements IParcelable {
    /**
     * The text displayed in the terms popup
     */
    private String text;

    /**
     * Method to retrieve the text of the Terms and Conditions
     * @return String representing the test of the Terms and Conditions
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the text of the terms and conditions.
     *
     * @param text The text representing the terms and conditions.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the text of the terms and conditions.
     *
     * @return See super.
     */
    @Override
    public String toString() {
        return getText();
    }

    public TermsConditions() { }

    @Override
    public void parse(XmlPullParser xmlParser, String sourceXmlVersion) throws XmlPullParserException, IOException {
        // The parser is assumed to sit on the start tag, so one next() moves onto the text. An
        // empty element yields no text.
        xmlParser.next();
        setText(StringUtil.normalize(xmlParser.getText()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This must match the read order in the Parcel constructor, which is a single string.
        parcel.writeString(text);
    }

    /**
     * The Parcelable creator rebuilds the terms from a parcel written by writeToParcel.
     */
    public static final Parcelable.Creator<TermsConditions> CREATOR =
            new Parcelable.Creator<TermsConditions>() {
                public TermsConditions createFromParcel(Parcel in) {
                    return new TermsConditions(in);
                }

                public TermsConditions[] newArray(int size) {
                    return new TermsConditions[size];
                }
            };

    public TermsConditions(Parcel in) {
        text = in.readString();
    }
}
