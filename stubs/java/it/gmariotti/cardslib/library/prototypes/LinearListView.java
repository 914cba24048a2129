// Stand-in for cardslib's LinearListView (it.gmariotti.cardslib.library.prototypes.LinearListView), which no package
// registry here serves: a vertical list of rows that does not scroll by itself.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Shows one row per list object of a CardWithList and sends a row tap to that object's listener.
 */
public class LinearListView extends LinearLayout {

    public LinearListView(Context context) {
        this(context, null);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Rows are rebuilt from the card on every call. Cardslib's LinearListView instead takes a
     * ListAdapter through setAdapter and refreshes its rows when the adapter's data changes.
     */
    public void setRows(final CardWithList card) {
        removeAllViews();
        List<CardWithList.ListObject> objects = card.getListObjects();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < objects.size(); i++) {
            final int position = i;
            final CardWithList.ListObject object = objects.get(i);
            View row = inflater.inflate(card.getChildLayoutId(), this, false);
            row = card.setupChildView(position, object, row, this);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (object.getOnItemClickListener() != null) {
                        object.getOnItemClickListener().onItemClick(LinearListView.this, view, position, object);
                    }
                }
            });
            addView(row);
        }
    }
}
