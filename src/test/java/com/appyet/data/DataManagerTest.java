/*
 * Checks DataManager's item store directly on the application's database, without the UI or a
 * server. Items come from item(), which derives link and title from the guid. Each insert returns
 * how many items were new, and module 2 lists feed 1's items while module 5 lists feed 4's.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

// The database against the shipped metadata.json: feeds 1 (RSS), 2 (Atom), 3 (RDF), 4 (media).
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private DataManager db;

    @Before
    public void setUp() {
        db = ((ApplicationContext) RuntimeEnvironment.getApplication()).database;
    }

    /**
     * Title and link follow the guid, so two calls with one guid make equal items. A null guid
     * gives a link ending in null, which callers replace.
     */
    private static FeedItem item(String guid, long time) {
        FeedItem item = new FeedItem();
        item.setGuid(guid);
        item.setLink("http://127.0.0.1/" + guid);
        item.setTitle("Title " + guid);
        item.setPubDate(new Date(time));
        return item;
    }

    private Feed feed(long id) {
        // Searches all feeds by id and returns null when none has it.
        for (Feed feed : db.getFeeds()) {
            if (feed.getFeedId() == id) {
                return feed;
            }
        }
        return null;
    }

    // Adds n items a1..an to the feed, item k published at k * 1000 ms.
    private void fill(long feedId, String prefix, int n) {
        List<FeedItem> items = new ArrayList<>();
        for (int k = 1; k <= n; k++) {
            // For n = 3 and prefix m: m1 at 1000, m2 at 2000 and m3 at 3000 ms.
            items.add(item(prefix + k, k * 1000L));
        }
        db.insertFeedItems(feed(feedId), items);
    }

    /**
     * Collects each item's guid, in list order.
     */
    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getGuid());
        }
        return titles;
    }

    @Test
    public void secondSyncOfUnchangedFeedAddsNothingAndDeletedItemsStayDeleted() {
        Feed rss = feed(1);
        List<FeedItem> first = Arrays.asList(item("g1", 1000), item("g2", 2000));
        // Both items are new. The same two again add 0 because their guids are already stored for
        // this feed.
        assertEquals(2, db.insertFeedItems(rss, first));
        assertEquals(0, db.insertFeedItems(rss, Arrays.asList(item("g1", 1000), item("g2", 2000))));

        // no guid: the link is the key
        FeedItem noGuid = item(null, 3000);
        noGuid.setLink("http://127.0.0.1/x");
        // Only the guid-less item is new: it is keyed by its link, and g1 is already stored.
        assertEquals(1, db.insertFeedItems(rss, Arrays.asList(noGuid, item("g1", 1000))));
        FeedItem again = item(null, 3000);
        again.setLink("http://127.0.0.1/x");
        assertEquals(0, db.insertFeedItems(rss, Arrays.asList(again)));

        // the same guid in another feed is another item
        assertEquals(1, db.insertFeedItems(feed(2), Arrays.asList(item("g1", 1000))));

        // Module 2 lists feed 1's three items and one is marked deleted. Re-inserting does not
        // bring it back, so 3 - 1 = 2 stay listed.
        db.setDeleted(db.getModuleItems(2L, 50, 0).get(0), true);
        assertEquals(0, db.insertFeedItems(rss, Arrays.asList(item("g1", 1000), item("g2", 2000))));
        assertEquals(2, db.getModuleItems(2L, 50, 0).size());
    }

    @Test
    public void starDeleteUndoAndDownloads() {
        fill(4, "m", 3);
        // Module 5 lists newest first, as the m9 lookup below relies on, so media is m3.
        List<FeedItem> items = db.getModuleItems(5L, 50, 0);
        FeedItem media = items.get(0);
        assertEquals(1, db.insertFeedItems(feed(4), Arrays.asList(withEnclosure(item("m9", 9000)))));
        Long m9 = db.getModuleItems(5L, 1, 0).get(0).getFeedItemId();

        // Of the two ids asked for, only m9 has an enclosure link, so only it meets the condition.
        List<FeedItem> downloads = db.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0",
                Arrays.asList(m9, media.getFeedItemId()), 50, 0);
        assertEquals(Arrays.asList("m9"), titles(downloads));

        db.setStarred(media.getFeedItemId(), true);
        db.setPlayPosition(m9, 1500);
        // The null entry is skipped, and each other item comes back as the database now holds it.
        List<FeedItem> fresh = db.refreshItems(Arrays.asList(null, media, downloads.get(0)));
        assertEquals(2, fresh.size());
        for (FeedItem updated : fresh) {
            FeedItem shown = updated.getFeedItemId().equals(m9) ? downloads.get(0) : media;
            // compare is false while the shown copy lacks the new star or position, and true once
            // applyChange has copied them over.
            assertFalse(updated.compare(shown, null));
            shown.applyChange(updated);
            assertTrue(updated.compare(shown, null));
        }
        assertTrue(media.getIsStar());
        assertEquals(Integer.valueOf(1500), downloads.get(0).getEnclosureCurrentPosition());

        List<FeedItem> all = db.getModuleItems(5L, 50, 0);
        // All four of feed 4's items are marked deleted, which also leaves its unread count at 0;
        // passing false restores all four.
        assertEquals(4, db.markDeleted(all, true));
        assertEquals(0, db.getModuleItems(5L, 50, 0).size());
        assertEquals(0, feed(4).getUnreadCount());
        assertEquals(4, db.markDeleted(all, false));
        assertEquals(4, db.getModuleItems(5L, 50, 0).size());
    }

    private static FeedItem withEnclosure(FeedItem item) {
        item.setEnclosureLink("http://127.0.0.1/" + item.getGuid() + ".mp3");
        item.setEnclosureType("audio/mpeg");
        return item;
    }
}
