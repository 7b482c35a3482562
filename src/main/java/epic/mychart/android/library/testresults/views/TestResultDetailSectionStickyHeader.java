package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The header kept at the top of a test result's screen, showing the header of the section that
 * scrolls beneath it; a tap on it stands for a tap on that section's header.
 */
public class TestResultDetailSectionStickyHeader extends TestResultDetailSectionHeader {
    /**
     * Only the constructor with attributes exists, so this header is made from a layout file.
     */
    public TestResultDetailSectionStickyHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
