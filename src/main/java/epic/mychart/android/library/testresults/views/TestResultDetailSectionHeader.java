package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.testresults.callbacks.TestResultDetailCallbacks;

/**
 * The header of a section of a test result's screen: the section's title, the name of its group
 * of values above it when it has one, and a line of information under it. A tap on it is passed
 * on to the listener.
 */
public class TestResultDetailSectionHeader extends LinearLayout {
    private final TextView groupView;
    private final TextView titleView;
    private final TextView infoView;

    public TestResultDetailSectionHeader(Context context) {
        this(context, null);
    }

    public TestResultDetailSectionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 8 dp in pixels on this screen. The sides get twice that (16 dp) and the top and bottom
        // get 8 dp.
        int padding = (int) UiUtil.convertDpToPixels(context, 8);
        setPadding(2 * padding, padding, 2 * padding, padding);
        groupView = new TextView(context);
        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        infoView = new TextView(context);
        // The order of adding sets the order on screen: the group name, then the title, then the
        // info.
        addView(groupView);
        addView(titleView);
        addView(infoView);
    }

    public void setListener(final TestResultDetailCallbacks listener) {
        // A null listener clears any click handler set by an earlier call.
        setOnClickListener(listener == null ? null : listener::onSectionHeaderTapped);
    }

    public void setHeader(String title, String info) {
        // Passing no group name hides the group line.
        setGroupHeader(title, null, info);
    }

    /**
     * @param groupInfo the group's name, above the title; hidden when blank, as is a blank info
     */
    public void setGroupHeader(String title, String groupInfo, String info) {
        titleView.setText(title);
        show(groupView, groupInfo);
        show(infoView, info);
    }

    private static void show(TextView view, String text) {
        // Null, empty and whitespace-only text all hide the view. The text is still set, so no
        // earlier value is left behind.
        view.setText(text);
        view.setVisibility(StringUtils.isNullOrWhiteSpace(text) ? View.GONE : View.VISIBLE);
    }
}
