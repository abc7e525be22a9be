package ua.com.telbetia.boosik.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.daimajia.swipe.SwipeLayout;

/**
 * SwipeLayout usable as a layout tag (list_item_product); callers use only the inherited API.
 */
public class SwipeLayoutExtended extends SwipeLayout {

    public SwipeLayoutExtended(Context context) {
        super(context);
    }

    public SwipeLayoutExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayoutExtended(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
