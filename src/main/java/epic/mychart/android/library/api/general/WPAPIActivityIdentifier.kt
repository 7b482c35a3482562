package epic.mychart.android.library.api.general

import com.brivitra.patientengagement.core.utilities.StringUtils
import android.net.Uri
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.api.shared.IWPPerson
import epic.mychart.android.library.general.PatientAccess
import epic.mychart.android.library.messages.MessagesActivity
import epic.mychart.android.library.utilities.DateUtil
import epic.mychart.android.library.utilities.StringUtil
import java.io.Serializable
import java.util.Date
import kotlin.reflect.full.declaredMemberProperties

/**
 * A class used to navigate to Activities within the App.
 *
 * @param feature The FeatureIdentifier associated with the activity.
 * @see deepLinkUrl Non-namespaced deep link url.
 */
sealed class WPAPIActivityIdentifier(val feature: DeepLinkFeatureIdentifier?) : Serializable {
    /**
     * Joins the map entries into a query string in the map's iteration order, which is insertion
     * order for the `mapOf` maps passed in here. Only values go through `Uri.encode`; keys are
     * appended as they are. For example, {"id" to "a b", "x" to "1"} gives "?id=a%20b&x=1".
     */
    companion object {
        private fun buildQueryString(queryParamsMap: Map<String, String?>): String {
            // An empty map gives "" rather than a lone "?", so callers can append the result to
            // the base url without checking.
            if (queryParamsMap.isEmpty()) return ""
            val str = StringBuilder()
            for (k in queryParamsMap.keys) {
                str.append(k).append("=").append(Uri.encode(queryParamsMap[k])).append("&")
            }
            // Every entry adds a trailing '&', so a non-empty map always ends with one here. It is
            // removed so the last parameter is not followed by a separator.
            if (str[str.length - 1] == '&') {
                str.deleteCharAt(str.length - 1)
            }
            return "?" + str.toString()
        }

        /**
         * A non-exhaustive list of the identifier cases, built with placeholder arguments.
         */
        @JvmStatic
        val allCases: List<WPAPIActivityIdentifier>
            get() {
                // This builds a new list on every access. Arguments are placeholders, so the
                // entries are only useful for their type and feature, not their urls. Types whose
                // constructors need objects, such as `AppointmentArrivalCheckIn`, are not listed.
                return listOf(
                    Undefined(),
                    AccountDeactivation(),
                    AccountSettings(),
                    AddFlowsheetReadings(episodeId = "String"),
                    Allergies(),
                    AppointmentArrivalSetup(),
                    AppointmentAVS(dat = "String"),
                    AppointmentNotes(dat = "String"),
                    AppointmentList(),
                    AppointmentTicketScheduling(ticketId = "String"),
                    AskAQuestion(),
                    BillingAutoPay("String", "String"),
                    BillingCustomerService("String", "String"),
                    BillingSummary(),
                    BillingPayment("String", "String"),
                    CareTeam(),
                    ChangePassword(),
                    ChangeShortcuts(),
                    Claims(),
                    ContactVerification(),
                    ContinuingCare(encounterCsn = "String"),
                    CovidStatus(),
                    CustomerService(),
                    DocumentHub(),
                    EcheckIn("String", false),
                    Education(),
                    EducationPoint("String", null, null, null),
                    EmailVerification(),
                    Evisit(),
                    FamilyAccess(),
                    FinancialAssistance(),
                    FutureAppointmentDetails(csn = "String"),
                    HealthIssues(),
                    HealthSummary(),
                    HistoryQuestionnaire(),
                    Immunizations(),
                    InsuranceCard(),
                    InsuranceCoverageDetails(),
                    Letters(),
                    LinkMyAccounts(),
                    MedicalAdvice(),
                    Medications(),
                    Messages(),
                    MessageDetails(messageId = "String"),
                    MobileVerification(),
                    MyChartNowHome(),
                    MyDocuments(),
                    OnDemandVideoVisit("String"),
                    OnMyWay(),
                    OpenAttachment("String", null, null),
                    PaperlessBilling(),
                    PatientEstimates(),
                    PersonalInformation(),
                    Personalize(),
                    PremiumBilling(),
                    PreventiveCare(),
                    PregnancyHubEnroll(),
                    Questionnaires(),
                    Scheduling(),
                    ShareEverywhere(),
                    SharingHub(),
                    StartVideoVisit("String", false),
                    SymptomChecker(),
                    TestResults(),
                    TestResultDetails("", false),
                    TiffAttachment("String", null, null),
                    ToDo(),
                    ToDoChanges(),
                    ToDoChangeDetails("String", "String"),
                    ToDoLinkTask("String", "String"),
                    ToDoOverdue(),
                    TrackMyHealth(),
                    UpcomingOrders()
                )
            }
    }

