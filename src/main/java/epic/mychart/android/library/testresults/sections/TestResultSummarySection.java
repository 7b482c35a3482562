/*
 * Builds the top of a result's screen from a parsed TestResultDetail and a date text that the
 * factory has already formatted. The section is never dropped and has no header, so createView
 * puts only its content in the layout; the ask button reports its tap through the callbacks'
 * openCompose.
 */
package epic.mychart.android.library.testresults.sections;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.callbacks.TestResultDetailCallbacks;

/**
 * The top of a test result's screen, with no header: the test's name, when it was taken, the
 * organization it comes from when that is not the user's own, and the button for asking about it.
 */
public class TestResultSummarySection extends TestResultSection {
    private final TestResultDetail detail;
    private final String dateText;
    private final boolean canAskQuestion;

    public TestResultSummarySection(TestResultDetailCallbacks callbacks, TestResultDetail detail, String dateText, boolean canAskQuestion) {
        super(callbacks);
        this.detail = detail;
        this.dateText = dateText;
        this.canAskQuestion = canAskQuestion;
    }

    @Override
    public boolean hasHeader() {
        // With false, createView makes no header, so getContentLayout returns null and
        // matchesHeader is false for every header.
        return false;
    }

    @Override
    public String getHeaderTitle(Context context) {
        // Required by the base class, but never shown, because bindHeader runs only when hasHeader
        // is true.
        return detail.getName();
    }

    @Override
    public boolean hasContent() {
        // Always true, so the factory's add keeps this section even when the name and date are
        // empty.
        return true;
    }

    @Override
    protected void addContent(Context context, LinearLayout content) {
        addText(context, content, detail.getName()).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        addText(context, content, dateText);
        String organizationName = detail.getOrganization().getOrganizationName();
        // The line shows only for an external organization with a non-blank name; an external one
        // named "   " adds nothing.
        if (detail.getOrganization().isExternal() && !StringUtils.isNullOrWhiteSpace(organizationName)) {
            addText(context, content, context.getString(R.string.wp_testdetail_from_organization, organizationName)).setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        }
        // The factory works this out from the MEDICALADVICE security point of the given patient,
        // or of the session when there is none.
        if (canAskQuestion) {
            Button ask = new Button(context);
            ask.setId(R.id.wp_testdetail_ask_question);
            ask.setText(R.string.wp_testdetail_ask_question);
            ask.setOnClickListener(view -> callbacks.openCompose());
            content.addView(ask);
        }
    }
}
