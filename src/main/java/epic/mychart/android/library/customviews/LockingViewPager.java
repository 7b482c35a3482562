package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A view pager that can be locked on its page: while locked, swipes don't turn it.
 */
public class LockingViewPager extends ViewPager {
    private boolean locked;

    public LockingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only touches are blocked, so setCurrentItem still turns pages while locked.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While locked, the pager neither takes touches from its pages nor handles them itself, so
        // the pages still get taps but swipes don't turn it.
        return !locked && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !locked && super.onTouchEvent(event);
    }
}
