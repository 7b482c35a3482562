package com.brivitra.patientengagement.core.mychartweb;

import android.os.Bundle;

/**
 * A feature's handling of its web page; its arguments travel with the page's fragment.
 */
public interface MyChartWebViewFragmentManager {
    /**
     * The local broadcast that has the open web pages load again, after data they show changed.
     */
    String ACTION_REFRESH = "MyChartWebViewFragmentManager.ACTION_REFRESH";

    /**
     * Travels in the page's arguments, so it holds only values a Bundle can save.
     */
    Bundle getManagerArgs();
}
