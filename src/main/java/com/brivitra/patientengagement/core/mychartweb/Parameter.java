/*
 * A name and value pair that can travel inside a Parcelable bundle.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A name and value sent to a web page of the portal.
 */
public class Parameter implements Parcelable {
    private final String name;
    private final String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Fields are read in the order writeToParcel writes them, name then value; changing one order
     * without the other swaps them.
     */
    protected Parameter(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    /**
     * Used by Android to rebuild Parameters from a parcel, for example when MyChartWebArgs is
     * restored from the arguments bundle.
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
