// Stand-in for cardslib's Card (it.gmariotti.cardslib.library.internal.Card), which no package registry here serves:
// the part of its API the forum screens use.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

/**
 * A card: an optional header and an inner view made from the inner layout.
 */
public class Card extends BaseCard {
    protected CardHeader mCardHeader;

    public Card(Context context) {
        // Here 0 means no inner view; cardslib instead uses its default inner layout.
        this(context, 0);
    }

    public Card(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }
}
