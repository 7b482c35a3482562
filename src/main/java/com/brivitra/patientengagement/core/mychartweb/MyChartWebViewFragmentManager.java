package com.brivitra.patientengagement.core.mychartweb;

import android.os.Bundle;

/**
 * A feature's handling of its web page; its arguments travel with the page's fragment.
 */
public interface MyChartWebViewFragmentManager {
    Bundle getManagerArgs();
}
