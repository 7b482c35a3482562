package epic.mychart.android.library.billing;

import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * The billing accounts page's handling: the list of accounts needs no arguments of its own.
 */
public class BillingAccountsManager implements MyChartWebViewFragmentManager {
    @Override
    public Bundle getManagerArgs() {
        // A new empty Bundle on each call, so one caller adding to it never affects another.
        return new Bundle();
    }
}
