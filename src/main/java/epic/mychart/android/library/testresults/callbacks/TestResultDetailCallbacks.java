package epic.mychart.android.library.testresults.callbacks;

import android.view.View;

import epic.mychart.android.library.testresults.TestScan;

/**
 * What the sections and headers of a test result's screen ask of the screen.
 */
public interface TestResultDetailCallbacks {
    /**
     * Starts a message asking about the result.
     */
    void openCompose();

    /**
     * Keeps the loaded scan until the user has picked where to save it.
     */
    void setTestScan(TestScan scan);

    /**
     * A section header, or the sticky header, was tapped.
     */
    void onSectionHeaderTapped(View view);

    /**
     * The scan section calls this only when the host does not handle a failed load.
     */
    void showAlert(String text);
}
