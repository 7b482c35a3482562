package com.brivitra.patientengagement.core.model;

/**
 * Data that loads in the background and tells how far it has got.
 */
public abstract class LiveModel {
    public enum LoadingStatus {
        UNSPECIFIED,
        LOADING,
        SUCCESS,
        FAILURE
    }

    /**
     * Which of the four states the data is in now.
     */
    public abstract LoadingStatus getLoadingStatus();
}
