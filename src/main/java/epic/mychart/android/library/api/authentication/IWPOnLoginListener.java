package epic.mychart.android.library.api.authentication;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import epic.mychart.android.library.api.general.IWPDeepLink;

/**
 * The screen that started a login, which hears how the login ended as an activity result.
 */
public interface IWPOnLoginListener {
    /**
     * The fragment that started the login, or null when an activity did.
     */
    Fragment getFragment();

    /**
     * This activity also serves as the context whenever getFragment() is null.
     */
    FragmentActivity getFragmentActivity();

    /**
     * The login's result.
     *
     * @param deepLink the link to open once logged in; may be null
     */
    void onActivityResult(int requestCode, int resultCode, Intent data, IWPDeepLink deepLink);

    /**
     * The fragment's context, else the activity.
     */
    @Deprecated
    default Context getContext() {
        // A fragment that is set but not attached gives a null context here, not the activity.
        return getFragment() != null ? getFragment().getContext() : getFragmentActivity();
    }
}
