/*
 * Decides, for FeedAdapter's list refresh, which feed rows are the same item and which need a
 * rebind; the ApplicationContext is kept only to pass to FeedItem.compare.
 */
package app.explore.list;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import java.util.List;
import java.util.Objects;

/**
 * The DiffUtil callback of FeedAdapter.setItems. Rows are the same item when their ids match; null
 * rows match when both are the header (position 0) or both ad slots. A row's contents are unchanged when
 * the item's own compare() finds its state equal and the texts and images shown are equal.
 */
public class FeedItemUpdateTask extends ListDiffCallback<FeedItem> {
    private final ApplicationContext app;

    public FeedItemUpdateTask(ApplicationContext app, List<FeedItem> newItems, List<FeedItem> oldItems) {
        super(newItems, oldItems);
        this.app = app;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        FeedItem oldItem = oldItems.get(oldItemPosition);
        FeedItem newItem = newItems.get(newItemPosition);
        if (oldItem == null || newItem == null) {
            // The null at 0 is the header, any other null an ad slot: a different kind of row.
            return oldItem == newItem && (oldItemPosition == 0) == (newItemPosition == 0);
        }
        // Objects.equals also matches two items whose ids are both null.
        return Objects.equals(oldItem.getFeedItemId(), newItem.getFeedItemId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        FeedItem oldItem = oldItems.get(oldItemPosition);
        FeedItem newItem = newItems.get(newItemPosition);
        if (oldItem == null || newItem == null) {
            return oldItem == newItem;
        }
        // compare() runs first, with the old item as its argument, and the field checks after it
        // run only when it passes. Because the enclosure position is included, a change in it
        // alone is enough to rebind the row.
        return newItem.compare(oldItem, app)
                && Objects.equals(oldItem.getTitle(), newItem.getTitle())
                && Objects.equals(oldItem.getSnippet(), newItem.getSnippet())
                && Objects.equals(oldItem.getThumbnail(), newItem.getThumbnail())
                && Objects.equals(oldItem.getPubDate(), newItem.getPubDate())
                && Objects.equals(oldItem.getEnclosureCurrentPosition(), newItem.getEnclosureCurrentPosition());
    }
}
