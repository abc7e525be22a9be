/*
 * A ViewPager that remembers whether a child has asked it not to intercept touches. For events
 * with two or more pointers it lifts that request just for the dispatch, so the pager's own
 * interception logic still sees multi-finger gestures, then restores the request afterwards.
 */
package ua.com.telbetia.boosik.ui.imagepicker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MutipleTouchViewPager extends ViewPager {

    private boolean mIsDisallowIntercept = false;

    public MutipleTouchViewPager(Context context) {
        super(context);
    }

    public MutipleTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Kept so dispatchTouchEvent can tell whether a child has currently blocked interception.
        mIsDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1 && mIsDisallowIntercept) {
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(event);
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }
}
