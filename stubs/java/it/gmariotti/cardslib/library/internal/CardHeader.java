// Stand-in for cardslib's CardHeader (it.gmariotti.cardslib.library.internal.CardHeader), which no package registry
// here serves: the part of its API the forum screens use.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

/**
 * A card's header: a title and an inner layout that subclasses fill in setupInnerViewElements.
 */
public class CardHeader extends BaseCard {
    protected String mTitle;

    public CardHeader(Context context) {
        // Here 0 means no inner view; cardslib instead uses its default header layout.
        this(context, 0);
    }

    public CardHeader(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
