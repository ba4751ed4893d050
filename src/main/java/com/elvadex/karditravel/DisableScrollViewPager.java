/*
 * A ViewPager whose touch handling depends on one flag. When the flag is false, both touch
 * callbacks return false, so drags are neither intercepted nor turned into page changes.
 */
package com.elvadex.karditravel;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping setPagingEnabled(false) turns off; setCurrentItem still works.
 */
public class DisableScrollViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public DisableScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits, so with paging off the superclass never sees the event.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
