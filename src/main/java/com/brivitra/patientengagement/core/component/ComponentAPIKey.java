package com.brivitra.patientengagement.core.component;

/**
 * The keys under which the components' APIs are registered.
 */
public enum ComponentAPIKey {
    /**
     * One key per component. ComponentAPIProvider keeps at most one API for each.
     */
    Application,
    Appointment,
    Authentication,
    CareTeam,
    DeepLinkManager,
    HomePage,
    InfectionControl,
    Messages,
    MyChartNow,
    MyChartRef,
    NativeMessages
}
