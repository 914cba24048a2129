/*
 * DiffUtil callback for the home list's HomeItem rows; it has its own size logic that treats a
 * null list as empty, instead of extending ListDiffCallback.
 */
package app.explore.list;

import androidx.recyclerview.widget.DiffUtil;

import app.explore.HomeSource.HomeItem;

import java.util.List;
import java.util.Objects;

/**
 * Diffs two home lists: a row is the same item when type and title match, and unchanged when its
 * shown fields match too.
 */
public class HomeItemDiffCallback extends DiffUtil.Callback {
    public final List<HomeItem> newItems;
    public final List<HomeItem> oldItems;

    public HomeItemDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems != null ? oldItems.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return newItems != null ? newItems.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        HomeItem o = oldItems.get(oldPosition), n = newItems.get(newPosition);
        // Rows are keyed by type and title: two rows with the same type and title are treated as
        // one item, and a renamed row is a removal plus an insertion, not a change.
        return Objects.equals(o.type, n.type) && Objects.equals(o.title, n.title);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        HomeItem o = oldItems.get(oldPosition), n = newItems.get(newPosition);
        // Title and type are not checked again because areItemsTheSame already matched them;
        // imageUrls is compared as a list, element by element and in order.
        return o.selected == n.selected && Objects.equals(o.subtitle, n.subtitle)
                && Objects.equals(o.badgeText, n.badgeText) && Objects.equals(o.imageUrls, n.imageUrls);
    }
}
