package epic.mychart.android.library.webapp;

import android.os.Parcel;

/**
 * A name and value sent to a web page of the portal, as deep links and web features carry it.
 */
public class Parameter extends com.brivitra.patientengagement.core.mychartweb.Parameter {
    public Parameter(String name, String value) {
        super(name, value);
    }

    protected Parameter(Parcel in) {
        super(in);
    }

    /**
     * Parcelable needs this static field. It rebuilds this subclass, so an unparcelled value is of
     * this class and not of core's base class.
     */
    public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel source) {
            return new Parameter(source);
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };
}
