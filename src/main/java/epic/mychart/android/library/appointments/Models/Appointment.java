package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.sharedmodel.VisitType;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * An appointment or visit of the patient, as the server describes it: when and where, with whom,
 * its status, and for a video visit how to join it. Two appointments are equal when they have the
 * same id at the same organization.
 */
public class Appointment implements IParcelable {
    /**
     * Strings start as "" and organization and visitType as empty objects. equals, hashCode and
     * isExternal dereference organization, and parse and the Parcel constructor replace it only
     * with objects they have read.
     */
    private String id = "";
    private OrganizationInfo organization = new OrganizationInfo();
    private VisitType visitType = new VisitType();
    /**
     * provider, department, date and endDate stay null until a matching tag is parsed.
     */
    private Provider provider;
    private Department department;
    private Date date;
    private Date endDate;
    private String timeZone = "";
    private String status = "";
    private boolean isEdVisit;
    private String externalVisitLink = "";
    private String waitingRoomExtensionName = "";
    /**
     * This list is final. It is cleared and refilled, never replaced, and the getter returns the
     * live list.
     */
    private final ArrayList<Appointment> groupedAppointments = new ArrayList<>();

    public Appointment() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A field added to one method
     * must be added to the other at the same position.
     */
    protected Appointment(Parcel in) {
        id = in.readString();
        organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
        // These three travel as Serializable. A null provider or department is written and read
        // back as null.
        visitType = (VisitType) in.readSerializable();
        provider = (Provider) in.readSerializable();
        department = (Department) in.readSerializable();
        // Long.MIN_VALUE marks a null date; see writeDate.
        date = readDate(in);
        endDate = readDate(in);
        timeZone = in.readString();
        status = in.readString();
        // The boolean travels as an int: 1 for true, 0 for false.
        isEdVisit = in.readInt() != 0;
        externalVisitLink = in.readString();
        waitingRoomExtensionName = in.readString();
        // This fills the existing final list and uses this class's CREATOR for each nested
        // appointment.
        in.readTypedList(groupedAppointments, CREATOR);
    }

