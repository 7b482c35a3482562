package com.brivitra.patientengagement.mychartnow;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.mychartnow.models.BadgeCount;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * Makes the calls to the server's Now web services.
 */
public interface MyChartNowWebServiceFactory {

    /**
     * The patient's current encounter with its features.
     */
    IWebService<NowInfo> getCurrentContextService(PatientContext patientContext, boolean includeNonOriginalFeatures);

    /**
     * The number of new items of the named activity during the encounter.
     */
    IWebService<BadgeCount> getBadgeCountService(String name, EncounterContext encounterContext, String encounterContactSerial, String encounterUci);
}
