/*
 * Holds one linked device from the portal's OtherConnections list, parsed from JSON or rebuilt
 * from a Parcel, and compares devices by id alone.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Another device of the user that is linked to Google Fit for this record.
 */
public class LinkedDevice implements Parcelable {
    private final String id;
    private final String name;
    private final String description;
    private final boolean android;

    LinkedDevice(JSONObject json) {
        id = json.optString("DeviceID");
        name = json.optString("Name");
        description = json.optString("Description");
        // Case is ignored, so "android" and "ANDROID" both count. A missing Platform gives an
        // empty string and so false.
        android = "Android".equalsIgnoreCase(json.optString("Platform"));
    }

    /**
     * Reads in the order writeToParcel writes: id, name, description, then the platform flag as 1
     * or 0.
     */
    private LinkedDevice(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        android = in.readInt() != 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAndroid() {
        return android;
    }

    @Override
    public boolean equals(Object other) {
        // Two devices with the same id are equal even if their names differ, so removing one from
        // a list finds it by id. hashCode uses the same id so that the two methods agree.
        return other instanceof LinkedDevice && id.equals(((LinkedDevice) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(android ? 1 : 0);
    }

    public static final Creator<LinkedDevice> CREATOR = new Creator<LinkedDevice>() {
        @Override
        public LinkedDevice createFromParcel(Parcel source) {
            return new LinkedDevice(source);
        }

        @Override
        public LinkedDevice[] newArray(int size) {
            return new LinkedDevice[size];
        }
    };
}
