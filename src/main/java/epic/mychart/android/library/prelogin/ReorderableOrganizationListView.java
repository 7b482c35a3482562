package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.OnReorderListener;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * A ListView that, in edit mode, drags a row by its handle using a floating image in a separate
 * window. It auto-scrolls near the top and bottom edges and reports moves to an OnReorderListener.
 */
public class ReorderableOrganizationListView extends ListView {


    private boolean scrollingUp = false;
    private boolean scrollingDown = false;
    private boolean editMode;
    private int dragSourcePosition = -1;
    private int dragTargetPosition = 0;
    private int dragPointerIndex;
    private int dragOffsetY;
    private int dragOffsetRaw;
    private MotionEvent lastMotionEvent;

    private ImageView dragImageView;

    private OnReorderListener dragListener;
    private int activePointerId = -1;

    private final Handler scrollHandler = new Handler();
    /**
     * Repeats every 50 ms while an edge scroll is active, and stops once the list has fewer than
     * two children.
     */
    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (scrollingUp) {
                // Scroll automatically
                if (!scrollRowsBy(-20)) {
                    return;
                }

                // Update the drag view
                updateDragView(dragPointerIndex, lastMotionEvent, /*fromAutoScroll*/true);
                // Continue scrolling after delay
                scrollHandler.postDelayed(this, 50);
            } else if (scrollingDown) {
                // Scroll automatically
                if (!scrollRowsBy(20)) {
                    return;
                }

                // Update the drag view
                updateDragView(dragPointerIndex, lastMotionEvent, /*fromAutoScroll*/true);
                // Continue scrolling after delay
                scrollHandler.postDelayed(this, 50);
            }
        }
    };

    //region util methods

    private void updateDragView( int dragPointerIndex, MotionEvent event, boolean fromAutoScroll )
    {
        // Does nothing when no drag is active, such as after endDrag or while the task runs with
        // no stored event.
        if(dragImageView == null || activePointerId < 0 || event == null || dragPointerIndex < 0) {
            return; // fail-safe
        }

        WindowManager.LayoutParams dragParams = (WindowManager.LayoutParams) dragImageView.getLayoutParams();
        dragParams.x = 0;
        // Turns the list-relative pointer Y into a screen Y: subtract where the finger sits in the
        // row, then add the list's screen offset. For example, a pointer at 300, a row offset of
        // 20 and a list offset of 150 place the image at 430.
        dragParams.y = (Math.round(event.getY(dragPointerIndex)) - dragOffsetY) + dragOffsetRaw;
        WindowManager myWM = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        myWM.updateViewLayout(dragImageView, dragParams);

        // Determine whether drag target has changed
        int targetPosition = computeTargetPosition(dragPointerIndex, event);
        if (targetPosition != INVALID_POSITION) {
            // Let listener know drag is in progress
            dragListener.onDragMove(targetPosition);
        }

        // Auto-scroll calls do not re-check the edges, so the scroll keeps going until a real
        // touch moves out of the edge bands.
        if (!fromAutoScroll) {
            // Check whether to start scrolling up or down
            if (event.getY(dragPointerIndex) < this.getHeight() / 5) {
                startScrollUp();
            }
            else if (event.getY(dragPointerIndex) > this.getHeight() * 4 / 5) {
                startScrollDown();
            }
            else {
                stopAutoScroll();
            }
        }
    }

    private int computeTargetPosition( int dragPointerIndex, MotionEvent event ) {

        int x = Math.round(event.getX(dragPointerIndex));
        int y = Math.round(event.getY(dragPointerIndex));

        int targetPosition = INVALID_POSITION;

        // Obtain the item being hovered over
        targetPosition = pointToPosition(x, y);

        if (targetPosition == INVALID_POSITION) {
            if (y <= 0) {
                // If target is above the list, use the first visible item
                targetPosition = getFirstVisiblePosition();
            }
            else if (y >= this.getHeight()) {
                // If target is below the list, use the last visible item
                targetPosition = getLastVisiblePosition();
            }
            else {
                // Item is hovering over a divider, so target the item above
                y = y - 2;
                targetPosition = pointToPosition(x, y);

                if (targetPosition == INVALID_POSITION && dragTargetPosition >= 0) {
                    // If the divider is still above an item then keep the same target item
                    targetPosition = dragTargetPosition;
                }
            }
        }

        // Don't allow item to go to position 0 (origin item is pinned)
        if(MyChartManager.isBrandedApp() && targetPosition == 0) {
            targetPosition = 1;
        }

        // Don't allow items to be moved past footer
        int footerViewCt = this.getFooterViewsCount();
        // The first footer position maps back to the last data row.
        if (targetPosition == this.getCount() - footerViewCt) {
            targetPosition -= footerViewCt;
        }

        dragTargetPosition = targetPosition;
        return targetPosition;
    }

    private boolean scrollRowsBy( int yScroll )
    {
        // Uses the second child as the anchor; setSelectionFromTop with the first visible position
        // plus one moves the list by yScroll pixels.
        View firstChild = getChildAt(1);
        if (null != firstChild) {
            int position = getFirstVisiblePosition() + 1;
            int y = firstChild.getTop() - yScroll;
            setSelectionFromTop(position, y);
            return true;
        }

        return false;
    }

    private void startScrollUp() {
        // Verify currently scrolling down
        if (this.scrollingDown) {
            stopAutoScroll();
        }

        // Verify not already scrolling up
        if (!this.scrollingUp) {
            this.scrollingUp = true;
            this.scrollingDown = false;
            scrollHandler.removeCallbacks(autoScrollTask);
            // An immediate 30 px step, then the repeating task starts after 500 ms.
            scrollHandler.postDelayed(autoScrollTask, 500);
            scrollRowsBy(-30);
        }
    }

    private void startScrollDown() {
        // Verify currently scrolling up
        if (this.scrollingUp) {
            stopAutoScroll();
        }

        // Verify not already scrolling down
        if (!this.scrollingDown) {
            this.scrollingDown = true;
            this.scrollingUp = false;
            scrollHandler.removeCallbacks(autoScrollTask);
            scrollHandler.postDelayed(autoScrollTask, 500);
            scrollRowsBy(30);
        }
    }

    private void stopAutoScroll() {
        this.scrollingUp = false;
        this.scrollingDown = false;
        scrollHandler.removeCallbacks(autoScrollTask);
    }

    private void startDrag( int dragPointerIndex, MotionEvent event, View view ) {
        if(view != null)
        {
            // Ask listener is drag is permitted
            if(dragListener.onDragStart(dragSourcePosition)) {
                // Calculate vertical offset of touch-point from top of item
                dragOffsetY = Math.round(event.getY(dragPointerIndex)) - view.getTop();
                // The list's screen offset: raw screen Y minus list-relative Y.
                dragOffsetRaw = Math.round(event.getRawY() - event.getY(dragPointerIndex));
                // Stores pointer 0's ID even when another pointer started the drag, and later
                // events look up the pointer by this ID.
                activePointerId = event.getPointerId(0);

                // Create a bitmap of the item
                view.setDrawingCacheEnabled(true);

                // Hides the real row so only the floating copy shows; endDrag makes a row visible
                // again.
                view.setVisibility(View.INVISIBLE); // Hide the original item
                Bitmap bitmap = view.getDrawingCache(); // Obtain the item in the list

                // Create a layout-parameters object for the drag-image
                WindowManager.LayoutParams dragParams = new WindowManager.LayoutParams();
                dragParams.gravity = Gravity.TOP;
                dragParams.x = 0;
                dragParams.y = (Math.round(event.getY()) - dragOffsetY) + dragOffsetRaw;
                dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dragParams.format = PixelFormat.TRANSLUCENT;
                // The floating image never takes focus or touches, so all events keep reaching
                // this list.
                dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

                // Create a drag-image to display as this item is dragged
                Context context = getContext();
                this.dragImageView = new ImageView(context);
                this.dragImageView.setImageBitmap(bitmap);
                this.dragImageView.setImageAlpha(192);

                WindowManager myWM = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                myWM.addView(this.dragImageView, dragParams);

                // Immediately step the drag-image in case the finger hasn't moved
                updateDragView(0, event, false);
            }
        }
    }

    private void endDrag( int dragPointerIndex, MotionEvent event )
    {
        // Stop auto-scroll
        stopAutoScroll();

        if(dragImageView != null){
            // Re-display item
            int listItemIdx = dragTargetPosition - this.getFirstVisiblePosition();
            View dropTarget = this.getChildAt(listItemIdx);

            //If the first item is hidden, show the next one instead
            if (listItemIdx == 0 && dropTarget.getVisibility() == View.VISIBLE) {
                dropTarget = this.getChildAt(1);
            }
            if (dropTarget != null) {
                dropTarget.setVisibility(View.VISIBLE);
            }

            // Determine where the view was dropped
            int targetPosition = computeTargetPosition(dragPointerIndex, event);
            // Reset before the drop callback; the next ACTION_DOWN sets both positions again.
            dragTargetPosition = 0;

            if (targetPosition != INVALID_POSITION) {
                // Inform listener than drag-drop is complete
                dragListener.onDragDrop(dragSourcePosition, targetPosition);
            }

            // Remove the drag-image
            dragImageView.setVisibility(View.GONE);
            dragImageView.setImageBitmap(null);
            WindowManager myWM = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            myWM.removeView(dragImageView);
            dragImageView = null;
        }

        activePointerId = -1;
    }

    //endregion

    //region Class methods

    /**
     * Constructor
     */
    public ReorderableOrganizationListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor
     */
    public ReorderableOrganizationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //endregion

    //region ListView overrides

    /**
     * Intercepts touch events
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(editMode && dragListener != null) {
            final int action = ev.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Only one drag at a time; a second touch while dragging is passed to
                    // ListView.
                    if(activePointerId < 0) {
                        // Find the first pointer that is inside a list-item
                        for(int x = 0; x < ev.getPointerCount(); x++) {
                            int ptrX = Math.round(ev.getX(x));
                            int ptrY = Math.round(ev.getY(x));
                            int itemId =  pointToPosition(ptrX, ptrY);
                            dragSourcePosition = itemId;
                            dragTargetPosition = itemId;

                            if(itemId != INVALID_POSITION) {
                                int visibleItem = itemId - this.getFirstVisiblePosition();
                                View item = this.getChildAt(visibleItem);
                                View draggable = item.findViewById(R.id.ListItem_Draggable);
                                if(draggable != null) {
                                    // A drag starts only within the handle's right edge plus 5 px;
                                    // other touches scroll as usual.
                                    if(ptrX < (draggable.getRight() + 5)) {
                                        // The stored event is reused by the auto-scroll task to
                                        // place the image.
                                        this.lastMotionEvent = ev;
                                        dragPointerIndex = x;
                                        startDrag(x, ev, item);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Find the pointer that initiated the drag
                    for( int x = 0; x < ev.getPointerCount(); x++) {
                        if (ev.getPointerId(x) == activePointerId) {
                            this.lastMotionEvent = ev;
                            dragPointerIndex = x;
                            updateDragView(x, ev, false);
                            return true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    if (ev.getPointerId(ev.getActionIndex()) == activePointerId) {
                        this.lastMotionEvent = null;
                        dragPointerIndex = -1;
                        endDrag(ev.getActionIndex(), ev);
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    for( int x = 0; x < ev.getPointerCount(); x++) {
                        if (ev.getPointerId(x) == activePointerId) {
                            this.lastMotionEvent = null;
                            dragPointerIndex = -1;
                            endDrag(x, ev);
                            return true;
                        }
                    }
                    break;
            }
        }

        return super.onTouchEvent(ev);
    }

    //endregion

    //region Settings

    /**
     * Sets the edit mode.
     * @param editMode <code>true</code> to enable edit mode; otherwise, <code>false</code>
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Sets the on-drag listener.
     * @param l The listener to be used.
     */
    public void setOnDragListener(OnReorderListener l)
    {
        this.dragListener = l;
    }

    //endregion
}
