/*
 * Declares home page operations: an access check, the web URL and web fragment, native view
 * creation and binding, and overlays shown over the page. createHomePageView and
 * createHomePageViewForActivity build the View under a fragment or an activity host, and
 * bindHomePageView fills a View for a user and person. HomepageOverlayType picks the overlay that
 * getOverlayFragment returns, with separate access checks for overlay and splash.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Interface for interacting with the homepage API.
 */
public interface IHomePageComponentAPI extends IComponentAPI {
    ComponentAccessResult getHomePageAccess(UserContext userContext);

    String getHomePageUrl(PatientContext patientContext, Context context);

    MyChartWebViewFragment getHomePageWebFragment(UserContext userContext, PatientContext patientContext, Context context);

    /**
     * Values for selecting which overlay to show on the home page.
     */
     enum HomepageOverlayType {
         NONE(0),
         USE_DEFAULT_LOGIC(1),
         PROXY_SPLASH_SCREEN(2),
         ONBOARDING_SCREEN(3);

         /**
          * Int id of each constant, matched by fromId.
          */
         private int _id;

         HomepageOverlayType(int id) {
             _id = id;
         }

         public int getId() {
             return _id;
         }

         /**
          * Linear scan over values(). Unknown ids fall back to NONE instead of null: fromId(2)
          * gives PROXY_SPLASH_SCREEN, while fromId(7) or fromId(-1) gives NONE.
          */
         public static HomepageOverlayType fromId(int id) {
             for (HomepageOverlayType value : values()) {
                 if (value.getId() == id) {
                     return value;
                 }
             }

             return NONE;
         }
     }

    void showHomePage( Context context);

    void refreshHomePage( Context context);

    View createHomePageView(Context context, Fragment hostFragment, UserContext userContext);

    void bindHomePageView( View v, UserContext userContext, IPEPerson mySqlPerson);

    View createHomePageViewForActivity(Context context, FragmentActivity hostActivity, UserContext userContext);

    Fragment getOverlayFragment(UserContext userContext, HomepageOverlayType overlayType, IPEPerson mySqlPerson);

    ComponentAccessResult getOverlayAccess(UserContext userContext);

    ComponentAccessResult getSplashAccess(UserContext userContext);
}
