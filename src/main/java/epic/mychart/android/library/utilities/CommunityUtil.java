package epic.mychart.android.library.utilities;

/**
 * The user's linked organizations (the care everywhere community).
 */
public final class CommunityUtil {
    /**
     * Whether the user agreed to link records with other organizations, as the server numbers it.
     */
    public enum CommunityConsentStatus {
        NoStatus(0),
        Consented(1),
        Declined(2);

        private final int value;

        CommunityConsentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The status with the value, or NoStatus.
         */
        public static CommunityConsentStatus getEnum(int value) {
            for (CommunityConsentStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NoStatus;
        }
    }

    private CommunityUtil() {
    }

    /**
     * Whether the user can see linked organizations: the server supports it and the user
     * agreed.
     */
    public static boolean isAvailable() {
        return SessionStore.hasFeature2019(epic.mychart.android.library.general.AuthenticateResponse.Available2019Features.H2GActions)
                && SessionStore.getCommunityConsentStatus() == CommunityConsentStatus.Consented;
    }
}