    /**
     * The appointment's id (its DAT) at its organization.
     */
    public String getId() {
        return id;
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    /**
     * True for an appointment at an organization other than the user's own.
     */
    public boolean isExternal() {
        return organization.isExternal();
    }

    public VisitType getVisitType() {
        return visitType;
    }

    /**
     * May be null.
     */
    public Provider getProvider() {
        return provider;
    }

    /**
     * May be null.
     */
    public Department getDepartment() {
        return department;
    }

    /**
     * The start; null when not known.
     */
    public Date getDate() {
        return date;
    }

    /**
     * The end of the window the visit is expected in, when it has one; else null.
     */
    public Date getEndDate() {
        return endDate;
    }

    public boolean hasTimeRange() {
        return date != null && endDate != null;
    }

    /**
     * The zone of the department, in which the times are shown; null for the device's.
     */
    public TimeZone getTimeZone() {
        // A null or blank id gives null, so the device's zone is used. An id that TimeZone does
        // not know gives GMT, not null.
        return StringUtils.isNullOrWhiteSpace(timeZone) ? null : TimeZone.getTimeZone(timeZone);
    }

    public boolean isScheduled() {
        // Status is compared ignoring case, so "SCHEDULED" matches. An empty or unknown status
        // makes isScheduled, hasArrived and isDocumented all false.
        return "Scheduled".equalsIgnoreCase(status);
    }

    public boolean hasArrived() {
        return "Arrived".equalsIgnoreCase(status);
    }

    /**
     * True once the visit has taken place and been documented.
     */
    public boolean isDocumented() {
        return "Documented".equalsIgnoreCase(status);
    }

    /**
     * True for a visit to the emergency department.
     */
    public boolean isEdVisit() {
        return isEdVisit;
    }

    /**
     * The appointments booked together with this one, which are cancelled together; empty for a
     * single appointment.
     */
    public List<Appointment> getGroupedAppointments() {
        return groupedAppointments;
    }

    /**
     * True when this appointment stands for a group that is cancelled as a whole.
     */
    public boolean isMultiCancel() {
        // A group needs at least two entries. A size of 1 gives false and 2 gives true.
        return groupedAppointments.size() > 1;
    }

    /**
     * The department's phone number; empty when there is none.
     */
    public String getPhoneNumber() {
        return department == null ? "" : department.getPhoneNumber();
    }

    /**
     * True when the clinic can be phoned to cancel, because there is a number to call.
     */
    public boolean canCallToCancel() {
        // A number made only of whitespace counts as no number.
        return !StringUtils.isNullOrWhiteSpace(getPhoneNumber());
    }

    /**
     * For a video visit held by another vendor, the link that joins it; else empty.
     */
    public String getExternalVisitLink() {
        return externalVisitLink;
    }

    /**
     * The name of the organization's extension that gives a video visit's waiting-room page.
     */
    public String getWaitingRoomExtensionName() {
        return waitingRoomExtensionName;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // Tags are matched ignoring case, and most values are trimmed. A tag that appears twice
        // keeps the last value.
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            if (tag.equalsIgnoreCase("ID")) {
                id = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("Organization")) {
                // A fresh object for each element keeps values from an earlier element from
                // carrying over.
                organization = new OrganizationInfo();
                organization.parse(parser, tag);
            } else if (tag.equalsIgnoreCase("VisitType")) {
                visitType = new VisitType();
                visitType.parse(parser, tag);
            } else if (tag.equalsIgnoreCase("Provider")) {
                provider = new Provider();
                provider.parse(parser, tag);
            } else if (tag.equalsIgnoreCase("Department")) {
                department = new Department();
                department.parse(parser, tag);
            } else if (tag.equalsIgnoreCase("Date")) {
                date = DateUtil.toDate(parser.nextText().trim());
            } else if (tag.equalsIgnoreCase("EndDate")) {
                endDate = DateUtil.toDate(parser.nextText().trim());
            } else if (tag.equalsIgnoreCase("TimeZone")) {
                timeZone = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("Status")) {
                status = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("IsEdVisit")) {
                // parseBoolean gives true only for "true" in any case. "1", "yes" and "" all give
                // false.
                isEdVisit = Boolean.parseBoolean(parser.nextText().trim());
            } else if (tag.equalsIgnoreCase("ExternalVisitLink")) {
                externalVisitLink = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("WaitingRoomExtension")) {
                waitingRoomExtensionName = parser.nextText().trim();
            } else if (tag.equalsIgnoreCase("GroupedAppointments")) {
                // Clearing first makes a later GroupedAppointments element replace the list rather
                // than append to it.
                groupedAppointments.clear();
                groupedAppointments.addAll(XmlParserUtil.parseList(parser, "Appointment", tag, Appointment.class).getItems());
            }
        });
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Appointment)) {
            return false;
        }
        Appointment appointment = (Appointment) other;
        // Only the id and the organization's id count. Two copies with different status or dates
        // are equal. TextUtils.equals treats two nulls as equal.
        return TextUtils.equals(id, appointment.id)
                && TextUtils.equals(organization.getOrganizationId(), appointment.organization.getOrganizationId());
    }

    @Override
    public int hashCode() {
        // This matches equals but needs both ids non-null, which equals does not require.
        return id.hashCode() * 31 + organization.getOrganizationId().hashCode();
    }

    /**
     * The sentinel costs one instant: a real date at Long.MIN_VALUE milliseconds would read back
     * as null.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == Long.MIN_VALUE ? null : new Date(time);
    }

    private static void writeDate(Parcel out, Date date) {
        // A null date is written as Long.MIN_VALUE; any other date as its epoch milliseconds, e.g.
        // 0 for 1970-01-01T00:00Z.
        out.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order field for field.
        dest.writeString(id);
        dest.writeParcelable(organization, flags);
        dest.writeSerializable(visitType);
        dest.writeSerializable(provider);
        dest.writeSerializable(department);
        writeDate(dest, date);
        writeDate(dest, endDate);
        dest.writeString(timeZone);
        dest.writeString(status);
        dest.writeInt(isEdVisit ? 1 : 0);
        dest.writeString(externalVisitLink);
        dest.writeString(waitingRoomExtensionName);
        dest.writeTypedList(groupedAppointments);
    }

    /**
     * The constructor also uses this CREATOR to rebuild the grouped appointments.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };
}
