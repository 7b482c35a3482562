package epic.mychart.android.library.testresults.sections;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.testresults.callbacks.TestResultDetailCallbacks;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;

/**
 * A part of a test result's screen: a header, which the screen can keep at its top while the part
 * scrolls, above the part's content.
 */
public abstract class TestResultSection {
    /**
     * Protected so that subclasses' click handlers can reach the screen.
     */
    protected final TestResultDetailCallbacks callbacks;
    /**
     * Null until createView has run with content.
     */
    private View sectionView;
    private TestResultDetailSectionHeader header;

    protected TestResultSection(TestResultDetailCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Makes the section's view: its header, when it has one, above its content; null when it has
     * nothing to show.
     */
    public View createView(Context context) {
        // Callers of createView must handle null, even though the factory already filters out
        // empty sections.
        if (!hasContent()) {
            return null;
        }
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        // Without a header the field stays null, so matchesHeader is false and getContentLayout
        // returns null.
        if (hasHeader()) {
            header = new TestResultDetailSectionHeader(context);
            bindHeader(context, header);
            // Header taps go to the screen through the callbacks.
            header.setListener(callbacks);
            view.addView(header);
        }
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addContent(context, content);
        view.addView(content);
        // A second call to createView replaces both the header and the view kept here.
        sectionView = view;
        return view;
    }

    public boolean hasHeader() {
        return true;
    }

    /**
     * True when the header is this section's own.
     */
    public boolean matchesHeader(TestResultDetailSectionHeader header) {
        // Compared by identity; null never matches, even for a section without a header.
        return header != null && header == this.header;
    }

    /**
     * The view made by {@link #createView(Context)}.
     */
    public View getSectionView() {
        return sectionView;
    }

    /**
     * The layout of the section's own header, which the sticky header stands in for once it
     * scrolls under it; null for a section without a header.
     */
    public LinearLayout getContentLayout() {
        return header;
    }

    public abstract String getHeaderTitle(Context context);

    /**
     * The line under the header's title; null for none.
     */
    public String getHeaderInfo() {
        return null;
    }

    /**
     * True when the section has something to show.
     */
    public abstract boolean hasContent();

    /**
     * The default binding is title plus info line; group sections override it.
     */
    protected void bindHeader(Context context, TestResultDetailSectionHeader header) {
        header.setHeader(getHeaderTitle(context), getHeaderInfo());
    }

    protected abstract void addContent(Context context, LinearLayout content);

    /**
     * Adds a line of text, with the section's side margins, to the content.
     */
    protected static TextView addText(Context context, LinearLayout content, CharSequence text) {
        TextView view = new TextView(context);
        // Sides get two units and top and bottom half a unit, with a unit of 8dp. At 2x density
        // the unit is 16px, giving 32px sides and 8px top and bottom.
        int padding = (int) UiUtil.convertDpToPixels(context, 8);
        view.setPadding(2 * padding, padding / 2, 2 * padding, padding / 2);
        view.setText(text);
        content.addView(view);
        return view;
    }
}
