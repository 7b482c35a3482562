package com.brivitra.patientengagement.infectioncontrol.models;

/**
 * Why a health card can't be issued, which the status screen explains in a banner.
 */
public enum HealthCardUnavailableBannerType {
    /**
     * Nothing stops a card from being issued, so no banner shows.
     */
    NoBanner,
    UnreconciledDoses,
    UnsupportedRecords
}
