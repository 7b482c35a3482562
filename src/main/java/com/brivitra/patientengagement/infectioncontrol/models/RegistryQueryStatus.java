package com.brivitra.patientengagement.infectioncontrol.models;

/**
 * Where a query of the immunization registries (and, with H2G, of the linked organizations) stands.
 */
public enum RegistryQueryStatus {
    NotStarted,
    InProgress,
    CompleteNewData,
    /**
     * The query has finished without finding any new data.
     */
    CompleteNoData,
    Disabled
}
