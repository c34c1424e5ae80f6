package com.ellario.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager whose swipe paging can be turned off at run time with setSwipeEnabled, and is on by
 * default. When it is off, the pager neither intercepts nor handles touches, so children still get
 * them and the page does not change by swipe.
 */
public class CustomViewPager extends ViewPager {

    private boolean isSwipeEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSwipeEnabled() {
        return isSwipeEnabled;
    }

    public void setSwipeEnabled(boolean isSwipeEnabled) {
        this.isSwipeEnabled = isSwipeEnabled;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning true tells ViewPager that a child can scroll this way, so the pager does not
        // start a drag of its own.
        if (!isSwipeEnabled) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isSwipeEnabled) {
            return super.onTouchEvent(ev);
        }
        // Returning false means the pager does not consume the touch.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isSwipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }
}