    /**
     * Default deep link url implementation.
     */
    open fun deepLinkUrl(): String? {
        // Without a feature there is no url, so `Undefined` returns null. Otherwise the url is the
        // scheme plus the feature string, with no query. Subclasses that carry ids override this
        // to add their parameters.
        return feature?.let { "epichttp://${it.featureString}" }
    }

    /**
     * Compares the declared properties of both identifiers, by value or by their string form.
     * @return true if all declared properties are equal between both objects.
     */
    override fun equals(other: Any?): Boolean {

        // The loop returns false as soon as a property differs, so this stays true. A type with no
        // declared properties therefore equals any other instance of the same type.
        var res = true

        // Only properties declared on this object's own class are read, not `feature` from the
        // base class. The same getters are then called on `other`.
        val thisClass = this::class
        // Anything that is not a `WPAPIActivityIdentifier`, including null, is never equal.
        val thisCasted = other as? WPAPIActivityIdentifier ?: return false
        if (thisCasted::class != thisClass) return false

        for (member in thisClass.declaredMemberProperties) {
            // These properties are read through reflection on each call, so the cost grows with
            // the number of constructor properties.
            val value1 = member.getter.call(this)
            val value2 = member.getter.call(thisCasted)

            res = when {
                // Values that differ by `==` still match if their string forms are equal. Two
                // nulls also match, since both sides print "null".
                value1 == value2 || value1.toString() == value2.toString() -> true
                else -> return false
            }
        }

        return res
    }

    override fun hashCode(): Int {
        return this::class.declaredMemberProperties.fold(this::class.hashCode()) { acc, member ->
            acc + member.getter.call(this).toString().hashCode()
        }
    }

    /**
     * An identifier without a feature; it has no deep link url.
     */
    class Undefined : WPAPIActivityIdentifier(null)

