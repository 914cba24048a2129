// Stand-in for cardslib's BaseCard (it.gmariotti.cardslib.library.internal.base.BaseCard), which no package registry
// here serves: what Card and CardHeader share.
package it.gmariotti.cardslib.library.internal.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A part of a card with an inner layout that subclasses fill in setupInnerViewElements.
 */
public abstract class BaseCard {
    protected Context mContext;
    protected int mInnerLayout;

    protected BaseCard(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Inflates the inner layout (none: no inner view) and lets setupInnerViewElements fill it.
     */
    public View getInnerView(Context context, ViewGroup parent) {
        if (mInnerLayout == 0) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(mInnerLayout, parent, false);
        setupInnerViewElements(parent, view);
        return view;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
