/*
 * Resolves a deep-link feature string to one enum entry and, through that entry, to the
 * springboard feature to open and to the public API activity descriptor the link stands for.
 * getEnum scans every entry's feature strings in declaration order and falls back to UNSUPPORTED.
 * The caller then asks that entry for getBaseFeature and, separately, passes the parsed DeepLink
 * to getApiActivity, which reads the link's query parameters through buildQueryMap. A few entries
 * consult SessionStore, so their answers depend on the current session and the server's features
 * as well as on the link. Most missing parameters become empty strings; the arrival check-in entry
 * instead returns Undefined.
 */
package epic.mychart.android.library.general

import com.brivitra.patientengagement.core.utilities.StringUtils
import android.net.Uri

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.session.SupportedFeature

import epic.mychart.android.library.api.general.WPAPIActivityIdentifier
import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.DateUtil
import epic.mychart.android.library.utilities.SessionStore
import epic.mychart.android.library.utilities.StringUtil

import java.util.Locale

/**
 * Each entry carries zero or more feature strings in values. The first is what getFeatureString
 * reports, and getEnum matches against all of them. Every entry overrides both abstract methods,
 * so a new entry must supply both. If one feature string were listed under two entries, getEnum
 * would only ever return the earlier entry.
 */
enum class MyChartActivityIdentifiers(vararg val values: String) {
    /**
     * UNSUPPORTED passes no feature strings, so getEnum's scan can never select it by a match. It
     * is reached only as the fallback after the scan, and its getFeatureString returns null.
     */
    UNSUPPORTED {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.UNSUPPORTED
        }
        // Undefined is what this entry and every other entry without a matching API descriptor
        // returns. The return type is non-null, so callers must test for Undefined rather than for
        // null.
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    /**
     * ACCOUNT_DEACTIVATION shares GENERIC_MO_JUMP with CLAIMS, INSURANCE_COVERAGE_DETAILS and
     * SHARING_HUB. The base feature alone therefore does not identify the entry that produced it;
     * only the API descriptor tells these apart.
     */
    ACCOUNT_DEACTIVATION(DeepLinkFeatureIdentifier.ACCOUNT_DEACTIVATION.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.AccountDeactivation()
        }
    },
    ACCOUNT_SETTINGS(DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ACCOUNT_SETTINGS
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.AccountSettings()
        }
    },
    /**
     * Both strings resolve here, but getFeatureString reports only the first one,
     * ADD_FLOWSHEET_READINGS. Swapping the two arguments would change what callers of
     * getFeatureString receive, and the same holds for every entry with several strings.
     */
    ADD_FLOWSHEET_READINGS(DeepLinkFeatureIdentifier.ADD_FLOWSHEET_READINGS.featureString, DeepLinkFeatureIdentifier.ADD_FLOWSHEET_READINGS2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ADD_FLOWSHEET_READINGS
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Query parameters are read fresh on each call. Enum entries are single shared
            // instances, so storing parse results in fields here would carry values from one link
            // into the next.
            val args = deepLink.buildQueryMap()
            // A link without id still produces an AddFlowsheetReadings with an empty id, not
            // Undefined.
            val id = args["id"] ?: ""

            return WPAPIActivityIdentifier.AddFlowsheetReadings(id)
        }
    },
    /**
     * ALLERGIES, HEALTH_ISSUES, IMMUNIZATIONS and HEALTH_SUMMARY all open the same HEALTH_SUMMARY
     * base feature. They differ only in the API descriptor they build.
     */
    ALLERGIES(DeepLinkFeatureIdentifier.ALLERGIES.featureString, DeepLinkFeatureIdentifier.ALLERGIES2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.HEALTH_SUMMARY
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Allergies()
        }
    },
    APPOINTMENT_ARRIVAL_CHECKIN(DeepLinkFeatureIdentifier.APPOINTMENT_ARRIVAL_CHECKIN.featureString) {
        // Builds the check-in descriptor only when patientIndex, startTime, csn and a session
        // patient are all usable. Each check returns Undefined as soon as it fails. The order is:
        // index, date, csn, and last the SessionStore lookup, so the session is not consulted for
        // a link that is already malformed.
        private fun parseCheckIn(args: Map<String, String>): WPAPIActivityIdentifier {
            // A missing or non-numeric patientIndex becomes -1. For example, "abc" gives null from
            // toIntOrNull and then -1, which the guard below treats as absent. An explicit "-1"
            // ends up in the same place. Other negative values such as "-2" pass the guard and are
            // left to getPatientAccess.
            val patientIndexStr = args["patientIndex"] ?: "-1"
            val patientIndex = patientIndexStr.toIntOrNull() ?: -1

            // Despite their names, both values are Booleans. Kotlin's nullable toBoolean is true
            // only for the text "true" in any letter case, so a missing parameter, "1" or "yes"
            // all read as false.
            val isInitiatedWithBeaconStr = args["isInitiatedWithBeacons"].toBoolean()
            val isUserInitiatedStr = args["isUserInitiated"].toBoolean()

            // The index is checked before any other parameter is read, so a bad index returns
            // Undefined even when the rest of the link is well formed.
            if (patientIndex == -1) {
                return WPAPIActivityIdentifier.Undefined()
            }

            // startTime is percent-decoded before being parsed as ISO 8601. If DateUtil cannot
            // produce a date, the method returns Undefined; no fallback time is substituted.
            val startDateStr = Uri.decode(args["startTime"])
            val startDate = DateUtil.parseDate(startDateStr, DateUtil.DateFormatType.ISO_8601)
                    ?: return WPAPIActivityIdentifier.Undefined()

            // Here csn is required. Most other entries default a missing identifier to an empty
            // string, but this one returns Undefined.
            val csn = args["csn"] ?: return WPAPIActivityIdentifier.Undefined()

            // The index selects a patient from the current session. If SessionStore yields no
            // access for it, the link resolves to Undefined even when every parameter parsed.
            val access = SessionStore.getPatientAccess(patientIndex)
                    ?: return WPAPIActivityIdentifier.Undefined()

            // Beacons take precedence over user initiation, and geolocation is the default. Both
            // flags "true" gives BLUETOOTH_BEACONS; only isUserInitiated "true" gives
            // USER_INITIATED; neither gives GEOLOCATION.
            val mechanism =
                     if (isInitiatedWithBeaconStr) WPAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS
                     else if (isUserInitiatedStr) WPAppointmentSelfArrivalMechanism.USER_INITIATED
                     else WPAppointmentSelfArrivalMechanism.GEOLOCATION

            return WPAPIActivityIdentifier.AppointmentArrivalCheckIn(
                    csn = csn,
                    person = access,
                    appointmentTime = startDate,
                    selfArrivalMechanism = mechanism
            )
        }
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.APPOINTMENT_ARRIVAL_CHECKIN
        }
        // Parsing for this entry lives in the private helper above. This override only builds the
        // query map and hands it over, so every early Undefined return stays inside parseCheckIn.
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()

            return parseCheckIn(args)
        }
    },
    APPOINTMENT_ARRIVAL_SETUP(DeepLinkFeatureIdentifier.APPOINTMENT_ARRIVAL_SETUP.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.APPOINTMENT_ARRIVAL_SETUP
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.AppointmentArrivalSetup()
        }
    },
    /**
     * The appointments and visits strings both open the appointment list. getFeatureString reports
     * the appointments string because it is listed first.
     */
    APPOINTMENT_LIST(DeepLinkFeatureIdentifier.APPOINTMENTS.featureString, DeepLinkFeatureIdentifier.VISITS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.APPOINTMENTS_LIST
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.AppointmentList()
        }
    },
    APP_PREFERENCES(DeepLinkFeatureIdentifier.APP_PREFERENCES.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.APP_PREFERENCES
        }
        // This entry has a base feature but no API descriptor. The same pattern repeats in several
        // entries below, where getEnum and getBaseFeature still work and only getApiActivity
        // yields Undefined.
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    ASK_QUESTION(DeepLinkFeatureIdentifier.ASK_QUESTION.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ASK_QUESTION
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.AskAQuestion()
        }
    },
    ASK_QUESTIONNAIRE(DeepLinkFeatureIdentifier.ASK_QUESTIONNAIRE.featureString, DeepLinkFeatureIdentifier.ASK_QUESTIONNAIRE2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ASK_QUESTIONNAIRE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    BILLING_AUTO_PAY_SIGNUP(DeepLinkFeatureIdentifier.BILLING_AUTO_PAY.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.BILLING_AUTO_PAY_SIGNUP
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Both parameters default to empty strings, so a BillingAutoPay descriptor is always
            // built, even from a bare link.
            val args = deepLink.buildQueryMap()

            val account = args["accountId"] ?: ""
            val context = args["context"] ?: ""

            return WPAPIActivityIdentifier.BillingAutoPay(account, context)
        }
    },
    BILLING_CUSTOMER_SERVICE(DeepLinkFeatureIdentifier.BILLING_CUSTOMER_SERVICE.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GET_BILLING_CUSTOMER_SERVICE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()
            // This entry reads the account key, whereas the auto-pay and payment entries read
            // accountId. A link carrying only accountId reaches this descriptor with an empty
            // account.
            val account = args["account"] ?: ""
            val context = args["context"] ?: ""

            return WPAPIActivityIdentifier.BillingCustomerService(account, context)
        }
    },
    BILLING_DETAILS(DeepLinkFeatureIdentifier.BILLING_DETAILS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.BILLING_DETAILS
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    BILLING_PAYMENT(DeepLinkFeatureIdentifier.BILLING_PAYMENTS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.BILLING_PAYMENTS
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()
            // The keys here match BILLING_AUTO_PAY_SIGNUP, accountId and context, each defaulting
            // to an empty string.
            val account = args["accountId"] ?: ""
            val context = args["context"] ?: ""

            return WPAPIActivityIdentifier.BillingPayment(account, context)
        }
    },
    /**
     * Both billing strings land on the BILLING_ACCOUNTS_LIST base feature and produce a
     * BillingSummary with no parameters.
     */
    BILLING_SUMMARY(DeepLinkFeatureIdentifier.BILLING.featureString, DeepLinkFeatureIdentifier.BILLING2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.BILLING_ACCOUNTS_LIST
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.BillingSummary()
        }
    },
    CARE_TEAM(DeepLinkFeatureIdentifier.CARE_TEAM.featureString, DeepLinkFeatureIdentifier.CARE_TEAM2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.CARE_TEAM_ACTIVITY
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.CareTeam()
        }
    },
    CHANGE_PASSWORD(DeepLinkFeatureIdentifier.CHANGE_PASSWORD.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.CHANGE_PASSWORD
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ChangePassword()
        }
    },
    CHANGE_SHORTCUTS(DeepLinkFeatureIdentifier.SHORTCUT_PERSONALIZATION.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.SHORTCUT_PERSONALIZATION
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ChangeShortcuts()
        }
    },
    CLAIMS(DeepLinkFeatureIdentifier.CLAIMS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Claims()
        }
    },
    /**
     * Three strings, including the linked-accounts one, share this entry. Each produces
     * LinkMyAccounts with no parameters, so the API result does not reveal which string was used.
     */
    COMMUNITY_MANAGE(DeepLinkFeatureIdentifier.COMMUNITY_MANAGE.featureString, DeepLinkFeatureIdentifier.COMMUNITY_MANAGE2.featureString, DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.COMMUNITY_MANAGE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.LinkMyAccounts()
        }
    },
    CONTACT_VERIFICATION(DeepLinkFeatureIdentifier.CONTACT_VERIFICATION.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.CONTACT_VERIFICATION
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ContactVerification()
        }
    },
    CONTINUING_CARE(DeepLinkFeatureIdentifier.CONTINUING_CARE.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.CONTINUING_CARE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()
            // nowEncounterCSN is passed through unchanged. An absent value gives ContinuingCare
            // with an empty encounter id rather than Undefined.
            val encounterId = args["nowEncounterCSN"] ?: ""
            return WPAPIActivityIdentifier.ContinuingCare(encounterId)
        }
    },
    COVID_STATUS(DeepLinkFeatureIdentifier.COVID_STATUS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.COVID_STATUS
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.CovidStatus()
        }
    },
    CUSTOMER_SERVICE(DeepLinkFeatureIdentifier.CUSTOMER_SERVICE.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GET_CUSTOMER_SERVICE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.CustomerService()
        }
    },
    CUSTOM_MODE(DeepLinkFeatureIdentifier.CUSTOM_MODE.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.CUSTOM_MODE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    DEBUG_APPOINTMENT_MONITORING(DeepLinkFeatureIdentifier.DEBUG_APPOINTMENT_MONITORING.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TEST_APPOINTMENT_MONITORING
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    DOCUMENT_CENTER(DeepLinkFeatureIdentifier.DOCUMENT_CENTER.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.DOCUMENT_CENTER
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.MyDocuments()
        }
    },
    DOCUMENT_HUB(DeepLinkFeatureIdentifier.DOCUMENT_HUB.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.DOCUMENT_HUB
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.DocumentHub()
        }
    },
    ECHECKIN(DeepLinkFeatureIdentifier.ECHECKIN.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ECHECKIN
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()
            val id = args["csn"] ?: ""
            // Unlike the appointment entries below, the encrypted flag is taken literally from the
            // link, with no numeric check on csn. "TRUE" gives true, while "yes" or absence gives
            // false.
            val isCsnEncrypted = args["isCsnEncrypted"]?.toBoolean() ?: false
            return WPAPIActivityIdentifier.EcheckIn(id, isCsnEncrypted)
        }
    },
    /**
     * getEnum matches feature strings, not entry names, so this mixed-case name does not affect
     * lookup. Enum.valueOf, however, would need the exact name Education.
     */
    Education(DeepLinkFeatureIdentifier.EDUCATION.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.EDUCATION
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Education()
        }
    },
    EDUCATION_POINT(DeepLinkFeatureIdentifier.EDUCATION_POINT.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.EDUCATION_POINT
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // All four parameters default to empty strings. ltkInstant is passed on as text, not
            // parsed as a date. Each key is looked up exactly as spelled here, including ltkID.
            val args = deepLink.buildQueryMap()
            val iedId = args["iedId"] ?: ""
            val ltkId = args["ltkID"] ?: ""
            val taskInstantStr = args["ltkInstant"] ?: ""
            val taskTitle = args["taskTitle"] ?: ""

            return WPAPIActivityIdentifier.EducationPoint(iedId, ltkId, taskInstantStr, taskTitle)
        }
    },
    EMAIL_VERIFICATION(DeepLinkFeatureIdentifier.EMAIL_VERIFICATION.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.EMAIL_VERIFICATION
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.EmailVerification()
        }
    },
    /**
     * Four strings share this entry, and every one of them yields the same parameterless Evisit
     * descriptor.
     */
    E_VISIT(DeepLinkFeatureIdentifier.EVISIT.featureString, DeepLinkFeatureIdentifier.EVISIT2.featureString, DeepLinkFeatureIdentifier.EVISIT3.featureString, DeepLinkFeatureIdentifier.EVISIT4.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.EVISIT
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Evisit()
        }
    },
    FAMILY_ACCESS(DeepLinkFeatureIdentifier.FAMILY_ACCESS.featureString, DeepLinkFeatureIdentifier.FAMILY_ACCESS2.featureString){
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.FAMILY_ACCESS
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.FamilyAccess()
        }
    },
    /**
     * The three strings resolve to this entry with FDI_LINK_ACTIVITY as the base feature. There is
     * no API descriptor, so getApiActivity gives Undefined.
     */
    FDI(DeepLinkFeatureIdentifier.FDI.featureString, DeepLinkFeatureIdentifier.FDI2.featureString, DeepLinkFeatureIdentifier.FDI3.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.FDI_LINK_ACTIVITY
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    FINANCIAL_ASSISTANCE(DeepLinkFeatureIdentifier.FINANCIAL_ASSISTANCE.featureString, DeepLinkFeatureIdentifier.FINANCIAL_ASSISTANCE2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.FINANCIAL_ASSISTANCE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.FinancialAssistance()
        }
    },
    FUTURE_APPOINTMENT_DETAILS(DeepLinkFeatureIdentifier.FUTURE_APPOINTMENT.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.FUTURE_APPOINTMENT
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()
            
            // ecsn wins over csn when both are present, and an empty string is used when neither
            // is.
            val id = args["ecsn"] ?: args["csn"] ?: ""
            // The id counts as encrypted if it came from ecsn or if it is not a whole number. For
            // example, csn=12345 gives "12345" and false; csn=A9x gives true; ecsn=12345 gives
            // true; a link with neither parameter gives "" and true, because an empty string does
            // not parse as a Long.
            val isEncrypted = (args["ecsn"] != null) || (id.toLongOrNull() == null)
            
            return WPAPIActivityIdentifier.FutureAppointmentDetails(id, isEncrypted)
        }
    },
    HEALTH_ISSUES(DeepLinkFeatureIdentifier.HEALTH_ISSUES.featureString, DeepLinkFeatureIdentifier.HEALTH_ISSUES2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.HEALTH_SUMMARY
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.HealthIssues()
        }
    },
    HEALTH_SUMMARY(DeepLinkFeatureIdentifier.HEALTH_SUMMARY.featureString, DeepLinkFeatureIdentifier.HEALTH_SUMMARY2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.HEALTH_SUMMARY
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.HealthSummary()
        }
    },
    HEALTH_REMINDERS(DeepLinkFeatureIdentifier.HEALTH_REMINDERS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return if (SessionStore.getServer().isFeatureSupported(SupportedFeature.LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT)) {
                BaseFeatureType.PREVENTIVE_CARE
            } else if (!SessionStore.getServer().isFeatureSupported(SupportedFeature.HOME_PAGE)) {
                MyChartActivityIdentifiers.TODO.getBaseFeature()
            } else {
                BaseFeatureType.HEALTH_REMINDERS_LIST
            }
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    HISTORY_QUESTIONNAIRE(DeepLinkFeatureIdentifier.HISTORY_QNR.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.HISTORY_QUESTIONNAIRE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.HistoryQuestionnaire()
        }
    },
    IMMUNIZATIONS(DeepLinkFeatureIdentifier.IMMUNIZATIONS.featureString, DeepLinkFeatureIdentifier.IMMUNIZATIONS2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.HEALTH_SUMMARY
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Immunizations()
        }
    },
    /**
     * Insurance card links open the INSURANCE_LEGACY base feature while still producing the
     * InsuranceCard descriptor for API callers.
     */
    INSURANCE_CARDS(DeepLinkFeatureIdentifier.INSURANCE_CARDS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.INSURANCE_LEGACY
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.InsuranceCard()
        }
    },
    INSURANCE_COVERAGE_DETAILS(DeepLinkFeatureIdentifier.INSURANCE_COVERAGE_DETAILS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.InsuranceCoverageDetails()
        }
    },
    /**
     * The legacy entries that follow each have their own base feature but no API descriptor, so
     * getApiActivity gives Undefined for all of them.
     */
    LEGACY_GENERAL_QUESTIONNAIRE(DeepLinkFeatureIdentifier.LEGACY_GENERAL_QNR.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.LEGACY_GENERAL_QUESTIONNAIRE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    LEGACY_GET_MEDICAL_ADVICE(DeepLinkFeatureIdentifier.LEGACY_MEDICAL_ADVICE.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.LEGACY_GET_MEDICAL_ADVICE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    LEGACY_MESSAGE_DETAIL(DeepLinkFeatureIdentifier.LEGACY_MESSAGE_DETAILS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.LEGACY_MESSAGE_DETAIL
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    LEGACY_SEND_CUSTOMER_SERVICE_MESSAGE(DeepLinkFeatureIdentifier.LEGACY_CUSTOMER_SERVICE.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.LEGACY_GET_CUSTOMER_SERVICE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    LETTERS(DeepLinkFeatureIdentifier.LETTERS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.LETTERS
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Letters()
        }
    },
    /**
     * LOGOUT has a base feature of its own but no API descriptor, so API callers receive Undefined
     * for a logout link.
     */
    LOGOUT(DeepLinkFeatureIdentifier.LOGOUT.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.LOGOUT
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    /**
     * The education-question string resolves here as well, so both strings produce MedicalAdvice
     * and open GET_MEDICAL_ADVICE.
     */
    MEDICAL_ADVICE(DeepLinkFeatureIdentifier.MEDICAL_ADVICE.featureString, DeepLinkFeatureIdentifier.EDUCATION_QUESTION.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GET_MEDICAL_ADVICE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.MedicalAdvice()
        }
    },
    MEDICATIONS(DeepLinkFeatureIdentifier.MEDICATIONS.featureString, DeepLinkFeatureIdentifier.MEDICATIONS2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MEDICATIONS_LIST
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Medications()
        }
    },
    MESSAGES(DeepLinkFeatureIdentifier.MESSAGES.featureString, DeepLinkFeatureIdentifier.MESSAGES2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MESSAGES_LIST
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Messages()
        }
    },
    /**
     * The conversation string shares this entry with the two message strings, so all three read
     * the same id parameters.
     */
    MESSAGE_DETAIL(DeepLinkFeatureIdentifier.MESSAGE_DETAILS.featureString, DeepLinkFeatureIdentifier.MESSAGE_DETAILS2.featureString, DeepLinkFeatureIdentifier.CONVERSATION_DETAILS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MESSAGE_DETAIL
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()
            // id wins over mid. For example, id=7&mid=9 gives "7", mid=9 alone gives "9", and
            // neither gives an empty string.
            val id = args["id"] ?: args["mid"] ?: ""
            return WPAPIActivityIdentifier.MessageDetails(id)
        }
    },
    /**
     * The first account-settings string belongs to ACCOUNT_SETTINGS, while the second and third
     * belong here. The base feature therefore depends on which of those strings the link uses.
     */
    MOBILE_ACCOUNT_SETTINGS(DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS2.featureString, DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS3.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MOBILE_ACCOUNT_SETTINGS
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    MOBILE_APP_REVIEW(DeepLinkFeatureIdentifier.MOBILE_APP_REVIEW.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MOBILE_APP_REVIEW
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    MOBILE_PERSONALIZE(DeepLinkFeatureIdentifier.PERSONALIZE.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PERSONALIZE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Personalize()
        }
    },
    MOBILE_VERIFICATION(DeepLinkFeatureIdentifier.MOBILE_VERIFICATION.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MOBILE_VERIFICATION
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.MobileVerification()
        }
    },
    MYCHART_NOW_HOME(DeepLinkFeatureIdentifier.MYCHART_NOW_HOME.featureString, DeepLinkFeatureIdentifier.MYCHART_NOW_HOME2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MYCHART_NOW_HOME
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.MyChartNowHome()
        }
    },
    NATIVE_EXTERNAL_PAYMENTS(DeepLinkFeatureIdentifier.NATIVE_EXTERNAL_PAYMENT.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.EXTERNAL_PAYMENT_WINDOW
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            deepLink.buildQueryMap()
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    NOTIFICATION_PREFERENCES(DeepLinkFeatureIdentifier.NOTIFICATION_PREFERENCES.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.NOTIFICATION_PREFERENCES
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    /**
     * Both on-demand strings open the QUICKSCHEDULE base feature.
     */
    ONDEMANDTELEHEALTH(DeepLinkFeatureIdentifier.ON_DEMAND_TELEHEALTH.featureString, DeepLinkFeatureIdentifier.ON_DEMAND_TELEHEALTH2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.QUICKSCHEDULE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()
            // There is no empty-string default here. rfvId is preferred over selRfvId, and with
            // neither present the descriptor receives null.
            val reasonIdentifier = args["rfvId"] ?: args["selRfvId"]
            return WPAPIActivityIdentifier.OnDemandVideoVisit(reasonIdentifier)
        }
    },
    ONMYWAY(DeepLinkFeatureIdentifier.ON_MY_WAY.featureString, DeepLinkFeatureIdentifier.ON_MY_WAY2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ONMYWAY
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.OnMyWay()
        }
    },
    OPEN_ATTACHMENT(DeepLinkFeatureIdentifier.OPEN_ATTACHMENT.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.OPEN_ATTACHMENT
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()
            // The three attachment parameters each default to an empty string. TIFF_ATTACHMENT
            // reads the same keys into its own descriptor.
            val dcsId = args["dcsId"] ?: ""
            val dcsExt = args["dcsExt"] ?: ""
            val org = args["org"] ?: ""

            return WPAPIActivityIdentifier.OpenAttachment(dcsId, dcsExt, org)
        }
    },
    PAPERLESS_BILLING(DeepLinkFeatureIdentifier.PAPERLESS_BILLING.featureString, DeepLinkFeatureIdentifier.PAPERLESS_BILLING2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PAPERLESS_STATEMENTS
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.PaperlessBilling()
        }
    },
    /**
     * Six strings resolve here: visit summaries, notes and admissions. The choice between notes
     * and the summary is made in getApiActivity, not by which entry matched.
     */
    PAST_APPOINTMENT(DeepLinkFeatureIdentifier.PAST_APPOINTMENT.featureString, DeepLinkFeatureIdentifier.PAST_APPOINTMENT2.featureString, DeepLinkFeatureIdentifier.PAST_APPOINTMENT3.featureString, DeepLinkFeatureIdentifier.PAST_APPOINTMENT_NOTES.featureString, DeepLinkFeatureIdentifier.PAST_ADMISSION.featureString, DeepLinkFeatureIdentifier.PAST_ADMISSION_NOTES.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PAST_APPOINTMENT
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()
            // Notes are chosen when the link's feature string is exactly "visitsummary/notes" or
            // submode is exactly "notes". Both comparisons are case-sensitive. The nullable equals
            // gives false when submode is absent, so a plain summary link falls to AppointmentAVS.
            val shouldViewNotes = DeepLinkHelper.getFeatureString(deepLink).equals("visitsummary/notes") || args["submode"].equals("notes")
            // The same dat value, empty when missing, feeds either descriptor, so both branches
            // identify the contact the same way.
            val contactIdentifier = args["dat"] ?: ""
            return if (shouldViewNotes) WPAPIActivityIdentifier.AppointmentNotes(contactIdentifier) else WPAPIActivityIdentifier.AppointmentAVS(contactIdentifier)
        }
    },
    PATIENT_ESTIMATES(DeepLinkFeatureIdentifier.PATIENT_ESTIMATES.featureString, DeepLinkFeatureIdentifier.PATIENT_ESTIMATES2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PATIENT_ESTIMATES
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.PatientEstimates()
        }
    },
    PATIENT_ESTIMATES_DETAILS(DeepLinkFeatureIdentifier.PATIENT_ESTIMATE_DETAILS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PATIENT_ESTIMATE_DETAILS
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    PERSONAL_INFORMATION(DeepLinkFeatureIdentifier.PERSONAL_INFORMATION.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.NOTIFICATION_PREFERENCES
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.PersonalInformation()
        }
    },
    PREGNANCY_HUB_ENROLL(DeepLinkFeatureIdentifier.PREGNANCY_HUB_ENROLL.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PREGNANCY_HUB_ENROLL
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.PregnancyHubEnroll()
        }
    },
    /**
     * The auto-pay and payment strings resolve here as well, and every one of the four yields the
     * same parameterless PremiumBilling.
     */
    PREMIUM_BILLING(DeepLinkFeatureIdentifier.PREMIUM_BILLING.featureString, DeepLinkFeatureIdentifier.PREMIUM_BILLING2.featureString, DeepLinkFeatureIdentifier.PREMIUM_BILLING_AUTO_PAY.featureString, DeepLinkFeatureIdentifier.PREMIUM_BILLING_PAYMENT.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PREMIUM_BILLING
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.PremiumBilling()
        }
    },
    PREVENTIVE_CARE(DeepLinkFeatureIdentifier.PREVENTIVE_CARE.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PREVENTIVE_CARE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.PreventiveCare()
        }
    },
    QUESTIONNAIRES(DeepLinkFeatureIdentifier.QUESTIONNAIRES.featureString, DeepLinkFeatureIdentifier.QUESTIONNAIRES2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.QUESTIONNAIRES
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Questionnaires()
        }
    },
    SCHEDULING(DeepLinkFeatureIdentifier.SCHEDULING.featureString, DeepLinkFeatureIdentifier.REQUEST_SCHEDULE.featureString, DeepLinkFeatureIdentifier.DIRECT_SCHEDULE.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            // The base feature follows whether native scheduling is enabled at the time of the
            // call, falling back to the web scheduling feature when it is not.
            return if (BaseFeatureType.SCHEDULE_APPOINTMENT.isFeatureEnabled) BaseFeatureType.SCHEDULE_APPOINTMENT else BaseFeatureType.WEB_SCHEDULE_APPOINTMENT
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()

            // Lowercasing with Locale.US makes the match ignore letter case without depending on
            // the device locale. For example, "Ticket" and "TICKET" both become "ticket".
            val workflow = args["workflow"]?.lowercase(Locale.US)

            // A missing workflow leaves null, and the nullable equals returns false for it, so the
            // link falls to plain Scheduling.
            return if (workflow.equals("ticket")) {
                // Only ticket links read tktId. Without it, AppointmentTicketScheduling is still
                // built, with an empty ticket id.
                val ticketId = args["tktId"] ?: ""
                WPAPIActivityIdentifier.AppointmentTicketScheduling(ticketId)
            } else {
                WPAPIActivityIdentifier.Scheduling()
            }
        }
    },
    SCREENING(DeepLinkFeatureIdentifier.SCREENING.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.SCREENING
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }
    },
    SHARE_EVERYWHERE(DeepLinkFeatureIdentifier.SHARE_EVERYWHERE.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.SHARE_EVERYWHERE
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ShareEverywhere()
        }
    },
    SHARING_HUB(DeepLinkFeatureIdentifier.SHARING_HUB.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.SharingHub()
        }
    },
    /**
     * Video-visit links open the future-appointment base feature and parse ecsn and csn exactly as
     * FUTURE_APPOINTMENT_DETAILS does, but build a StartVideoVisit descriptor.
     */
    START_VIDEO_VISIT(DeepLinkFeatureIdentifier.START_VIDEO_VISIT.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.FUTURE_APPOINTMENT
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()

            val id = args["ecsn"] ?: args["csn"] ?: ""
            val isEncrypted = (args["ecsn"] != null) || (id.toLongOrNull() == null)

            return WPAPIActivityIdentifier.StartVideoVisit(id, isEncrypted)
        }
    },
    SYMPTOM_CHECKER(DeepLinkFeatureIdentifier.SYMPTOM_CHECKER.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.SYMPTOMCHECKER
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.SymptomChecker()
        }
    },
    TEST_RESULT_DETAILS(DeepLinkFeatureIdentifier.TEST_RESULT_DETAIL.featureString, DeepLinkFeatureIdentifier.TEST_RESULT_DETAIL2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TEST_RESULTS_DETAIL
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()

            val id = args["orderId"] ?: ""
            // Either an explicit flag or a non-numeric id marks the order id as encrypted. For
            // example, orderId=555 gives false, orderId=555&isOrderIdEncrypted=true gives true,
            // and an absent orderId gives "" and true.
            val isEncrypted = (args["isOrderIdEncrypted"]?.toBoolean() ?: false) || (id.toLongOrNull() == null)

            return WPAPIActivityIdentifier.TestResultDetails(id, isEncrypted)
        }
    },
    TEST_RESULTS(DeepLinkFeatureIdentifier.TEST_RESULTS.featureString, DeepLinkFeatureIdentifier.TEST_RESULTS2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TEST_RESULTS_LIST
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.TestResults()
        }
    },
    TIFF_ATTACHMENT(DeepLinkFeatureIdentifier.TIFF_ATTACHMENT.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TIFF_ATTACHMENT
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()
            val dcsId = args["dcsId"] ?: ""
            val dcsExt = args["dcsExt"] ?: ""
            val org = args["org"] ?: ""

            return WPAPIActivityIdentifier.TiffAttachment(dcsId, dcsExt, org)
        }
    },
    TODO(DeepLinkFeatureIdentifier.TODO.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.TODO)) BaseFeatureType.TODO else BaseFeatureType.HEALTH_REMINDERS_LIST
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()

            val isItemOverdueStr = args["overdue"] ?: ""

            return if (isItemOverdueStr == "true") WPAPIActivityIdentifier.ToDoOverdue() else WPAPIActivityIdentifier.ToDo()
        }
    },
    TODO_CHANGE(DeepLinkFeatureIdentifier.TODO_CHANGES.featureString, DeepLinkFeatureIdentifier.TODO_CHANGES2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.TODO)) BaseFeatureType.TODO_CHANGE else BaseFeatureType.HEALTH_REMINDERS_LIST
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ToDoChanges()
        }
    },
    TODO_CHANGE_DETAILS(DeepLinkFeatureIdentifier.TODO_CHANGE_DETAILS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TODO_CHANGE_DETAIL
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()
            val id = args["changeId"] ?: ""
            val iat = args["changeDAT"] ?: ""
            return WPAPIActivityIdentifier.ToDoChangeDetails(id, iat)
        }
    },
    TODO_LINK_TASK(DeepLinkFeatureIdentifier.TODO_LINK_TASK.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TODO_LINK_TASK
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val args = deepLink.buildQueryMap()
            // The same ltkID and ltkInstant keys as EDUCATION_POINT are read here, both kept as
            // text with empty defaults.
            val ltkId = args["ltkID"] ?: ""
            val taskInstantStr = args["ltkInstant"] ?: ""
            return WPAPIActivityIdentifier.ToDoLinkTask(ltkId, taskInstantStr)
        }
    },
    TRACK_MY_HEALTH(DeepLinkFeatureIdentifier.TRACK_MY_HEALTH.featureString, DeepLinkFeatureIdentifier.TRACK_MY_HEALTH2.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TRACK_MY_HEALTH
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.TrackMyHealth()
        }
    },
    UPCOMING_ORDERS(DeepLinkFeatureIdentifier.UPCOMING_ORDERS.featureString) {
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.UPCOMING_ORDERS
        }
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.UpcomingOrders()
        }
    };

    /**
     * This returns the first listed string, which makes it the canonical string for the entry. It
     * is null only for an entry with no strings, which here is UNSUPPORTED.
     */
    fun getFeatureString(): String? = if (values.isNotEmpty()) values[0] else null
    abstract fun getBaseFeature(): BaseFeatureType
    /**
     * Each implementation reads only the query map of the link it is given. An entry without an
     * API counterpart returns Undefined instead of throwing.
     */
    abstract fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier

    companion object {
        // Returns the first identifier listing the given feature string, or UNSUPPORTED if none does.
        @Suppress("unused")
        @JvmStatic
        fun getEnum(feature: String?): MyChartActivityIdentifiers {
            // The scan visits every string of every entry in declaration order and returns on the
            // first match. Moving an entry therefore decides which one wins if two ever share a
            // string, and lookups cost time in proportion to the total number of strings.
            MyChartActivityIdentifiers.values().forEach { activityIdentifier ->
                activityIdentifier.values.forEach { value ->
                    if (StringUtils.areEqual(value, feature)) {
                        return activityIdentifier
                    }
                }
            }
            // A feature string that no entry lists, including UNSUPPORTED itself, ends here.
            return UNSUPPORTED
        }

    }
}
