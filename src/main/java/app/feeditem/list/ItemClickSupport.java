/*
 * Attaches one shared click listener and one shared long-click listener to each row view of a
 * RecyclerView and forwards them to item listeners with the row's adapter position. The instance
 * is stored in the view's R.id.item_click_support tag and found again by addTo. Rows attached
 * later get the listeners from an attach-state listener; rows already on screen get them when a
 * listener is set.
 */
package app.feeditem.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.powerful.magic.spell.casting.R;

/**
 * Click and long click on the rows of a RecyclerView. One instance per RecyclerView, kept in a
 * tag of the view, so addTo returns the same object each time.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter position is looked up at click time, so it reflects inserts and moves
            // since the row was bound; NO_POSITION, as for a row being removed, is ignored.
            int position = recyclerView.getChildAdapterPosition(v);
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            if (onItemLongClickListener != null && position != RecyclerView.NO_POSITION) {
                // Returns the listener's answer, so the listener decides whether the long click is
                // consumed; with no listener the long click is not consumed.
                return onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
            }
            return false;
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is stored here so that the next addTo finds this instance instead of creating
        // another.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // A view gets a listener only once the matching item listener exists, so an unused
                // kind of click leaves rows untouched. Detaching does nothing, so recycled rows
                // keep their listeners.
                if (onItemClickListener != null) {
                    view.setOnClickListener(onClickListener);
                }
                if (onItemLongClickListener != null) {
                    view.setOnLongClickListener(onLongClickListener);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        // No tag means first use for this view; an existing instance keeps its listeners.
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        // Rows already attached are updated here, because the attach callback only covers rows
        // attached later. A null listener still leaves the shared listener in place, which then
        // does nothing while the row stays clickable.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(onClickListener);
        }
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        // As with clicks, this makes every current row long-clickable even when listener is null.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnLongClickListener(onLongClickListener);
        }
        return this;
    }
}
