/*
 * Lays out an appointment in two side-by-side columns built in code. One is a centered date stack
 * of month, bold day and year; the other holds the time, provider and department. setAppointment
 * formats every date text from the appointment's date in the default locale and always hides the
 * year, so displayWithYear has to show the year after that call. A null date leaves all the date
 * and time texts empty.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedAppointment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An appointment in a feed cell: its date stacked as month, day and (when asked) year, beside its
 * time, provider and department.
 */
public class FeedVisitDetailsControl extends LinearLayout {
    private final TextView monthView;
    private final TextView dayView;
    private final TextView yearView;
    private final TextView timeView;
    private final TextView providerView;
    private final TextView departmentView;

    public FeedVisitDetailsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LinearLayout dateStack = column(context);
        dateStack.setGravity(Gravity.CENTER_HORIZONTAL);
        // Right-side padding of 12dp separates the date stack from the details column.
        dateStack.setPadding(0, 0, (int) UiUtil.convertDpToPixels(context, 12), 0);
        monthView = addText(dateStack, 13);
        dayView = addText(dateStack, 22);
        dayView.setTypeface(Typeface.DEFAULT_BOLD);
        yearView = addText(dateStack, 13);
        LinearLayout details = column(context);
        timeView = addText(details, 16);
        providerView = addText(details, 14);
        departmentView = addText(details, 14);
    }

    /**
     * Shows the appointment, without the year.
     */
    public void setAppointment(FeedAppointment appointment) {
        Date date = appointment.getDate();
        // For a date in March in an English locale, "MMM" gives "Mar", which is shown as "MAR".
        // The "d" pattern has no leading zero, so the seventh shows as "7".
        monthView.setText(date == null ? "" : new SimpleDateFormat("MMM", Locale.getDefault()).format(date).toUpperCase(Locale.getDefault()));
        dayView.setText(date == null ? "" : new SimpleDateFormat("d", Locale.getDefault()).format(date));
        yearView.setText(date == null ? "" : new SimpleDateFormat("yyyy", Locale.getDefault()).format(date));
        yearView.setVisibility(GONE);
        // The short time style follows the default locale, so it can be a 12-hour or a 24-hour
        // clock.
        timeView.setText(date == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
        providerView.setText(appointment.getProvider());
        departmentView.setText(appointment.getDepartment());
        // Only the department line is hidden when it is missing; a null provider leaves an empty
        // line that is still visible.
        departmentView.setVisibility(appointment.getDepartment() == null ? GONE : VISIBLE);
    }

    /**
     * Shows the appointment with its year below the day.
     */
    public void displayWithYear(FeedAppointment appointment) {
        setAppointment(appointment);
        yearView.setVisibility(VISIBLE);
    }

    /**
     * Colors all three date texts alike, including the year while it is hidden, so the year
     * already has the color when displayWithYear shows it.
     */
    public void setVerticalDateStackTextColor(int color) {
        monthView.setTextColor(color);
        dayView.setTextColor(color);
        yearView.setTextColor(color);
    }

    public void setTimeTextColor(int color) {
        timeView.setTextColor(color);
    }

    private LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return column;
    }

    private static TextView addText(LinearLayout parent, int sizeSp) {
        TextView view = new TextView(parent.getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        parent.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Each text is left out of accessibility, so screen readers do not read this control's
        // texts one by one.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }
}
