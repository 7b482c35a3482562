package epic.mychart.android.library.general;

import java.util.Date;

/**
 * Something the user did that the organization keeps a record of.
 */
public class AuditLogItem {
    public enum LogType {
        ProxyEnter,
        ProxyExit,
        SwitchContext,
        DeclineTermsAndConditions,
        AppointmentCancel,
        AppointmentDirCancel,
        Messaging,
        MedicalAdviceRequest,
        CustomerServiceRequest,
        Directions,
        DocumentCenter
    }

    /**
     * Whether the user looked at something or changed it.
     */
    public enum CommandActionType {
        Get,
        Put
    }

    private final LogType type;
    private final CommandActionType action;
    private final String message;
    private final boolean patientSpecific;
    /**
     * This is the moment the item was built, not when it is sent or stored.
     */
    private final Date time = new Date();

    /**
     * An item made this way is never patient-specific.
     */
    public AuditLogItem(LogType type, CommandActionType action, String message) {
        this(type, action, message, false);
    }

    /**
     * @param patientSpecific the action concerns the patient whose record is open, who is recorded
     *                        with it
     */
    public AuditLogItem(LogType type, CommandActionType action, String message, boolean patientSpecific) {
        this.type = type;
        this.action = action;
        this.message = message;
        this.patientSpecific = patientSpecific;
    }

    public LogType getType() {
        return type;
    }

    public CommandActionType getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public boolean isPatientSpecific() {
        return patientSpecific;
    }

    /**
     * The caller gets the item's own Date object, not a copy.
     */
    public Date getTime() {
        return time;
    }
}
