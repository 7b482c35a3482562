package epic.mychart.android.library.general;

/**
 * What the user must accept after login before the session opens, as the login's show-terms value
 * names it.
 */
public enum TermsConditionsEnum {
    /**
     * Nothing to accept, so the session opens right after login.
     */
    NONE,
    UPDATEDTERMS,
    PROXYDISCLAIMERONLY
}
