/*
 * Lets pull-to-refresh start from whichever of several listed children is showing, instead of only
 * the layout's single target.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout whose pull gesture watches several children (list, empty view ...): the
 * pull starts when any shown one of them is at its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(final int... ids) {
        // Call this after the children are in place; ids that are not found give null entries,
        // which canChildScrollUp skips.
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // Without a list, the stock single-target check applies.
        if (swipeableChildren == null || swipeableChildren.length == 0) {
            return super.canChildScrollUp();
        }
        for (View view : swipeableChildren) {
            // Returning false lets the refresh gesture begin, and a shown child that cannot scroll
            // up any further is at its top; when every child is hidden or null, the result is true
            // and no pull starts.
            if (view != null && view.isShown() && !view.canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }
}
