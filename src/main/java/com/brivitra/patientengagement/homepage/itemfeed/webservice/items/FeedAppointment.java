package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An appointment that a feed item shows: when, with whom and where.
 */
public class FeedAppointment {

    @SerializedName("Id")
    private String id;

    @SerializedName("Date")
    private String date;

    @SerializedName("Provider")
    private String provider;

    @SerializedName("Department")
    private String department;

    public String getId() {
        return id;
    }

    /**
     * The start of the appointment, or null when the server sent none that can be read.
     */
    public Date getDate() {
        // Parses the stored text anew on every call, so a caller that reads the date twice parses
        // it twice.
        return DateUtil.parseIsoDate(date);
    }

    public String getProvider() {
        return provider;
    }

    public String getDepartment() {
        return department;
    }

    /**
     * The day, time, provider and department in one sentence, for screen readers.
     */
    public String getAccessibleText() {
        List<String> parts = new ArrayList<>();
        if (getDate() != null) {
            // FULL date and SHORT time in the device's default locale: the weekday, month, day and
            // year, then hour and minute.
            parts.add(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(getDate()));
        }
        if (provider != null) {
            parts.add(provider);
        }
        if (department != null) {
            parts.add(department);
        }
        // Missing parts are left out rather than shown empty, so with none at all the result is an
        // empty string.
        return String.join(", ", parts);
    }
}
