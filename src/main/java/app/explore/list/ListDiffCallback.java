/*
 * Package-private base of ExploreDiffCallback and FeedItemUpdateTask, holding the two lists and
 * reporting their sizes.
 */
package app.explore.list;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/** A DiffUtil callback between an old and a new list (null: empty), which subclasses compare row by row. */
abstract class ListDiffCallback<T> extends DiffUtil.Callback {
    /**
     * Package-visible so that subclasses index the lists directly; DiffUtil asks only for
     * positions below the reported sizes, so a null list is never indexed.
     */
    final List<T> newItems;
    final List<T> oldItems;

    ListDiffCallback(List<T> newItems, List<T> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems == null ? 0 : oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems == null ? 0 : newItems.size();
    }
}
