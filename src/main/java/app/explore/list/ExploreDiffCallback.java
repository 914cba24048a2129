/*
 * DiffUtil callback for the Explore tile list, built on ListDiffCallback's sizes, which treat a
 * null list as empty.
 */
package app.explore.list;

import androidx.core.util.ObjectsCompat;

import app.feeditem.list.ExploreData;

import java.util.List;

/**
 * Diff of two Home tile lists: a tile is the same module (or the same divider slot by id), and
 * its content is the same while title, badge, pin, type and images are.
 */
public class ExploreDiffCallback extends ListDiffCallback<ExploreData.ExploreItem> {

    public ExploreDiffCallback(List<ExploreData.ExploreItem> newItems, List<ExploreData.ExploreItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        ExploreData.ExploreItem a = oldItems.get(oldPosition);
        ExploreData.ExploreItem b = newItems.get(newPosition);
        // A row without a module id has no stable key, so it matches only the very same object; a
        // reloaded list with new objects redraws such rows.
        if (a.moduleId == null || b.moduleId == null) {
            return a == b;
        }
        // A module tile and a divider with the same id stay different items, so turning one into
        // the other is a removal plus an insertion.
        return a.moduleId.equals(b.moduleId) && a.isDivider == b.isDivider;
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ExploreData.ExploreItem a = oldItems.get(oldPosition);
        ExploreData.ExploreItem b = newItems.get(newPosition);
        // Each field is compared with equals, so list-valued fields such as shortcuts must be
        // equal element by element to count as unchanged.
        return ObjectsCompat.equals(a.title, b.title)
                && ObjectsCompat.equals(a.statusLabel, b.statusLabel)
                && ObjectsCompat.equals(a.type, b.type)
                && ObjectsCompat.equals(a.shortcuts, b.shortcuts)
                && a.stickyOnTop == b.stickyOnTop;
    }
}
