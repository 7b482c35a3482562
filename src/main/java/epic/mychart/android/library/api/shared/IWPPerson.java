package epic.mychart.android.library.api.shared;

/**
 * Someone in the session: the user or a patient they have access to.
 */
public interface IWPPerson {
    String getAccountId();

    String getName();
}
