package com.brivitra.patientengagement.infectioncontrol.utilities;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.infectioncontrol.models.CovidPatientStatus;

/**
 * Colors and shared values of the COVID-19 status rows.
 */
public final class InfectionControlUtilities {
    /**
     * Text color of a detected test result.
     */
    public static final int DETECTED_COLOR = 0xFFC62828;

    /**
     * Text color of a vaccine status that protects the patient.
     */
    public static final int SUCCESS_TEXT_COLOR = 0xFF2E7D32;

    private InfectionControlUtilities() {
    }

    /**
     * What the dose rows of a status share: the doses that the series needs, and whether the
     * patient may add reported doses to the record or discard them, which needs the organization's
     * reconciliation feature and the server's leave.
     */
    public static DoseSubtextInfo getDoseSubtextInfo(CovidPatientStatus status, PatientContext patientContext) {
        IPEOrganization organization = patientContext == null ? null : patientContext.getOrganization();
        // Both conditions must hold. A missing patient context or organization gives false without
        // asking the status.
        boolean canReconcile = organization != null && organization.isFeatureSupported(SupportedFeature.COVID_VACCINE_RECONCILIATION)
                && status.canReconcileDirectly();
        // The status must not be null; it is read here whatever the organization is.
        return new DoseSubtextInfo(status.getVaccineDosesRequired(), canReconcile);
    }

    /**
     * See {@link #getDoseSubtextInfo}.
     */
    public static class DoseSubtextInfo {
        private final int dosesRequired;
        private final boolean canReconcile;

        public DoseSubtextInfo(int dosesRequired, boolean canReconcile) {
            this.dosesRequired = dosesRequired;
            this.canReconcile = canReconcile;
        }

        public int getDosesRequired() {
            return dosesRequired;
        }

        public boolean canReconcile() {
            return canReconcile;
        }
    }
}
