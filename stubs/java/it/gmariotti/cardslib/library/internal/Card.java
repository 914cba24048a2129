// Stand-in for cardslib's Card (it.gmariotti.cardslib.library.internal.Card), which no package registry here serves:
// the part of its API the forum screens use.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A card: an optional header and an inner view made from the inner layout.
 */
public class Card {
    protected Context mContext;
    protected int mInnerLayout;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        this(context, 0);
    }

    public Card(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public int getInnerLayout() {
        return mInnerLayout;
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
