package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.List;
import java.util.Map;

/**
 * Interface for interacting with the MyChart Now API.
 */
public interface IMyChartNowComponentAPI extends IComponentAPI {
    /**
     * The session switched to another patient.
     */
    void onPatientContextChanged();


    boolean isMyChartNowEnabled();

    void setEnabled(boolean isEnabled);

    /**
     * Results arrive through the listener: either the list of items or an int error code.
     */
    void loadActivities(PatientContext context,OnMyChartNowActivitiesLoaded listener);

    /**
     * Returns the activity items; these names are the keys used by getItemFeedTheme,
     * getDisplayText and getItemIndex.
     */
    List<String> getMyChartNowActivities();

    IMyChartNowItemFeedTheme getItemFeedTheme(String item);

    String getMyChartNowTitle();

    Fragment getMyChartNowPatientFragment(PatientContext ctx);

    /**
     * The tab string selects the start tab; the boolean controls the active bar.
     */
    Fragment getMyChartNowFragment(PatientContext ctx, String tab,boolean showActiveBar);

    Fragment getMyChartNowHomeFragment( PatientContext ctx);

    Fragment getMyChartNowFeedFragment(PatientContext ctx);

    /**
     * Builds a URL from key/value arguments; getMyChartNowIntent takes the same map form.
     */
    String buildMyChartNowUrl(Map<String, String> args);

    CharSequence getDisplayText( Context context, String item);

    void resetMyChartNow();
    
    ComponentAccessResult getMyChartNowAccess(PatientContext context);

    Intent getMyChartNowIntent(Context context, Map<String, String> args);

    /**
     * Returns a switcher whose getContext says whether it is in patient or encounter context.
     */
    IMyChartNowSwitcher getSwitcher( EncounterContext ctx, String tab);

    void switchToEncounter( Context context, EncounterContext ctx, String tab);

    int getItemIndex(String item);

    /**
     * Runs the named action and sends the string result to the handler.
     */
    void fetchMyChartNow( Context context, PatientContext ctx, String action, OnWebServiceCompleteListener<String> resultHandler);

    //////////// ENUMS ////////////

    /**
     * Enum to represent the constants of the switcher context.
     */
    enum MyChartNowSwitcherContext {
        Patient, Encounter;
    }

    //////////// INTERFACES ////////////


    interface OnMyChartNowContextSwitchListener {
        void onContextSwitched(MyChartNowSwitcherContext context);
    }

    interface OnMyChartNowActivitiesLoaded {
        void myChartNowActivitiesLoaded(List<String> items);
        /**
         * The error is passed as an int code rather than an exception.
         */
        void myChartNowActivitiesError(int activitiesError);
    }

    /**
     * Interface that defines what is required of a myChartNow Switcher.
     */
    interface IMyChartNowSwitcher {
        MyChartNowSwitcherContext getContext();

        Fragment getFragment();
    }

    /**
     * Per-item styling; methods that take a Context may resolve theme resources, the others return
     * fixed values.
     */
    interface IMyChartNowItemFeedTheme {
        int getTitleColor();

        int getIcon(Context context);

        Drawable getIconDrawable(Context context);

        int getTextColor(Context context);

        int getBackgroundColor();

        int getAccentColor();

        int getPaddingStart();

        int getPaddingEnd();
    }
}
