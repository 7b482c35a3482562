package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * The user's linked organizations (the care everywhere community).
 */
public final class CommunityUtil {
    /**
     * Whether the user agreed to link records with other organizations, as the server numbers it.
     */
    public enum CommunityConsentStatus {
        NoStatus(0),
        Consented(1),
        Declined(2);

        private final int value;

        CommunityConsentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The status with the value, or NoStatus.
         */
        public static CommunityConsentStatus getEnum(int value) {
            // Any number not listed reads as NoStatus rather than failing, so isAvailable treats
            // it as not agreed.
            for (CommunityConsentStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NoStatus;
        }
    }

    private CommunityUtil() {
    }

    /**
     * Whether the user can see linked organizations: the server supports it and the user
     * agreed.
     */
    public static boolean isAvailable() {
        // Both must hold: the server's H2GActions feature and a Consented status. NoStatus and
        // Declined both hide linked organizations.
        return SessionStore.hasFeature2019(epic.mychart.android.library.general.AuthenticateResponse.Available2019Features.H2GActions)
                && SessionStore.getCommunityConsentStatus() == CommunityConsentStatus.Consented;
    }

    /**
     * The page of the user's linked accounts, where accounts are linked and the data of the
     * update's topic is brought in from them. The topic's feature goes along as the deep link's
     * "communityUpdateContextURL" extra.
     */
    public static Intent getManageMyAccountIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        Intent intent = WebCommunityManageMyAccountsActivity.createIntent(context);
        intent.putExtra("communityUpdateContextURL", updateContext.getValue());
        return intent;
    }

    /**
     * Shows the organization's logo in the view once loaded; the view is hidden while the
     * organization has none or it can't be had.
     */
    public static void showOrganizationLogo(Context context, OrganizationInfo organization, final ImageView view) {
        final String logoUrl = organization == null ? null : organization.getLogoUrl();
        // Hidden first, so the view shows no earlier logo while this one loads. It stays hidden
        // when the load gives no image.
        view.setVisibility(View.GONE);
        if (StringUtils.isNullOrWhiteSpace(logoUrl)) {
            return;
        }
        ICacheableImageDataSource source = () -> logoUrl;
        ImageLoader.loadImage(context, source, (image, loadedFrom) -> {
            // The callback runs after this method has returned. A null image leaves the view
            // hidden.
            if (image != null) {
                view.setImageDrawable(image);
                view.setVisibility(View.VISIBLE);
            }
        });
    }
}
