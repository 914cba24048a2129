/*
 * Tracks vertical scroll and drag state for an ObservableScrollViewCallbacks listener.
 * dispatchTouchEvent marks the start and end of each touch. onScrolled adds each dy to a running
 * offset and records its direction. Both forward what they learn to the callbacks, which may be
 * null.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that reports its scroll position and, when a touch ends, the direction the
 * content was dragged in.
 */
public class ObservableRecyclerView extends RecyclerView {

    private ObservableScrollViewCallbacks callbacks;
    /**
     * Running sum of every dy since the view was created; nothing here resets it, so it is a
     * relative offset, not an adapter position.
     */
    private int scrollY;
    private int prevScrollY;
    private ScrollState scrollState = ScrollState.STOP;
    /**
     * True from a touch down until the first onScrolled after it.
     */
    private boolean firstScroll;
    /**
     * True between down and up or cancel, so scrolls from a fling after the finger lifts report
     * false.
     */
    private boolean dragging;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbacks = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY += dy;
        // A positive dy means UP; a zero dy keeps the previous state.
        if (prevScrollY < scrollY) {
            scrollState = ScrollState.UP;
        } else if (scrollY < prevScrollY) {
            scrollState = ScrollState.DOWN;
        }
        prevScrollY = scrollY;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        }
        firstScroll = false;
    }

    // Seen here rather than in onTouchEvent, so touches a child row consumes are reported too.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstScroll = true;
                dragging = true;
                // Each touch starts as STOP, so an up with no scroll in between reports STOP.
                scrollState = ScrollState.STOP;
                if (callbacks != null) {
                    callbacks.onDownMotionEvent();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (callbacks != null) {
                    // Receives the direction of the last scroll seen during this touch.
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
