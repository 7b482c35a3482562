package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.patient.IWPPatient;

/**
 * Patients' names as the screens show them.
 */
public final class PatientNameFormatter {
    private PatientNameFormatter() {
    }

    /**
     * The patient's full name.
     */
    public static String format(IWPPatient patient) {
        if (patient instanceof PatientAccess) {
            return ((PatientAccess) patient).getName();
        }
        // Any other patient shows its account id; null gives an empty string.
        return patient == null ? "" : patient.getAccountId();
    }

    /**
     * The full name, followed by the nickname in brackets when asked for and different.
     */
    public static String format(Context context, PatientAccess patient, boolean withNickname) {
        String name = patient.getName();
        // getNickname returns the full name when the nickname is blank, and the equals test then
        // leaves the full name alone.
        String nickname = patient.getNickname();
        if (withNickname && !StringUtils.isNullOrWhiteSpace(nickname) && !nickname.equals(name)) {
            return name + " (" + nickname + ")";
        }
        return name;
    }

    /**
     * The name the patient goes by: the nickname, or the first of the names.
     */
    public static String formatShort(PatientAccess patient) {
        String nickname = patient.getNickname();
        if (!StringUtils.isNullOrWhiteSpace(nickname) && !nickname.equals(patient.getName())) {
            return nickname;
        }
        // The name is trimmed first so a leading space can't make the first name empty. For
        // example, "Mary Ann Smith" gives "Mary". Only a space separates names.
        String name = patient.getName() == null ? "" : patient.getName().trim();
        int space = name.indexOf(' ');
        return space > 0 ? name.substring(0, space) : name;
    }
}
