/*
 * Immutable pair of an activity and a fragment, both final fields set once in the constructor; it
 * carries no behaviour of its own.
 */
package app.callback;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * Ties a host activity to the fragment it currently shows in front; the activity keeps the last
 * one it was given.
 */
public class FragmentCallback {
    public final Activity activity;
    public final Fragment fragment;

    public FragmentCallback(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }
}
