package epic.mychart.android.library.appointments;

import android.os.Bundle;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

/**
 A general superclass for ViewPagers supporting swiping between fragments for appointments.
 */
public abstract class AppointmentPagerActivity extends TitledMyChartActivity {
    /**
     * Created in setupViews; null before that runs.
     */
    private ViewPager viewPager;

    // Abstract methods that will need to be defined in subclasses.
    abstract void initPager();
    /**
     * A new adapter is built on each setupViews call rather than being kept on the
     * activity.
     */
    abstract FragmentStatePagerAdapter createPagerAdapter();
    /**
     * Must be a valid index for the adapter from createPagerAdapter; it is applied right after the
     * adapter is set.
     */
    abstract int getStartPosition();

    @Override
    protected int getLayoutId() { return R.layout.wp_apt_pager; }

    @Override
    protected void refreshData() {
        // No implementation needed.
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
        // No implementation needed.
    }

    @Override
    protected boolean restoreRetainedState(Object data) {
        return false;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean needsRefresh() {
        return false;
    }

    /**
     * Always reporting false means no data is treated as already loaded; the pages handle their
     * own content.
     */
    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // No implementation needed.
    }

    @Override
    protected void loadData() {
        // No implementation needed.
    }

    @Override
    protected void setupViews() {
        // Set the activity title.
        setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(this));
        // The view ID must exist in wp_apt_pager, the layout returned by getLayoutId.
        viewPager = (ViewPager)findViewById(R.id.wp_appointment_view_pager);
        viewPager.setAdapter(createPagerAdapter());
        viewPager.setCurrentItem(getStartPosition());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so subclasses can rely on base setup having finished but must
        // not expect viewPager to exist yet.
        initPager();
    }
}