    /**
     * Navigates to Account Deactivation details
     */
    class AccountDeactivation : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ACCOUNT_DEACTIVATION)

    /**
     * Navigates to Account Settings for the user.
     */
    class AccountSettings : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS)

    /**
     * Navigates to Add Flowsheet Readings specific to the patient.
     *
     * @property episodeId The episode Id.
     */
    class AddFlowsheetReadings(val episodeId: String) : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ADD_FLOWSHEET_READINGS) {

        /**
         * The query is always "?id=<episodeId>", because the map always has one entry.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf("id" to episodeId)
                )
            }
        }
    }

    /**
     * Navigates to Allergies for the user.
     */
    class Allergies : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ALLERGIES)

    /**
     * Navigates to Arrival check-in flow for a specific appointment.
     *
     * @property csn The CSN value associated with an appointment.
     * @property person The patient IWPPerson attached to the user.
     * @property appointmentTime the appointment time associated with the csn.
     * @property selfArrivalMechanism The mechanism used to trigger the self-arrival.
     */
    class AppointmentArrivalCheckIn(val csn: String, val person: IWPPerson, val appointmentTime: Date, val selfArrivalMechanism: WPAppointmentSelfArrivalMechanism) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.APPOINTMENT_ARRIVAL_CHECKIN) {

        /**
         * Parameter order is csn, startTime, patientIndex, isInitiatedWithBeacons,
         * isUserInitiated. The two flags are "true" or "false" and can be false together for other
         * mechanisms.
         */
        private fun buildQueryParams(): Map<String, String?> {

            // Only a `PatientAccess` supplies `patientIndex`. For any other person the map is
            // empty, so the url carries no query at all, not even the csn.
            if (person !is PatientAccess) {
                return HashMap<String, String?>()
            }

            // The ISO 8601 time goes into the map as it is; `buildQueryString` encodes it.
            val formatedTime = DateUtil.formatDate(
                null,
                appointmentTime,
                DateUtil.DateFormatType.ISO_8601
            )
            // `mapOf` keeps this order, so the url lists the parameters in the order written here.
            return mapOf(
                Pair("csn", csn),
                Pair("startTime", formatedTime),
                Pair("patientIndex", person.patientIndex.toString()),
                Pair(
                    "isInitiatedWithBeacons",
                    "${selfArrivalMechanism == WPAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS}"
                ),
                Pair(
                    "isUserInitiated",
                    "${selfArrivalMechanism == WPAppointmentSelfArrivalMechanism.USER_INITIATED}"
                )
            )
        }

        /**
         * When `buildQueryParams` returns an empty map, this is just the scheme and feature
         * string.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let { "epichttp://" + it.featureString + buildQueryString(
                buildQueryParams()
            ) }
        }
    }

    /**
     * Navigates to Arrival Check-In Setup.
     */
    class AppointmentArrivalSetup : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.APPOINTMENT_ARRIVAL_SETUP)

    /**
     * Navigates to Appointment After Visit Summary based on the dat string.
     *
     * @property dat the dat string associated with the appointment.
     */
    class AppointmentAVS(val dat: String) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PAST_APPOINTMENT) {

        /**
         * Shares the `PAST_APPOINTMENT` feature with `AppointmentNotes`; the url holds only the
         * `dat` parameter.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf("dat" to dat)
                )
            }
        }
    }

    /**
     * Navigates to Appointment Notes based on the dat string.
     *
     * @property dat the dat string associated with the appointment.
     */
    class AppointmentNotes(val dat: String) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PAST_APPOINTMENT) {

        override fun deepLinkUrl(): String? {
            return AppointmentAVS(dat).deepLinkUrl() + "&submode=notes"
        }
    }

    /**
     * Navigates to Appointments List for the user.
     */
    class AppointmentList : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.APPOINTMENTS)

    /**
     * Navigates to Appointments Scheduling for a ticket associated with the tktId.
     * @property ticketId the ticket identifier associated with the appointment scheduling.
     */
    class AppointmentTicketScheduling(val ticketId: String) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.SCHEDULING) {

        /**
         * Uses the same `SCHEDULING` feature as `Scheduling`. Here "workflow=ticket" comes first,
         * followed by the encoded ticket id.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        "workflow" to "ticket",
                        "tktId" to ticketId
                    )
                )
            }
        }
    }

    /**
     * Navigates to Ask A Question for the user.
     */
    class AskAQuestion : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ASK_QUESTION)

    /**
     * Navigates to Billing Auto Pay account based on the accountId encrypted value and context value.
     *
     * @property accountId the encrypted account ID.
     * @property context the encrypted billing context.
     */
    class BillingAutoPay(val accountId: String?, val context: String?) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.BILLING_AUTO_PAY) {

        /**
         * A null id or context becomes an empty value, so both keys always appear. For example,
         * (null, "c") gives "?ID=&context=c".
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        "ID" to accountId.orEmpty(),
                        "context" to context.orEmpty()
                    )
                )
            }
        }
    }

    /**
     * Navigates to Billing Customer Service based on the accountId encrypted value and context value.
     *
     * @property encryptedAccountId the encrypted account ID.
     * @property encryptedBillingContext the encrypted billing context.
     */
    class BillingCustomerService(val encryptedAccountId: String, val encryptedBillingContext: String) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.BILLING_CUSTOMER_SERVICE) {

        /**
         * Both values are non-null here. The account goes under "account", unlike "ID" in
         * `BillingAutoPay` and `BillingPayment`.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        "account" to encryptedAccountId,
                        "context" to encryptedBillingContext
                    )
                )
            }
        }
    }

    /**
     * Navigates to Billing Summary.
     */
    class BillingSummary : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.BILLING)

    /**
     * Navigates to Billing Payment for the user.
     *
     * @property accountId the encrypted account ID.
     * @property context the encrypted billing context.
     */
    class BillingPayment(val accountId: String?, val context: String?) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.BILLING_PAYMENTS) {

        /**
         * Same key names and null handling as `BillingAutoPay`: a null value still emits its key
         * with an empty value.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        "ID" to accountId.orEmpty(),
                        "context" to context.orEmpty()
                    )
                )
            }
        }
    }

    /**
     * Navigates to Care Team for the user.
     */
    class CareTeam : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CARE_TEAM)

    /**
     * Navigates to Change Password for the user.
     */
    class ChangePassword : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CHANGE_PASSWORD)

    /**
     * Navigates to Change Shortcuts for the user.
     */
    class ChangeShortcuts : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.SHORTCUT_PERSONALIZATION)

    /**
     * Navigates to Claims for the user.
     */
    class Claims : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CLAIMS)

    /**
     * Navigates to Contact Verification view.
     */
    class ContactVerification : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CONTACT_VERIFICATION)

    /**
     * Navigates to Continuing Care based on the encounter CSN value.
     *
     * @property encounterCsn The CSN value of the continuing care encounter.
     */
    class ContinuingCare(val encounterCsn: String) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CONTINUING_CARE) {

        /**
         * The CSN is sent under the key "nowEncounterCSN".
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf("nowEncounterCSN" to encounterCsn)
                )
            }
        }
    }

    /**
     * Navigates to Covid Status for the user.
     */
    class CovidStatus : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.COVID_STATUS)

    /**
     * Navigates to Customer Service for the user.
     */
    class CustomerService : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CUSTOMER_SERVICE)

    /**
     * Navigates to Document Hub for the user.
     */
    class DocumentHub : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.DOCUMENT_HUB)

    /**
     * Navigates to eCheck-in for an appointment.
     *
     * @property csn the CSN of associated appointment.
     * @property isCsnEncrypted set to true if the CSN is encrypted.
     */
    class EcheckIn(val csn: String, var isCsnEncrypted: Boolean = true) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ECHECKIN) {

        /**
         * `isCsnEncrypted` defaults to true here, unlike `FutureAppointmentDetails` and
         * `StartVideoVisit`. It is a `var`, so the flag in the url reflects its value when this is
         * called.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        "csn" to csn,
                        "isCsnEncrypted" to "$isCsnEncrypted"
                    )
                )
            }
        }
    }

    /**
     * Navigates to Education for the user.
     */
    class Education : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.EDUCATION)

    /**
     * Navigates to Education Point for the user.
     *
     * @property iedId the identifier for the associated item.
     * @property taskId the id for the associated task, if within to-dos.
     * @property taskInstant the time associated with the to-do task, if necessary.
     * @property taskTitle the title of the associated task, in raw text.
     */
    class EducationPoint(val iedId: String, val taskId: String?, val taskInstant: String?, val taskTitle: String?) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.EDUCATION_POINT) {

        /**
         * Optional task fields become empty strings, so all four keys are always present. For
         * example, ("7", null, null, null) gives "?iedID=7&ltkID=&ltkInstant=&taskTitle=".
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        "iedID" to iedId,
                        "ltkID" to taskId.orEmpty(),
                        "ltkInstant" to taskInstant.orEmpty(),
                        "taskTitle" to taskTitle.orEmpty()
                    )
                )
            }
        }
    }

    /**
     * Navigates to Email Verification view.
     */
    class EmailVerification : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.EMAIL_VERIFICATION)

    /**
     * Navigates to eVisits for the user.
     */
    class Evisit : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.EVISIT)

    /**
     * Navigates to Family Access view for the user.
     */
    class FamilyAccess : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.FAMILY_ACCESS)

    /**
     * Navigates to Financial Assistance view for the user.
     */
    class FinancialAssistance : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.FINANCIAL_ASSISTANCE)

    /**
     * Navigates to Future Appointment details for the user.
     *
     * @property csn the CSN associated with the appointment.
     * @property isCsnEncrypted set to true if the CSN is encrypted.
     */
    class FutureAppointmentDetails(val csn: String, var isCsnEncrypted: Boolean = false) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.FUTURE_APPOINTMENT) {

        /**
         * The flag picks the key rather than adding a parameter: "ecsn" when encrypted, "csn"
         * otherwise. There is exactly one parameter either way.
         */
        override fun deepLinkUrl(): String? {
            val key = if (isCsnEncrypted) "ecsn" else "csn"
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        key to csn
                    )
                )
            }
        }
    }

    /**
     * Navigates to Health Issues for the user.
     */
    class HealthIssues : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.HEALTH_ISSUES)

    /**
     * Navigates to Health Summary for the user.
     */
    class HealthSummary : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.HEALTH_SUMMARY)

    /**
     * Navigates to History Questionnaire for the user.
     */
    class HistoryQuestionnaire : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.HISTORY_QNR)

    /**
     * Navigates to Immunizations for the user.
     */
    class Immunizations : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.IMMUNIZATIONS)

    /**
     * Navigates to Insurance Cards for the user.
     */
    class InsuranceCard : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.INSURANCE_CARDS)

    /**
     * Navigates to Insurance Coverage Details for the user.
     */
    class InsuranceCoverageDetails : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.INSURANCE_COVERAGE_DETAILS)

    /**
     * Navigates to Letters for the user.
     */
    class Letters : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.LETTERS)

    /**
     * Navigates to Link My Accounts for the user.
     */
    class LinkMyAccounts : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.COMMUNITY_MANAGE)

    /**
     * Navigates to Medical Advice for the user.
     */
    class MedicalAdvice : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MEDICAL_ADVICE)

    /**
     * Navigates to My Medications for the user.
     */
    class Medications : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MEDICATIONS)

    /**
     * Navigates to My Messages for the user.
     */
    class Messages : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MESSAGES)

    /**
     * Navigates to a message that is received by the user.
     *
     * @property messageId the ID of the message.
     */
    class MessageDetails(val messageId: String) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MESSAGE_DETAILS) {

        /**
         * The key comes from `MessagesActivity.MESSAGE_ID_KEY`, so the url and the screen reading
         * it use the same name.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(MessagesActivity.MESSAGE_ID_KEY to messageId)
                )
            }
        }
    }

    /**
     * Navigates to Mobile Verification.
     */
    class MobileVerification : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MOBILE_VERIFICATION)

    /**
     * Navigates to MyChart Now Home for the user.
     */
    class MyChartNowHome : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MYCHART_NOW_HOME)

    /**
     * Navigates to My Documents for the user.
     */
    class MyDocuments : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.DOCUMENT_CENTER)

    /**
     * Navigates to an On Demand Video Visit for the user.
     *
     * @property reasonForVisitId the encrypted identifier for a reason for visit, if necessary.
     */
    class OnDemandVideoVisit(val reasonForVisitId: String?) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ON_DEMAND_TELEHEALTH) {

        override fun deepLinkUrl(): String? {
            // A null or empty id gives no query at all, rather than empty parameters.
            val query = when (StringUtils.isNullOrEmpty(reasonForVisitId)) {
                true -> ""
                // The same id is sent under both "rfvId" and "selRfvId". `!!` cannot fail here,
                // because the null case was handled above.
                false -> buildQueryString(
                    mapOf(
                        "rfvId" to reasonForVisitId!!,
                        "selRfvId" to reasonForVisitId
                    )
                )
            }
            // The query is computed even when there is no feature, but it is only used when there
            // is one.
            return feature?.let {
                "epichttp://" + it.featureString + query
            }
        }
    }

    /**
     * Navigates to On My Way view for the user.
     */
    class OnMyWay : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ON_MY_WAY)

    /**
     * Navigates to Open Attachment for the user.
     *
     * @property dcsId the document ID associated with the attachment.
     * @property dcsExt optional extension associated with the attachment.
     * @property orgId the organization ID associated with the attachment.
     */
    class OpenAttachment(val dcsId: String, val dcsExt: String?, val orgId: String?) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.OPEN_ATTACHMENT) {

        /**
         * Null extension or org become empty values, so "dcsExt" and "org" are always present.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        "dcsId" to dcsId,
                        "dcsExt" to dcsExt.orEmpty(),
                        "org" to orgId.orEmpty()
                    )
                )
            }
        }
    }

    /**
     * Navigates to Paperless Billing for the user.
     */
    class PaperlessBilling : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PAPERLESS_BILLING)

    /**
     * Navigates to Patient Estimates for the user.
     */
    class PatientEstimates : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PATIENT_ESTIMATES)

    /**
     * Navigates to Personal Information for the user.
     */
    class PersonalInformation : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PERSONAL_INFORMATION)

    /**
     * Navigates to Personalize for the user.
     */
    class Personalize : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PERSONALIZE)

    /**
     * Navigates to Pregnancy Hub Enroll for the user.
     */
    class PregnancyHubEnroll : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PREGNANCY_HUB_ENROLL)

    /**
     * Navigates to Premium Billing for the user.
     */
    class PremiumBilling : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PREMIUM_BILLING)

    /**
     * Navigates to Preventive Care for the user.
     */
    class PreventiveCare : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PREVENTIVE_CARE)

    /**
     * Navigates to Questionnaires for the user.
     */
    class Questionnaires : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.QUESTIONNAIRES)

    /**
     * Navigates to Appointments Scheduling for the user.
     */
    class Scheduling : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.SCHEDULING)

    /**
     * Navigates to Share Everywhere for the user.
     */
    class ShareEverywhere : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.SHARE_EVERYWHERE)

    /**
     * Navigates to Accounts & Sharing Hub for the user.
     */
    class SharingHub : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.SHARING_HUB)

    /**
     * Navigates to a Start Video Visit view for the user.
     *
     * @property csn the CSN associated with the video visit appointment.
     * @property isCsnEncrypted boolean to set to true if the given CSN is encrypted.
     */
    class StartVideoVisit(val csn: String, var isCsnEncrypted: Boolean = false) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.START_VIDEO_VISIT) {

        /**
         * `isCsnEncrypted` defaults to false. It is sent as the literal "true" or "false".
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        "csn" to csn,
                        "isCsnEncrypted" to "$isCsnEncrypted"
                    )
                )
            }
        }
    }

    /**
     * Navigates to the symptom checker.
     */
    class SymptomChecker : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.SYMPTOM_CHECKER)

    /**
     * Navigates to a test result details for the user.
     *
     * @property orderId the id associated with the test result.
     * @property isOrderIdEncrypted boolean to set to true if the orderId is encrypted.
     */
    class TestResultDetails(val orderId: String, var isOrderIdEncrypted: Boolean = false) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TEST_RESULT_DETAIL) {

        /**
         * `isOrderIdEncrypted` is sent as the literal "true" or "false" after the order id.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        "orderId" to orderId,
                        "isOrderIdEncrypted" to "$isOrderIdEncrypted"
                    )
                )
            }
        }
    }

    /**
     * Navigates to the Test Results for the user.
     */
    class TestResults : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TEST_RESULTS)

    /**
     * Navigates to Tiff Attachment for the user.
     *
     * @property dcsId the document ID associated with the attachment.
     * @property dcsExt optional extension associated with the attachment.
     * @property orgId the optional organization ID associated with the attachment.
     */
    class TiffAttachment(val dcsId: String, val dcsExt: String?, val orgId: String?) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TIFF_ATTACHMENT) {

        /**
         * Builds the same parameters and null handling as `OpenAttachment`, under the
         * `TIFF_ATTACHMENT` feature.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        "dcsId" to dcsId,
                        "dcsExt" to dcsExt.orEmpty(),
                        "org" to orgId.orEmpty()
                    )
                )
            }
        }
    }

    /**
     * Navigates to To-Dos for the user.
     */
    class ToDo : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TODO)

    /**
     * Navigates to To-Do History for the user.
     */
    class ToDoChanges : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TODO_CHANGES)

    /**
     * Navigates to a To-Do History item for the user.
     *
     * @property changeId the identifier for the change that occurred.
     * @property changeDAT the DAT associated with the change.
     */
    class ToDoChangeDetails(val changeId: String, val changeDAT: String) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TODO_CHANGE_DETAILS) {

        /**
         * Both values are required and are encoded in the order changeId, changeDAT.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        "changeId" to changeId,
                        "changeDAT" to changeDAT
                    )
                )
            }
        }
    }

    /**
     * Navigates to a To-Do associated with the given parameters.
     *
     * @property ltkID the task ID associated with the to-do.
     * @property ltkInstant the time associated with the to-do.
     */
    class ToDoLinkTask(val ltkID: String, val ltkInstant: String) :
        WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TODO_LINK_TASK) {

        /**
         * Uses the same "ltkID" and "ltkInstant" keys as `EducationPoint`, but both values are
         * required here.
         */
        override fun deepLinkUrl(): String? {
            return feature?.let {
                "epichttp://" + it.featureString + buildQueryString(
                    mapOf(
                        "ltkID" to ltkID,
                        "ltkInstant" to ltkInstant
                    )
                )
            }
        }
    }

    /**
     * Navigates to overdue To-Dos for the user.
     */
    class ToDoOverdue : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TODO_OVERDUE)

    /**
     * Navigates to Track My Health for the user.
     */
    class TrackMyHealth : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TRACK_MY_HEALTH)

    /**
     * Navigates to Upcoming Orders for the user.
     */
    class UpcomingOrders : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.UPCOMING_ORDERS)
}
