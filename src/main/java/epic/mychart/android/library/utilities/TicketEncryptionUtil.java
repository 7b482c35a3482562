/*
 * Applies the login answer's ticket encryption method to the session ticket.
 */
package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.TicketEncryptionMethod;

/**
 * Prepares the session ticket as the server asked at login.
 */
public final class TicketEncryptionUtil {
    private TicketEncryptionUtil() {
    }

    public static String encrypt(String ticket, TicketEncryptionMethod method) {
        // A null method counts as no encryption; every case returns the ticket unchanged.
        switch (method == null ? TicketEncryptionMethod.NO_ENCRYPTION : method) {
            case NO_ENCRYPTION:
            default:
                return ticket;
        }
    }
}
