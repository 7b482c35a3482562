/*
 * Serves as the component's entry point. It builds fragments only after an access check, turns
 * deep-link parameters into URLs and intents, and loads the current-context info that feeds the
 * activity list and feature text. fetchNowInfo is the shared loading path. Unless refreshNeeded is
 * set, it answers from a per-patient cache of entries younger than one minute. Otherwise it runs
 * the current-context service from MyChartNowWebServiceHolder and caches the result. reset clears
 * the cache and the stored context id together, and a patient context change calls it; logging an
 * encounter activity sends the local badge-invalidated broadcast.
 */
package com.brivitra.patientengagement.mychartnow;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.ui.ContextFragment;
import com.brivitra.patientengagement.mychartnow.ui.EncounterFragment;
import com.brivitra.patientengagement.mychartnow.ui.MyChartNowSwitcherFactory;
import com.brivitra.patientengagement.mychartnow.ui.NowFragment;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.ItemFeedThemeImpl;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyChartNowComponentAPI implements IMyChartNowComponentAPI {

    /**
     * The local broadcast that an encounter activity's badge must be counted again, with the
     * encounter and the activity as extras.
     */
    public static final String ACTION_BADGE_INVALIDATED = "MyChartNowComponentAPI#MCN_BADGE_INVALIDATED";
    /**
     * Extra key under which the EncounterContext passed to broadcastBadgeInvalidated is stored.
     */
    public static final String EXTRA_ENCOUNTER = "MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER";
    /**
     * Extra key under which the activity (nav menu item) name passed to broadcastBadgeInvalidated
     * is stored.
     */
    public static final String EXTRA_ACTIVITY = "MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY";

    /**
     * Only stored and reported through isEnabled; the methods in this class do not consult it.
     */
    private boolean enabled = false;

    /**
     * When true, fetchNowInfo skips the cache and calls the service. A successful response sets it
     * back to false, while a failed one leaves it true, so the next fetch goes to the service
     * again.
     */
    private boolean refreshNeeded = false;

    /**
     * Context id of the patient whose activities last loaded successfully; reset sets it back to
     * empty.
     */
    private String nowContextId = "";

    /**
     * Cache keyed by the plain patient context, each entry stamped when stored and dropped on read
     * once older than one minute; only the success path of fetchNowInfo fills it.
     */
    private HashMap<PatientContext, CachedNowInfo> cachedInfos = new HashMap<>();

    ////
    // Interface Method Overrides
    ////

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Fragment getNowFragment(PatientContext patientContext) {
        // Any access result other than ACCESS_ALLOWED yields null, so callers of these fragment
        // getters must handle null.
        if (checkAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return NowFragment.getInstance(patientContext);
        }
        return null;
    }

    @Override
    public Fragment getActivityFragment(PatientContext patientContext, String activity, boolean trackVisit) {
        if (checkAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return NowFragment.newInstance(patientContext, activity, trackVisit);
        }
        return null;
    }

    @Override
    public Intent getDeepLinkIntent(Context context, Map<String, String> params) {
        // A null context ends the call before the parameters or any component are looked up.
        if (context == null) {
            return null;
        }

        // The URL comes from getDeepLinkUrl, so an unsupported mode, a missing mode mapping or a
        // missing deep-link component all end in null here too.
        String deepLinkUrl = getDeepLinkUrl(params);
        if (deepLinkUrl == null) {
            return null;
        }

        // The deep-link manager may be absent from the provider, and then no intent can be built.
        IDeepLinkComponentAPI deepLinkComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkComponentApi == null) {
            return null;
        }
        return deepLinkComponentApi.getDeepLinkIntent(deepLinkUrl, context);
    }

    @Override
    public String getNowContextId() {
        return nowContextId;
    }

    public void setNowContextId(String nowContextId) {
        this.nowContextId = nowContextId;
    }

    @Override
    public List<String> getContextIds() {
        // Returns the string form of every NowContextID except None, in enum declaration order.
        ArrayList<String> validContextIds = new ArrayList<>();
        for (NowContextID contextId : NowContextID.values()) {
            if (contextId != NowContextID.None) {
                validContextIds.add(NowContextID.getStringFromValue(contextId));
            }
        }
        return validContextIds;
    }

    @Override
    public int getIconResource(String contextId) {
        NowContextID cid = NowContextID.getValueFromString(contextId);
        if (cid == null) {
            // Returns 0 when the string maps to no NowContextID.
            return 0;
        }
        return cid.getIcon();
    }

    @Override
    public void loadFeatureText(final Context c, PatientContext patientContext, final String routeParamName, final OnWebServiceCompleteListener<String> onCompleteCallback) {
        if (patientContext == null || routeParamName == null) {
            return;
        }

        // An encounter context is swapped for the patient context of the same organization, user
        // and patient. This way the text is built from the same context the cache is keyed on.
        if (patientContext instanceof EncounterContext) {
            patientContext = ContextProvider.getInstance().getPatientContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient());
        }
        final MyChartNowFeatureType routeParamEnum = MyChartNowFeatureType.enumFromActivity(routeParamName);
        final PatientContext finalContext = patientContext;
        fetchNowInfo(patientContext, new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo result) {
                // With no info or no encounter, the caller receives null text.
                if (result == null || result.getEncounter() == null) {
                    onCompleteCallback.onWebServiceComplete(null);
                    return;
                }
                // Only the first feature whose type matches the activity's type is used; the loop
                // stops after reporting its text.
                for (Feature f : result.getEncounter().getFeatures()) {
                    if (f.getType() == routeParamEnum) {
                        String s = f.getFeatureText(c, finalContext);
                        onCompleteCallback.onWebServiceComplete(s);
                        break;
                    }
                }
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // Service failures reach the caller as null text, not as an error.
                onCompleteCallback.onWebServiceComplete(null);
            }
        });
    }

    @Override
    public Fragment getContextFragment(PatientContext patientContext) {
        if (checkAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return ContextFragment.getInstance(patientContext);
        }
        return null;
    }

    @Override
    public Fragment getEncounterFragment(PatientContext patientContext) {
        if (checkAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return EncounterFragment.getInstance(patientContext);
        }
        return null;
    }

    @Override
    public ComponentAccessResult checkAccess(PatientContext patientContext) {
        // Checks run in order. A missing context or patient gives NOT_AUTHENTICATED, and a patient
        // whose context id is null or empty gives MISSING_SECURITY. Only a patient with a
        // non-empty id is allowed.
        if (patientContext == null || patientContext.getPatient() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (StringUtils.isNullOrEmpty(patientContext.getPatient().getNowContextId())) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public void reset() {
        // Drops every cached entry and the stored context id; refreshNeeded keeps its current
        // value.
        cachedInfos.clear();
        setNowContextId("");
    }

    @Override
    public IMyChartNowSwitcher getSwitcher(EncounterContext encounterContext, String navMenuItem) {
        // The nav menu item name is first mapped to its feature type, and the factory picks the
        // switcher from that type and the encounter.
        return MyChartNowSwitcherFactory.createSwitcher(encounterContext, MyChartNowFeatureType.enumFromActivity(navMenuItem));
    }

    @Override
    public IMyChartNowItemFeedTheme getItemFeedTheme(String predefinedTheme) {
        return new ItemFeedThemeImpl(predefinedTheme);
    }

    @Override
    public String getDeepLinkUrl(Map<String, String> params) {
        if (params == null) {
            return null;
        }

        // An explicit redirecturi takes precedence; without one, a URL is generated from the
        // remaining parameters.
        String deepLinkUrl = params.get("redirecturi");
        if (StringUtils.isNullOrEmpty(deepLinkUrl)) {
            // Works on a copy so that the caller's map keeps its mode entry, which is checked
            // again below.
            HashMap<String, String> paramsCopy = new HashMap<>(params);
            String mode = paramsCopy.get("mode");
            paramsCopy.remove("mode");
            DeepLinkFeatureIdentifier deepLinkFeatureIdentifier = null;

            // Only the mode telehealth, in any case, maps to a feature. Without a redirecturi,
            // every other mode, including none, yields null.
            if ("telehealth".equalsIgnoreCase(mode)) {
                deepLinkFeatureIdentifier = DeepLinkFeatureIdentifier.FDI;
            }

            if (deepLinkFeatureIdentifier == null) {
                return null;
            }

            IDeepLinkComponentAPI deepLinkComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if (deepLinkComponentApi == null) {
                return null;
            }
            // Every parameter except mode is passed on to the generated link.
            deepLinkUrl = deepLinkComponentApi.createDeepLinkForFeature(deepLinkFeatureIdentifier, paramsCopy).getUrl();
        }

        // Even an explicit redirecturi is returned only when mode is missing, empty or one of the
        // supported values. Example: a redirecturi with mode WB_Messages returns the URL, while
        // the same redirecturi with mode foo returns null.
        if (isSupportedMode(params.get("mode"))) {
            return deepLinkUrl;
        }

        return null;
    }

    @Override
    public void loadActivities(final PatientContext context, final OnMyChartNowActivitiesLoaded callback) {
        // A missing context, patient or user reports null activities at once, without any fetch.
        if (context == null || context.getPatient() == null || context.getUser() == null) {
            callback.myChartNowActivitiesLoaded(null);
            return;
        }
        fetchNowInfo(context, new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo result) {
                // The context id is recorded only after a successful load, from the patient that
                // was loaded.
                setNowContextId(context.getPatient().getNowContextId());
                callback.myChartNowActivitiesLoaded(listActivities(result, context));
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // The error callback gets the generic error message of the patient's NowContextID,
                // or 0 when the patient has no id or the id maps to no NowContextID.
                String baseNowContextId = context.getPatient().getNowContextId();
                int errorMessageId = 0;
                NowContextID contextId = StringUtils.isNullOrEmpty(baseNowContextId) ? null : NowContextID.getValueFromString(baseNowContextId);
                if (contextId != null) {
                    errorMessageId = contextId.getGenericErrorMessage();
                }
                callback.myChartNowActivitiesError(errorMessageId);
            }
        });
    }

    @Override
    public CharSequence getActivityTitle(Context context, String activity) {
        NowContextID contextId = NowContextID.getValueFromString(activity);
        // An activity string that maps to no NowContextID has no title and yields null.
        if (contextId == null) {
            return null;
        } else {
            return contextId.getOtherActivityListTitle(context);
        }
    }

    @Override
    public synchronized void broadcastBadgeInvalidated(Context context, EncounterContext encounterContext, String navMenuItem) {
        // The intent goes through LocalBroadcastManager, so only receivers in this app process
        // registered for ACTION_BADGE_INVALIDATED get it.
        Intent badgeInvalidatedIntent = new Intent(ACTION_BADGE_INVALIDATED);
        badgeInvalidatedIntent.putExtra(EXTRA_ENCOUNTER, encounterContext);
        badgeInvalidatedIntent.putExtra(EXTRA_ACTIVITY, navMenuItem);
        LocalBroadcastManager.getInstance(context).sendBroadcast(badgeInvalidatedIntent);
    }

    @Override
    public void setRefreshNeeded(boolean refreshNeeded) {
        // Setting true makes the next fetchNowInfo bypass the cache until a successful response
        // arrives.
        this.refreshNeeded = refreshNeeded;
    }

    /**
     * Nothing loaded for the previous patient is served for the next one.
     */
    @Override
    public void onPatientContextChanged() {
        reset();
    }

    @Override
    public void logEncounterActivity(Context context, EncounterContext encounterContext, String activity) {
        // Nothing is broadcast without a context, an encounter and a non-empty activity name.
        if (context == null || encounterContext == null || StringUtils.isNullOrEmpty(activity)) {
            return;
        }
        broadcastBadgeInvalidated(context, encounterContext, activity);
    }

    ////
    // Helper methods
    ////

    private NowInfo getCachedInfo(PatientContext patientContext) {
        if (patientContext == null) {
            return null;
        }

        // Expired entries are removed only when read, so a stale entry stays until the next lookup
        // for that key or a reset.
        CachedNowInfo cachedInfo = cachedInfos.get(patientContext);
        if (cachedInfo == null) {
            return null;
        } else if (cachedInfo.isExpired()) {
            cachedInfos.remove(patientContext);
            return null;
        } else {
            return cachedInfo.getInfo();
        }
    }

    private void cacheInfo(PatientContext patientContext, NowInfo nowInfo) {
        // Replaces any existing entry for the key, so the one-minute window starts again from this
        // store.
        CachedNowInfo cachedInfo = cachedInfos.get(patientContext);
        if (cachedInfo != null) {
            cachedInfos.remove(patientContext);
        }

        cachedInfos.put(patientContext, new CachedNowInfo(nowInfo));
    }

    /**
     * Answers synchronously from the cache when it can, otherwise asynchronously from the service.
     * The success listener gets the NowInfo, and only service failures reach the error listener.
     */
    public void fetchNowInfo(final PatientContext patientContext, final OnWebServiceCompleteListener<NowInfo> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener) {
        // The cache is keyed by the plain patient context, whichever context subtype the caller has.
        final PatientContext cacheKey = patientContext instanceof EncounterContext
                ? ContextProvider.getInstance().getPatientContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient())
                : patientContext;
        // A forced refresh skips the lookup without evicting anything; the fresh result then
        // overwrites the entry.
        NowInfo cachedInfo = refreshNeeded ? null : getCachedInfo(cacheKey);
        if (cachedInfo != null) {
            onWebServiceCompleteListener.onWebServiceComplete(cachedInfo);
            return;
        }
        // The service is built from the caller's context, which may be an encounter context, not
        // from the cache key. It always asks for non-original features as well.
        MyChartNowWebServiceHolder.getInstance().getCurrentContextService(patientContext, true).setCompleteListener(new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo result) {
                // The flag is cleared and the result cached before the caller is notified, so a
                // fetch started from within the callback already finds the cache entry.
                refreshNeeded = false;
                cacheInfo(cacheKey, result);
                onWebServiceCompleteListener.onWebServiceComplete(result);
            }
        }).setErrorListener(onWebServiceErrorListener).run();
    }

    /**
     * A missing or empty mode counts as supported; any other mode must match one of four values,
     * ignoring case.
     */
    private static Boolean isSupportedMode(String mode) {
        if (StringUtils.isNullOrEmpty(mode)) {
            return true;
        }

        switch (mode.toLowerCase()) {
            case "telehealth":
            case "wb_messages":
            case "wb_questionnaires":
            case "wb_continuingcare":
                return true;
            default:
                return false;
        }
    }

    /**
     * Besides building the list, this registers the loaded encounter with ContextProvider and
     * needs the resulting bedside context. With no encounter or no bedside context, the list stays
     * empty.
     */
    private ArrayList<String> listActivities(NowInfo result, PatientContext context) {
        ArrayList<String> routeParamNames = new ArrayList<>();
        if (result != null) {
            NowEncounter encounter = result.getEncounter();
            if (encounter != null) {
                ContextProvider.getInstance().updateEncounters(context.getOrganization(), context.getUser(), context.getPatient(), Collections.singletonList(encounter));
                BedsideContext bedsideContext = ContextProvider.getInstance().getBedsideContext(context.getOrganization(), context.getUser(), context.getPatient(), encounter);
                // Collect the routeParamNames for each feature
                if (bedsideContext != null) {
                    List<Feature> features = encounter.getFeatures();
                    if (features != null) {
                        for (Feature f : features) {
                            // Null features and features without a type are skipped rather than
                            // ending the scan.
                            if (f == null) {
                                continue;
                            }
                            MyChartNowFeatureType featureType = f.getType();
                            if (featureType == null) {
                                continue;
                            }
                            // A feature's activity name is listed only if its type grants security
                            // for this bedside context and it has an activity descriptor.
                            if (featureType.hasSecurityForEncounter(bedsideContext)) {
                                String activityName = MyChartNowFeatureType.getFeatureActivityDescriptor(f.getType());
                                if (activityName != null) {
                                    routeParamNames.add(activityName);
                                }
                            }
                        }
                    }
                }
            }
        }

        return routeParamNames;
    }

    /**
     * Pairs a loaded NowInfo with the time it was stored, for the one-minute expiry in
     * getCachedInfo.
     */
    private class CachedNowInfo {

        private NowInfo info;
        private Long timestamp;

        CachedNowInfo(NowInfo info) {
            this.info = info;
            this.timestamp = System.currentTimeMillis();
        }

        NowInfo getInfo() {
            return info;
        }

        boolean isExpired() {
            long currentTime = System.currentTimeMillis();
            // Expires once more than 60,000 ms have passed since it was stored; at exactly 60,000
            // ms the entry is still served.
            return (currentTime - timestamp) > 1L * 60L * 1000L;
        }
    }
}
