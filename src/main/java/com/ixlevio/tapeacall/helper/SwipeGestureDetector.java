package com.ixlevio.tapeacall.helper;

import android.view.MotionEvent;
import android.view.View;

/**
 * Use this class with <Your Custom View>.setOnTouchListener(), which will call
 * onTouch() on every touch action.  Next, you can use swipeDetected() to track
 * such swipes.
 */
public class SwipeGestureDetector implements View.OnTouchListener {

    /**
     * Store the starting point
     */
    private float startX;

    /**
     * Store the end point
     */
    private float endX;

    /**
     * Require this many pixels in a swipe to register as a swipe
     */
    private static final int MIN_SWIPE_DISTANCE = 45;

    /**
     * Whether a swipe was detected since the last touch down
     */
    private boolean swipeDetected = false;
    /**
     * Direction of the swipe: -1 when the finger moved right, +1 when it moved left
     */
    private int swipeDirection = 0;

    /**
     * Stays true after a swipe until the next ACTION_DOWN clears it.
     */
    public boolean swipeDetected () {
        return swipeDetected;
    }

    public int getSwipeDirection () {
        return swipeDirection;
    }

    @Override
    public boolean onTouch (View v, MotionEvent event) {
        boolean fireEvent = false;

        switch (event.getAction()) {
            // Only the flag is reset here. swipeDirection keeps the last swipe's value.
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                swipeDetected = false;
                break;
            case MotionEvent.ACTION_MOVE:
                endX = event.getX();

                // delta
                float deltaX = startX - endX;
                // if swipe is less than required, don't fire it
                if (Math.abs(deltaX) > MIN_SWIPE_DISTANCE) {
                    // Start 100 and end 160 give deltaX -60, a rightward move, so direction -1. A
                    // move of exactly 45 px is not a swipe.
                    if (deltaX < 0) {
                        swipeDetected = true;
                        swipeDirection = -1;
                    } else if (deltaX > 0) {
                        swipeDetected = true;
                        swipeDirection = 1;
                    }
                    fireEvent = true;
                }
                break;
        }

        // true only for a move past the threshold. Down events return false and are left to the
        // view.
        return fireEvent;
    }
}
