/*
 * Sorts a fling by its longer axis of travel and hands the direction to onSwipe, whose result
 * becomes the fling's result.
 */
package com.bellabex.gamedns.utility;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a fling into a direction. Subclasses override onSwipe and return true when they used it.
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    public enum Direction {
        up, down, left, right
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling can arrive without its down event; it is then reported as not handled.
        if (e1 == null || e2 == null)
            return false;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        Direction direction;
        // Ties go vertical: dx 30 and dy -30 give up.
        if (Math.abs(dx) > Math.abs(dy))
            direction = dx > 0 ? Direction.right : Direction.left;
        else
            direction = dy > 0 ? Direction.down : Direction.up;
        return onSwipe(direction);
    }

    public boolean onSwipe(Direction direction) {
        return false;
    }
}
