/*
 * Immutable pair of a status and the feed the parser was given. On Success, that same feed carries
 * the new items and validators; on Failed, the feed may be null.
 */
package app.feeditem.parser.feed;

import com.appyet.data.Feed;

/**
 * What a feed parser made of a feed: Success with the feed's items in getFeed().getFeedItems(), NoChange when the
 * server answered 304 (nothing new since the stored ETag), or Failed (not reachable, an error status, not this format).
 */
public class ParseResult {

    public enum Status {
        Success,
        Failed,
        NoChange
    }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
