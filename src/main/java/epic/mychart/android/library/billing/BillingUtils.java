package epic.mychart.android.library.billing;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * How the session's server does billing.
 */
public final class BillingUtils {
    private BillingUtils() {
    }

    /**
     * Whether the server shows billing per patient, in its mobile billing pages (each patient's
     * accounts, by the patient's security points); otherwise billing belongs to the user.
     */
    public static boolean isPatientBillingAvailable() {
        // Decided by the session's 2018 feature list; false whenever MO_BILLING is not among the
        // features.
        return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.MO_BILLING);
    }
}
