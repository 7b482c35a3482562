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

    boolean isEnabled();

    void setEnabled(boolean isEnabled);

    /**
     * Results arrive through the listener: either the list of items or an int error code.
     */
    void loadActivities(PatientContext context,OnMyChartNowActivitiesLoaded listener);

    /**
     * Returns the activity items; these names are the keys used by getItemFeedTheme,
     * getActivityTitle and getIconResource.
     */
    List<String> getContextIds();

    IMyChartNowItemFeedTheme getItemFeedTheme(String item);

    String getNowContextId();

    Fragment getNowFragment(PatientContext ctx);

    /**
     * The tab string names the activity that is open; the boolean says whether opening it counts
     * as a visit of it.
     */
    Fragment getActivityFragment(PatientContext ctx, String tab,boolean showActiveBar);

    Fragment getContextFragment( PatientContext ctx);

    Fragment getEncounterFragment(PatientContext ctx);

    /**
     * Builds a URL from key/value arguments; getDeepLinkIntent takes the same map form.
     */
    String getDeepLinkUrl(Map<String, String> args);

    CharSequence getActivityTitle( Context context, String item);

    void reset();
    
    ComponentAccessResult checkAccess(PatientContext context);

    Intent getDeepLinkIntent(Context context, Map<String, String> args);

    /**
     * Returns a switcher whose getContext says whether it is in patient or encounter context.
     */
    IMyChartNowSwitcher getSwitcher( EncounterContext ctx, String tab);

    void broadcastBadgeInvalidated( Context context, EncounterContext ctx, String tab);

    int getIconResource(String item);

    /**
     * Sends the text of the named activity's feature, or null, to the handler.
     */
    void loadFeatureText( Context context, PatientContext ctx, String action, OnWebServiceCompleteListener<String> resultHandler);

    /**
     * Whether the next load must ask the server again instead of using the cached answer.
     */
    void setRefreshNeeded(boolean refreshNeeded);

    /**
     * Called when the user opens another patient's record.
     */
    void onPatientContextChanged();

    /**
     * Records that the user has seen the activity of the encounter, so its badge is counted again.
     */
    void logEncounterActivity(Context context, EncounterContext encounterContext, String activity);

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
