// Stand-in for cardslib's CardWithList (it.gmariotti.cardslib.library.prototypes.CardWithList), which no package
// registry here serves: the part of its API the forum screens use.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * A card whose inner view is a list: one row (getChildLayoutId, filled by setupChildView) per list
 * object, a tap on a row going to that object's OnItemClickListener. init() builds header, card
 * and list objects.
 */
public abstract class CardWithList extends Card {
    protected List<ListObject> mListObjects = new ArrayList<ListObject>();
    protected LinearListView mListView;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        CardHeader header = initCardHeader();
        if (header != null) {
            addCardHeader(header);
        }
        initCard();
        List<ListObject> objects = initChildren();
        mListObjects = objects != null ? objects : new ArrayList<ListObject>();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract int getChildLayoutId();

    public List<ListObject> getListObjects() {
        return mListObjects;
    }

    public LinearListView getLinearListView() {
        return mListView;
    }

    @Override
    public View getInnerView(Context context, ViewGroup parent) {
        // Builds a bare LinearListView on every call and ignores parent and any inner layout;
        // cardslib's CardWithList builds its list from a layout that also offers empty and
        // progress views.
        mListView = new LinearListView(context);
        mListView.setRows(this);
        return mListView;
    }

    public interface ListObject {
        Card getParentCard();

        OnItemClickListener getOnItemClickListener();

        void setOnItemClickListener(OnItemClickListener onItemClickListener);
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected Card mParentCard;
        protected OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        @Override
        public Card getParentCard() {
            return mParentCard;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }

        @Override
        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }
    }
}
