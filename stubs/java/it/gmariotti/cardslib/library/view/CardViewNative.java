// Stand-in for cardslib's CardViewNative (it.gmariotti.cardslib.library.view.CardViewNative), which no package
// registry here serves: a card view showing a Card's header over its inner view.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Shows a card: the header's inner view, then the card's inner view. refreshCard shows another card
 * in the same view.
 */
public class CardViewNative extends CardView {
    protected Card mCard;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardViewNative(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Card getCard() {
        return mCard;
    }

    /**
     * Only the header and the inner view are built, and refreshCard rebuilds them all. Cardslib's
     * CardViewNative also shows the card's thumbnail and expand area and hooks up its click and
     * swipe handling.
     */
    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        if (card == null) {
            return;
        }
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        if (card.getCardHeader() != null) {
            View header = card.getCardHeader().getInnerView(getContext(), content);
            if (header != null) {
                content.addView(header);
            }
        }
        View inner = card.getInnerView(getContext(), content);
        if (inner != null) {
            content.addView(inner);
        }
        addView(content);
    }

    public void refreshCard(Card card) {
        setCard(card);
    }
}
