package epic.mychart.android.library.api.patient;

import epic.mychart.android.library.api.shared.IWPPerson;

/**
 * A patient whose record the user can open.
 */
public interface IWPPatient extends IWPPerson {
}
