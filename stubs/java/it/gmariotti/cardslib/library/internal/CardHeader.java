// Stand-in for cardslib's CardHeader (it.gmariotti.cardslib.library.internal.CardHeader), which no package registry
// here serves: the part of its API the forum screens use.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A card's header: a title and an inner layout that subclasses fill in setupInnerViewElements.
 */
public class CardHeader {
    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context) {
        this(context, 0);
    }

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /**
     * Inflates the inner layout (none: no header view) and lets setupInnerViewElements fill it.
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
