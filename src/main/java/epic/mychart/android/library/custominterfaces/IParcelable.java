package epic.mychart.android.library.custominterfaces;

import android.os.Parcelable;

/**
 * Something read from the server's XML that travels in intents and bundles.
 */
public interface IParcelable extends Parcelable, XmlParsable {
}
