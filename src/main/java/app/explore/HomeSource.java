/*
 * Contract between a home screen and its list adapter, plus the row model the adapter draws;
 * HomeItemDiffCallback compares these rows by type and title.
 */
package app.explore;

import java.util.List;

/**
 * Implemented by the screen that owns a home list: the search row of HomeListAdapter hands it the
 * query (null when the field is cleared).
 */
public interface HomeSource {

    void search(String query);

    /**
     * One row of a home list. type is "_HEADER", "_GROUP", "_SEARCH" or, for an item row, any
     * other value (also null).
     */
    class HomeItem {
        public String type;
        public String title;
        public String subtitle;
        public String badgeText;
        public boolean selected;
        /**
         * Compared with List.equals in HomeItemDiffCallback, so the same addresses in a different
         * order count as a change.
         */
        public List<String> imageUrls;
    }
}
