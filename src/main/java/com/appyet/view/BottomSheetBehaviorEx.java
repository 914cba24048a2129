/*
 * A BottomSheetBehavior subclass with no behaviour of its own, kept as a named type that layouts
 * can reference.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behaviour of the activity's bottom sheet frame (set by app:layout_behavior); lists add and
 * remove their sheet callbacks on it.
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {

    /**
     * CoordinatorLayout creates app:layout_behavior classes through this (Context, AttributeSet)
     * constructor, so it must stay.
     */
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
