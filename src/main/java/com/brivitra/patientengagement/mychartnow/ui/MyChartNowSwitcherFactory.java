/*
 * Decides once, when a switcher is made, whether a feature can be shown inside the patient's
 * encounter. It looks up the bedside context for the encounter and asks the feature type whether
 * there is security for it there. The switcher then reports Encounter or Patient, and builds the
 * matching NowFragment each time it is asked.
 */
package com.brivitra.patientengagement.mychartnow.ui;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.IMyChartNowSwitcher;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.MyChartNowSwitcherContext;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;

/**
 * Makes the switchers that show a feature for the encounter when the patient may use it there, and
 * the patient's whole Now otherwise.
 */
public class MyChartNowSwitcherFactory {
    private MyChartNowSwitcherFactory() {
    }

    public static IMyChartNowSwitcher createSwitcher(final EncounterContext encounterContext, final MyChartNowFeatureType featureType) {
        // Without an encounter context there is no bedside context, and the security check is
        // given null.
        BedsideContext bedsideContext = encounterContext == null ? null : ContextProvider.getInstance().getBedsideContext(
                encounterContext.getOrganization(), encounterContext.getUser(), encounterContext.getPatient(), encounterContext.getEncounter());
        final boolean inEncounter = featureType != null && featureType.hasSecurityForEncounter(bedsideContext);
        return new IMyChartNowSwitcher() {
            @Override
            public MyChartNowSwitcherContext getContext() {
                return inEncounter ? MyChartNowSwitcherContext.Encounter : MyChartNowSwitcherContext.Patient;
            }

            @Override
            public Fragment getFragment() {
                if (inEncounter) {
                    // The feature's activity is the open one and its visit is logged, since
                    // trackVisit is true.
                    return NowFragment.newInstance(encounterContext, MyChartNowFeatureType.getFeatureActivityDescriptor(featureType), true);
                }
                return NowFragment.getInstance(encounterContext);
            }
        };
    }
}
