/*
 * Holds two enums shared by feed item code: FeedDisplayType picks what a list shows, and
 * FeedViewMode names the screen that is reported.
 */
package app.feeditem.model;

public class Constants {

    /**
     * What a feed item list shows: a module's items (Module, Media), a feed group's, the result of
     * a module's SQL (FeedQuery), a search, a parsed feed not subscribed to (Preview), the items
     * with downloads (Download), or every item (All).
     */
    public enum FeedDisplayType {
        All, Module, Media, FeedGroup, FeedQuery, Search, Preview, Download
    }

    /**
     * The screens reported to the view tracker.
     */
    public enum FeedViewMode {
        FeedArticleView
    }
}
