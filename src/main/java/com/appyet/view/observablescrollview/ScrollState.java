/*
 * Scroll direction values that ObservableRecyclerView reports at the end of each touch.
 */
package com.appyet.view.observablescrollview;

/**
 * Direction of the last drag: UP when the content moved up (the list scrolled further down),
 * DOWN when it moved back, STOP when it did not move.
 */
public enum ScrollState {
    STOP,
    UP,
    DOWN
}
