/*
 * Detects horizontal flings over the whole layout without taking touches away from its children.
 * dispatchTouchEvent copies every event into a GestureDetector before normal dispatch, and the
 * detector's onFling turns a fast, mostly horizontal move into onSwipeRight or onSwipeLeft. The
 * listener and the enabled flag are read at fling time, so either can be changed at any moment.
 */
package com.ss.union.sdk.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 识别左右滑动手势的FrameLayout，触摸事件仍然交给子view处理
 */
public class SwipeOverlayFrameLayout extends FrameLayout {

    /**
     * The boolean returned becomes onFling's result, which dispatchTouchEvent discards, so it
     * never changes what the children receive.
     */
    public interface OnSwipeListener {
        boolean onSwipeRight();

        boolean onSwipeLeft();
    }

    /**
     * 最小滑动距离(dp)
     */
    private static final int MIN_SWIPE_DISTANCE_DP = 60;

    private GestureDetector mGestureDetector;
    private OnSwipeListener mOnSwipeListener;
    private boolean mSwipeEnabled = true;
    /**
     * Threshold in pixels, fixed at construction, for example 180 px at density 3.
     */
    private float mMinSwipeDistance;

    public SwipeOverlayFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public SwipeOverlayFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMinSwipeDistance = MIN_SWIPE_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null || !mSwipeEnabled || mOnSwipeListener == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // The move must be more than twice as wide as it is tall and at least the
                // threshold wide: at density 3, dx 200 with dy 90 passes, dy 100 fails because 200
                // is not above 200, and dx 150 fails the 180 px distance.
                if (Math.abs(dx) <= 2 * Math.abs(dy) || Math.abs(dx) < mMinSwipeDistance) {
                    return false;
                }
                if (dx > 0) {
                    return mOnSwipeListener.onSwipeRight();
                }
                return mOnSwipeListener.onSwipeLeft();
            }
        });
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees the whole stream first, including moves a child will consume, and
        // children still get every event through super.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
