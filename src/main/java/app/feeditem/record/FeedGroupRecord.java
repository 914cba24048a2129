/*
 * A plain field shape, so JSON mapping can fill feedIds directly.
 */
package app.feeditem.record;

import java.util.List;

/**
 * JsonData of a FeedGroup module: the feeds it gathers, e.g. {"feedIds":[1,2]}.
 */
public class FeedGroupRecord {

    public List<Long> feedIds;
}
