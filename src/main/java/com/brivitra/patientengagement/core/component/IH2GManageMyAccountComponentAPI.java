/*
 * Declares community linking operations: building the manage-account Intent, refreshing, checking
 * availability, handling an update by topic id, and opening organization selection.
 * CommunityUpdateContext ties each area a caller can update to one DeepLinkFeatureIdentifier,
 * which getValue returns, and getCommunityManageMyAccountIntent takes one of these constants.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for interacting with the Health2Go Link Existing Account API.
 */
public interface IH2GManageMyAccountComponentAPI extends IComponentAPI {

    Intent getCommunityManageMyAccountIntent(PatientContext patientContext, Context context, CommunityUpdateContext communityUpdateContext);

    void refreshCommunity(Context context);

    /**
     * Context of a community update, each backed by a DeepLinkFeatureIdentifier.
     */
    enum CommunityUpdateContext {
        ALLERGIES(DeepLinkFeatureIdentifier.ALLERGIES),
        HEALTHISSUES(DeepLinkFeatureIdentifier.HEALTH_ISSUES),
        APPOINTMENTS(DeepLinkFeatureIdentifier.APPOINTMENTS),
        TESTRESULT(DeepLinkFeatureIdentifier.TEST_RESULTS),
        MEDICATION(DeepLinkFeatureIdentifier.MEDICATIONS),
        MANAGEMYACCOUNT(DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED);

        /**
         * Set only by the constructor. For example, MEDICATION.getValue() returns
         * DeepLinkFeatureIdentifier.MEDICATIONS, and MANAGEMYACCOUNT.getValue() returns
         * COMMUNITY_MANAGE_LINKED.
         */
        private DeepLinkFeatureIdentifier communityUpdateContextURL;

        CommunityUpdateContext(DeepLinkFeatureIdentifier communityupdateContextURL) {
            this.communityUpdateContextURL = communityupdateContextURL;
        }

        public DeepLinkFeatureIdentifier getValue(){
            return this.communityUpdateContextURL;
        }
    }

    boolean isCommunityAvailable();

    void handleCommunityUpdate(String topicId);

    /**
     * The boolean tells the selection screen whether it was opened from manage-my-account.
     */
    Intent getOrgSelectionIntent(Context context, boolean launchFromManageMyAccount);
}
