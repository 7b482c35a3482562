package epic.mychart.android.library.medications;

import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * The medications list page's handling: the page needs no arguments of its own.
 */
public class MedicationsWebManager implements MyChartWebViewFragmentManager {
    @Override
    public Bundle getManagerArgs() {
        // A new, empty bundle on each call, so nothing a caller adds to one carries over.
        return new Bundle();
    }
}
