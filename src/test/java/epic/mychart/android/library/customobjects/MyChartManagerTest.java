/*
 * Checks MyChartManager.isValidVersion as a test of whether the running app meets a required
 * minimum version. The app's own version and lower ones such as 9.99 and 10.1 pass, and later ones
 * fail.
 */
package epic.mychart.android.library.customobjects;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import epic.mychart.android.library.utilities.AppVersion;

import org.junit.Test;

public class MyChartManagerTest {

    @Test
    public void theAppMeetsAMinimumVersionUpToItsOwn() {
        String own = AppVersion.getVersion();
        assertTrue(MyChartManager.isValidVersion(own));
        assertTrue(MyChartManager.isValidVersion("9.99"));
        assertTrue(MyChartManager.isValidVersion("10.1"));
        assertFalse(MyChartManager.isValidVersion("10.1.6"));
        assertFalse(MyChartManager.isValidVersion("10.10"));
        assertFalse(MyChartManager.isValidVersion("11"));
        // Minimums that do not read as a version pass, even when empty.
        assertTrue(MyChartManager.isValidVersion("ten"));
        assertTrue(MyChartManager.isValidVersion(""));
    }
}
