/*
 * Classifies flings from a GestureDetector into four swipe directions and forwards double taps to
 * one listener. The owning screen must pass each touch event to onTouchEvent, since nothing else
 * feeds the detector.
 */
package com.valtetro.android;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/** Turns the touches a screen passes in into swipe (up/down/left/right) and double-tap callbacks. */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    /**
     * Both limits must be met on the dominant axis; distance is in pixels and velocity in pixels
     * per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MIN_VELOCITY = 100;

    private GestureDetector mDetector;
    private SimpleGestureListener mListener;

    public SimpleGestureFilter(Activity activity, SimpleGestureListener listener) {
        mDetector = new GestureDetector(activity, this);
        mListener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        mDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture; otherwise the detector would not report the later
        // fling or double tap.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 is null when the detector missed the down event, and no swipe is reported.
        if (e1 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // The larger displacement picks the axis, so a diagonal counts once; example: dx 150, dy
        // -60 and velocityX 300 report 4, while dx 80 fails the distance check.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
                return false;
            }
            mListener.onSwipe(dx > 0 ? 4 : 3); // right, left
        } else {
            if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY) {
                return false;
            }
            mListener.onSwipe(dy > 0 ? 2 : 1); // down, up
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mListener.onDoubleTap();
        return true;
    }

    public interface SimpleGestureListener {
        void onSwipe(int direction);

        void onDoubleTap();
    }
}
