/*
 * Shows one block of text under a header whose title comes from a string resource. The factory
 * makes one section for the narrative and one for the impression.
 */
package epic.mychart.android.library.testresults.sections;

import android.content.Context;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.testresults.callbacks.TestResultDetailCallbacks;

/**
 * A report written about a test result, such as its narrative or its impression, under its title.
 */
public class TestResultTextSection extends TestResultSection {
    private final int titleResId;
    private final String text;

    public TestResultTextSection(TestResultDetailCallbacks callbacks, int titleResId, String text) {
        super(callbacks);
        this.titleResId = titleResId;
        this.text = text;
    }

    @Override
    public String getHeaderTitle(Context context) {
        return context.getString(titleResId);
    }

    @Override
    public boolean hasContent() {
        // Null or blank text, such as " \n", makes createView return null, and the factory leaves
        // the section out.
        return !StringUtils.isNullOrWhiteSpace(text);
    }

    @Override
    protected void addContent(Context context, LinearLayout content) {
        addText(context, content, text);
    }
}
