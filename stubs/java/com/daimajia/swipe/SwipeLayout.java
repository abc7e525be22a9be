// Stand-in for com.daimajia.swipe (not served by the registry): a horizontal swipe-to-reveal layout.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The last child is the surface; dragging it sideways reveals the drag view of that edge. A child
 * with layout_gravity left/right (or one given to addDrag) serves that edge; the first child
 * without gravity serves the right edge. LayDown leaves the drag view under the surface, PullOut
 * pulls it in beside the surface.
 */
public class SwipeLayout extends FrameLayout {
    /**
     * Only the horizontal edges exist in this stub, unlike the library's SwipeLayout, whose
     * DragEdge also has Top and Bottom.
     */
    public enum DragEdge { Left, Right }

    public enum ShowMode { LayDown, PullOut }

    public enum Status { Middle, Open, Close }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private final float minFlingVelocity;
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge currentDragEdge = DragEdge.Right;
    private Status lastStatus = Status.Close;
    private int surfaceOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void addDrag(DragEdge dragEdge, View child) {
        dragViews.put(dragEdge, child);
        if (child.getParent() != this) {
            addView(child, 0);
        }
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void removeAllSwipeListener() {
        swipeListeners.clear();
    }

    public DragEdge getDragEdge() {
        return currentDragEdge;
    }

    public Status getOpenStatus() {
        int distance = dragDistance();
        if (surfaceOffset == 0 || distance == 0) {
            return Status.Close;
        }
        return Math.abs(surfaceOffset) >= distance ? Status.Open : Status.Middle;
    }

    /** Slides the surface back over the drag view. */
    public void close() {
        View surface = getSurfaceView();
        if (surface != null && dragHelper.smoothSlideViewTo(surface, getPaddingLeft(), surface.getTop())) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity > 0) {
            gravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
            if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
                dragViews.put(DragEdge.Left, child);
            } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                dragViews.put(DragEdge.Right, child);
            }
        } else if (!dragViews.containsKey(DragEdge.Right)) {
            dragViews.put(DragEdge.Right, child);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        dragViews.values().removeIf(view -> view == child);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the drag helper and is consumed; the library's layout instead falls
        // back to the default handling when swiping is disabled, and this stub has no such switch.
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (surface != null) {
            int distance = dragDistance();
            surfaceOffset = Math.max(-distance, Math.min(distance, surfaceOffset));
            surface.offsetLeftAndRight(surfaceOffset);
            placeDragViews();
        }
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getDragView(DragEdge edge) {
        View view = dragViews.get(edge);
        return view == getSurfaceView() ? null : view;
    }

    private int dragDistance() {
        View view = getDragView(currentDragEdge);
        return view == null ? 0 : view.getWidth();
    }

    /** Shows only the current edge's drag view; in PullOut it sits against the surface's side. */
    private void placeDragViews() {
        View current = getDragView(currentDragEdge);
        for (View view : dragViews.values()) {
            if (view != getSurfaceView()) {
                view.setVisibility(view == current ? VISIBLE : INVISIBLE);
            }
        }
        View surface = getSurfaceView();
        if (current != null && showMode == ShowMode.PullOut) {
            int target = currentDragEdge == DragEdge.Left ? surface.getLeft() - current.getWidth() : surface.getRight();
            current.offsetLeftAndRight(target - current.getLeft());
        }
    }

    private void dispatchSwipeEvent() {
        Status status = getOpenStatus();
        View surface = getSurfaceView();
        for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
            if (status != lastStatus && lastStatus == Status.Close) {
                listener.onStartOpen(this);
            } else if (status != lastStatus && lastStatus == Status.Open) {
                listener.onStartClose(this);
            }
            listener.onUpdate(this, surface.getLeft() - getPaddingLeft(), surface.getTop() - getPaddingTop());
            if (status != lastStatus && status == Status.Open) {
                listener.onOpen(this);
            } else if (status != lastStatus && status == Status.Close) {
                listener.onClose(this);
            }
        }
        lastStatus = status;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getSurfaceView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getDragView(DragEdge.Left) != null || getDragView(DragEdge.Right) != null ? child.getWidth() : 0;
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int offset = left - getPaddingLeft();
            if (surfaceOffset == 0 && offset != 0) {
                DragEdge edge = offset > 0 ? DragEdge.Left : DragEdge.Right;
                if (getDragView(edge) == null) {
                    return getPaddingLeft();
                }
                currentDragEdge = edge;
                placeDragViews();
            }
            int distance = dragDistance();
            offset = currentDragEdge == DragEdge.Left ? Math.max(0, Math.min(distance, offset)) : Math.max(-distance, Math.min(0, offset));
            return getPaddingLeft() + offset;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // The surface never moves vertically here, whereas the library drags it up or down for
            // a top or bottom edge.
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            surfaceOffset = left - getPaddingLeft();
            placeDragViews();
            dispatchSwipeEvent();
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            float velocity = currentDragEdge == DragEdge.Left ? xvel : -xvel;
            int distance = dragDistance();
            boolean open = velocity > minFlingVelocity
                    || velocity >= -minFlingVelocity && Math.abs(surfaceOffset) > distance / 2;
            int offset = open ? (currentDragEdge == DragEdge.Left ? distance : -distance) : 0;
            if (dragHelper.settleCapturedViewAt(getPaddingLeft() + offset, releasedChild.getTop())) {
                postInvalidateOnAnimation();
            }
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
        }
    }
}
