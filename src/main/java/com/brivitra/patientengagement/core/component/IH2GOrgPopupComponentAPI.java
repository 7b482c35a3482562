package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.List;

/**
 * Interface for a dialog utility to display a list of organizations.
 */
public interface IH2GOrgPopupComponentAPI extends IComponentAPI {

    DialogFragment createSimpleOrgPopup(List<PEOrganizationInfo> organizations, String title);

    /**
     * The simple variant has no selection flag; requireSelection controls whether the user must
     * choose an organization.
     */
    DialogFragment createOrgPopup(List<PEOrganizationInfo> organizations, String title, boolean requireSelection);
}
