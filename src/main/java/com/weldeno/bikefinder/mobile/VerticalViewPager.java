/*
 * Pages vertically. Every touch point's x and y are swapped, each scaled by the view's width and
 * height, so a vertical drag reaches ViewPager as a horizontal one. The page transformer then
 * cancels each page's horizontal offset and moves it vertically by the same fraction of its
 * height. Pages more than one position away are made transparent.
 */
package com.weldeno.bikefinder.mobile;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that pages vertically by swapping the touch axes.
 */
public class VerticalViewPager extends ViewPager {
    public VerticalViewPager(Context context) {
        super(context);
        initPager();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPager();
    }

    private MotionEvent swapAxes(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();

        // Swaps the axes after scaling: in a 400x800 view, a touch at (100, 400) becomes (200,
        // 200). Swapping again maps (200, 200) back to (100, 400), which is why a second call
        // restores the event.
        float newX = (event.getY() / height) * width;
        float newY = (event.getX() / width) * height;

        // Changes the passed event in place instead of making a copy.
        event.setLocation(newX, newY);

        return event;
    }

    private void initPager() {

        // The majority of the magic happens here
        setPageTransformer(true, new FadeAndSlideTransformer());

        // Disable the overscroll drawing
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // super sees the swapped coordinates; the same event object is then swapped back before
        // returning.
        boolean intercepted = super.onInterceptTouchEvent(swapAxes(event));

        // Return touch coordinates to original reference frame for any child views
        swapAxes(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is not swapped back here, so the pager keeps the swapped coordinates.
        return super.onTouchEvent(swapAxes(event));
    }

    private class FadeAndSlideTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            // Pages more than one page left of the current one are transparent.
            if (position < -1) {
                view.setAlpha(0);
            } else if (position <= 1) {
                view.setAlpha(1);
                // Cancels the pager's own horizontal scroll offset and moves the page vertically
                // by position times its height. At position 0.5 it is shifted back by half its
                // width and down by half its height.
                view.setTranslationX(view.getWidth() * -position);
                float yPosition = position * view.getHeight();
                view.setTranslationY(yPosition);
            } else {
                // Pages more than one page right of the current one are transparent as well.
                view.setAlpha(0);
            }
        }
    }
}
