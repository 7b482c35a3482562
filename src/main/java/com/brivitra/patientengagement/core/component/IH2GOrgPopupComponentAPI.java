package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.List;

/**
 * Interface for a dialog utility to display a list of organizations.
 */
public interface IH2GOrgPopupComponentAPI extends IComponentAPI {

    DialogFragment getDefaultDataSourceFragment(List<PEOrganizationInfo> organizations, String filter);

    /**
     * The default variant is embedded; isEmbedded controls whether the list shows inside its host.
     */
    DialogFragment getDataSourceFragment(List<PEOrganizationInfo> organizations, String filter, boolean isEmbedded);
}
