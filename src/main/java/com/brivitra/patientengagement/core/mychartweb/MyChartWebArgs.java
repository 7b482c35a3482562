/*
 * Bundles the user, the patient, the web path and a parameter list for showing a portal page, and
 * carries them between components as a Parcelable. The constructor copies the given parameters
 * into a list this object owns. They are written as a typed list, each entry through Parameter's
 * own parceling, and read back in the same order.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Which web page of the portal to show, for whom, with which parameters.
 */
public class MyChartWebArgs implements Parcelable {
    private final UserContext userContext;
    private final PatientContext patientContext;
    private final String webPath;
    /**
     * Never null: it stays an empty list when the constructor is given null.
     */
    private final ArrayList<Parameter> parameters = new ArrayList<>();

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String webPath, List<? extends Parameter> parameters) {
        this.userContext = userContext;
        this.patientContext = patientContext;
        this.webPath = webPath;
        if (parameters != null) {
            this.parameters.addAll(parameters);
        }
    }

    protected MyChartWebArgs(Parcel in) {
        userContext = in.readParcelable(UserContext.class.getClassLoader());
        patientContext = in.readParcelable(PatientContext.class.getClassLoader());
        webPath = in.readString();
        // Fills the already-created empty list through Parameter.CREATOR, in the order
        // writeTypedList wrote the entries.
        in.readTypedList(parameters, Parameter.CREATOR);
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public PatientContext getPatientContext() {
        return patientContext;
    }

    public String getWebPath() {
        return webPath;
    }

    public List<Parameter> getParameters() {
        // Returns the held list itself, not a copy, so a caller's changes show up in these args
        // and in what writeToParcel writes.
        return parameters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(userContext, flags);
        dest.writeParcelable(patientContext, flags);
        dest.writeString(webPath);
        dest.writeTypedList(parameters);
    }

    public static final Creator<MyChartWebArgs> CREATOR = new Creator<MyChartWebArgs>() {
        @Override
        public MyChartWebArgs createFromParcel(Parcel source) {
            return new MyChartWebArgs(source);
        }

        @Override
        public MyChartWebArgs[] newArray(int size) {
            return new MyChartWebArgs[size];
        }
    };
}
