/*
 * Extends ExpandableListView to draw a copy of the current group's header over the top of the
 * list. Every scroll goes through an internal listener that forwards to the caller's listener. It
 * then recomputes which group floats, if any, and builds that group's view from the adapter,
 * measures it and lays it out. It also works out how far the next header pushes it up.
 * dispatchDraw paints that view after the rows, and dispatchTouchEvent maps touches into its
 * coordinates so a tap can click a view inside it.
 */
package com.fast.view.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that keeps the header of the group whose children are scrolling under
 * its top drawn at the top (the floating group view). A touch that starts on it goes to it.
 */
public class FloatingGroupExpandableListView extends ExpandableListView {

    /**
     * Set only by the WrapperExpandableListAdapter overload; an adapter set through the base
     * method leaves this null, and then no header floats.
     */
    private WrapperExpandableListAdapter adapter;
    private OnScrollListener onScrollListener;
    private View floatingGroupView;
    /**
     * -1 means no group floats; it is set back to -1 at the start of each update.
     */
    private int floatingGroupPosition = -1;
    /**
     * Zero or negative: how many pixels the next group's header pushes the floating one up.
     */
    private int floatingGroupOffset;
    private boolean touchingFloatingGroup;

    public FloatingGroupExpandableListView(Context context) {
        super(context);
        init();
    }

    public FloatingGroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Set on super because this class's setOnScrollListener only stores the caller's listener;
        // the internal one must stay so that every scroll updates the floating header.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                updateFloatingGroup();
            }
        });
    }

    public void setAdapter(WrapperExpandableListAdapter adapter) {
        this.adapter = adapter;
        // Dropped so a view built by the old adapter is not handed to the new one as convertView.
        floatingGroupView = null;
        floatingGroupPosition = -1;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    /** Returns the floating group header, or null until one has been created. */
    public View getFloatingGroupView() {
        return floatingGroupView;
    }

    private void updateFloatingGroup() {
        floatingGroupPosition = -1;
        if (adapter == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        long packed = getExpandableListPosition(first);
        int type = getPackedPositionType(packed);
        if (type == PACKED_POSITION_TYPE_NULL) {
            return;
        }
        int group = getPackedPositionGroup(packed);
        // No header floats when the first visible row is a collapsed group, or an expanded group's
        // own header lying fully below the top padding, since the real header is then in view.
        if (type == PACKED_POSITION_TYPE_GROUP
                && (!isGroupExpanded(group) || getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }

        // The previous header view is passed back as convertView, so the adapter can rebind one
        // view instead of building a new one on each scroll.
        floatingGroupView = adapter.getGroupView(group, isGroupExpanded(group), floatingGroupView, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams lp = floatingGroupView.getLayoutParams();
        // A fixed layout height is used exactly; otherwise the view chooses its own height.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        floatingGroupView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        int height = floatingGroupView.getMeasuredHeight();
        floatingGroupView.layout(0, 0, width, height);
        floatingGroupPosition = group;

        // The next group's header pushes the floating one up.
        floatingGroupOffset = 0;
        if (group + 1 < adapter.getGroupCount()) {
            int next = getFlatListPosition(getPackedPositionForGroup(group + 1));
            if (next >= first && next <= getLastVisiblePosition()) {
                int nextTop = getChildAt(next - first).getTop() - getPaddingTop();
                // E.g. a 48-pixel header with the next header 30 pixels below the top gives -18,
                // so the two meet; at 48 or more the offset stays 0.
                floatingGroupOffset = Math.min(0, nextTop - height);
            }
        }
    }

    private boolean isFloatingGroupShown() {
        // Checking visibility lets an adapter hide the floating header by returning a view that is
        // not VISIBLE.
        return floatingGroupPosition >= 0 && floatingGroupView != null
                && floatingGroupView.getVisibility() == VISIBLE;
    }

    /** Whether (x, y), in the floating header's own coordinates, falls on the shown header. */
    private boolean isOnFloatingGroup(float x, float y) {
        if (!isFloatingGroupShown()) {
            return false;
        }
        return x >= 0 && x < floatingGroupView.getWidth() && y >= 0 && y < floatingGroupView.getHeight();
    }

    /** The deepest clickable view under (x, y), in the coordinates of view. */
    private static View clickableAt(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Walked from last to first because later children are drawn on top; the point is
            // moved into each child's coordinates before recursing.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()) {
                    View target = clickableAt(child, x - child.getLeft(), y - child.getTop());
                    if (target != null) {
                        return target;
                    }
                }
            }
        }
        // When no child claims the point, the view itself answers if it is clickable; null means
        // the tap does nothing.
        return view.isClickable() ? view : null;
    }

    /**
     * The floating header is not attached to a window, where a click that View posts never runs,
     * so a tap on it clicks the view under the finger directly.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        float x = ev.getX() - getPaddingLeft();
        // Moves the touch into the header's coordinates by subtracting the padding and the
        // (negative) push offset.
        float y = ev.getY() - getPaddingTop() - floatingGroupOffset;
        if (action == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture at the down event; the whole gesture then stays with the
            // header and the list never sees it, so the list does not scroll.
            touchingFloatingGroup = isOnFloatingGroup(x, y);
        }
        if (!touchingFloatingGroup) {
            return super.dispatchTouchEvent(ev);
        }
        // A click needs the finger to lift while still inside the header.
        if (action == MotionEvent.ACTION_UP && isOnFloatingGroup(x, y)) {
            View target = clickableAt(floatingGroupView, x, y);
            if (target != null) {
                target.performClick();
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchingFloatingGroup = false;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows are drawn first so the header lands on top of them.
        super.dispatchDraw(canvas);
        if (!isFloatingGroupShown()) {
            return;
        }
        // Saved and restored so the translation does not affect anything drawn afterwards.
        int saveCount = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + floatingGroupOffset);
        floatingGroupView.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
