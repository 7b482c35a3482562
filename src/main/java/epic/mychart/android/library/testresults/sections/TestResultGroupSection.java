package epic.mychart.android.library.testresults.sections;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.callbacks.TestResultDetailCallbacks;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;

/**
 * The values of a test result that belong to one group (panel): each value's name, the value with
 * its units, whether it is abnormal, and its normal range.
 */
public class TestResultGroupSection extends TestResultSection {
    /**
     * Empty for the values that belong to no group.
     */
    private final String groupName;
    private final List<TestResultDetail.Component> components;
    private final String dateText;

    /**
     * @param groupName the group's name; empty for the values that belong to no group
     * @param dateText  when the result was taken, for the header
     */
    public TestResultGroupSection(TestResultDetailCallbacks callbacks, String groupName, List<TestResultDetail.Component> components, String dateText) {
        super(callbacks);
        this.groupName = groupName;
        this.components = components;
        this.dateText = dateText;
    }

    @Override
    public String getHeaderTitle(Context context) {
        // Every group section has the same title; the group's name is shown as the info line
        // instead.
        return context.getString(R.string.wp_testdetail_results_header);
    }

    public String getGroupInfo() {
        return groupName;
    }

    @Override
    public String getHeaderInfo() {
        return dateText;
    }

    @Override
    public boolean hasContent() {
        return !components.isEmpty();
    }

    @Override
    protected void bindHeader(Context context, TestResultDetailSectionHeader header) {
        // Overrides the base binding so that the group name appears between the title and the
        // date.
        header.setGroupHeader(getHeaderTitle(context), getGroupInfo(), getHeaderInfo());
    }

    @Override
    protected void addContent(Context context, LinearLayout content) {
        for (TestResultDetail.Component component : components) {
            addText(context, content, component.getName()).setTypeface(Typeface.DEFAULT_BOLD);
            // Joined with a space and trimmed. "13.5" and "g/dL" give "13.5 g/dL"; empty units
            // give "13.5" with no trailing space; both empty give "".
            String value = (component.getValue() + " " + component.getUnits()).trim();
            addText(context, content, component.isAbnormal() ? context.getString(R.string.wp_testdetail_abnormal_value, value) : value);
            // The range line is shown only when the range is neither null nor blank.
            if (!StringUtils.isNullOrWhiteSpace(component.getReferenceRange())) {
                addText(context, content, context.getString(R.string.wp_testdetail_reference_range, component.getReferenceRange()));
            }
        }
    }
}
