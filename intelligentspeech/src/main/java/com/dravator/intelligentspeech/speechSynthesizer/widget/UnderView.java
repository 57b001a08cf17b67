/*
 * Lets the user dismiss a hosted view by dragging it sideways. onInterceptTouchEvent records the
 * down position for every gesture, because a child may consume ACTION_DOWN so that onTouchEvent
 * never sees it. It takes over only once the finger has moved horizontally beyond the touch slop.
 * From then on onTouchEvent measures every move from that shared startX.
 */
package com.dravator.intelligentspeech.speechSynthesizer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds the view given to setMoveView. A sideways drag moves that view; let go past a third of
 * the width it calls MoveListen.onFinish(), otherwise the view goes back.
 */
public class UnderView extends FrameLayout {

    private View mMoveView;

    private MoveListen moveListen;

    private float startX;

    private final int touchSlop;

    public UnderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMoveView(View view) {
        mMoveView = view;
        // The view also becomes a child. Calling this twice leaves both children, while only the
        // newer one is dragged.
        addView(view);
    }

    public void setMoveListen(MoveListen moveListen) {
        this.moveListen = moveListen;
    }

    /**
     * Takes the gesture from the children once it has moved sideways past the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
        }
        // Only horizontal distance counts, so vertical scrolling stays with the children.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - startX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMoveView == null) {
            // Returning false leaves the gesture unconsumed.
            return false;
        }
        float distance = event.getX() - startX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                mMoveView.setTranslationX(distance);
                break;
            case MotionEvent.ACTION_UP:
                // With a width of 300 the threshold is 100. A 75-pixel drag snaps back, while a
                // 240-pixel drag slides the view to 300 and calls onFinish. Without a listener
                // every drag snaps back.
                if (Math.abs(distance) > getWidth() / 3f && moveListen != null) {
                    mMoveView.setTranslationX(distance > 0 ? getWidth() : -getWidth());
                    moveListen.onFinish();
                } else {
                    mMoveView.setTranslationX(0);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mMoveView.setTranslationX(0);
                break;
        }
        // Consuming every event keeps the rest of the gesture coming here, even when no child took
        // ACTION_DOWN.
        return true;
    }

    public interface MoveListen {
        void onFinish();
    }
}
