package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.appyet.manager.Settings;
import com.appyet.metadata.Metadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.feeditem.record.FeedGroupRecord;

// The database against the shipped metadata.json: feeds 1 (RSS), 2 (Atom), 3 (RDF), 4 (media);
// FeedQuery module 6 reads "FeedId = 1 AND IsRead = 0"; FeedGroup module 7 holds feeds 2 and 3.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataManagerTest {
    private Application context;
    private DataManager db;
    private String querySql;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DataManager(context);
        querySql = Metadata.load(context).MetadataModuleFeedSqls.get(0).Query;
    }

    private static FeedItem item(String guid, long time) {
        FeedItem item = new FeedItem();
        item.setGuid(guid);
        item.setLink("http://127.0.0.1/" + guid);
        item.setTitle("Title " + guid);
        item.setPubDate(new Date(time));
        return item;
    }

    private Feed feed(long id) {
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
            items.add(item(prefix + k, k * 1000L));
        }
        db.insertFeedItems(feed(feedId), items);
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getGuid());
        }
        return titles;
    }

    @Test
    public void unreadCountsPerFeedQueryAndGroup() {
        fill(1, "r", 3);
        fill(2, "a", 2);
        fill(3, "d", 4);
        fill(4, "m", 1);
        assertEquals(3, feed(1).getUnreadCount());
        assertEquals(3, db.countUnreadByQuery(querySql));
        assertEquals(6, db.countUnreadByGroup(Arrays.asList(2L, 3L)));

        db.setRead(db.getModuleItems(2L, 50, 0).get(0), true);
        assertEquals(2, feed(1).getUnreadCount());
        assertEquals(2, db.countUnreadByQuery(querySql));

        // a FeedGroup module is marked read through the feeds of its JsonData, and nothing else
        db.markModuleRead(7L);
        assertEquals(0, db.countUnreadByGroup(Arrays.asList(2L, 3L)));
        assertEquals(2, feed(1).getUnreadCount());
        assertEquals(1, feed(4).getUnreadCount());

        db.markQueryRead(querySql);
        assertEquals(0, db.countUnreadByQuery(querySql));
        assertEquals(1, feed(4).getUnreadCount());

        db.markAllRead();
        assertEquals(0, feed(4).getUnreadCount());
    }

    @Test
    public void secondSyncOfUnchangedFeedAddsNothingAndDeletedItemsStayDeleted() {
        Feed rss = feed(1);
        List<FeedItem> first = Arrays.asList(item("g1", 1000), item("g2", 2000));
        assertEquals(2, db.insertFeedItems(rss, first));
        assertEquals(FeedItem.FlagEnum.New, first.get(0).getFlag());
        assertEquals(0, db.insertFeedItems(rss, Arrays.asList(item("g1", 1000), item("g2", 2000))));

        // no guid: the link is the key
        FeedItem noGuid = item(null, 3000);
        noGuid.setLink("http://127.0.0.1/x");
        assertEquals(1, db.insertFeedItems(rss, Arrays.asList(noGuid, item("g1", 1000))));
        FeedItem again = item(null, 3000);
        again.setLink("http://127.0.0.1/x");
        assertEquals(0, db.insertFeedItems(rss, Arrays.asList(again)));

        // the same guid in another feed is another item
        assertEquals(1, db.insertFeedItems(feed(2), Arrays.asList(item("g1", 1000))));

        db.setDeleted(db.getModuleItems(2L, 50, 0).get(0), true);
        assertEquals(0, db.insertFeedItems(rss, Arrays.asList(item("g1", 1000), item("g2", 2000))));
        assertEquals(2, db.getModuleItems(2L, 50, 0).size());
    }

    @Test
    public void stickyAndUnsubscribeLastAcrossRestart() {
        fill(1, "r", 2);
        db.setStickyOnTop(4L, true);
        db.setModuleSubscribed(2L, false);
        db.cleanUpFeeds();

        DataManager restarted = new DataManager(context);
        List<Long> ids = new ArrayList<>();
        for (Module module : restarted.getModules()) {
            ids.add(module.getModuleId());
            assertEquals(module.getModuleId() == 4L, module.getIsStickyOnTop());
        }
        assertEquals(Arrays.asList(1L, 3L, 4L, 5L, 6L, 7L, 8L, 9L), ids);
        for (Feed feed : restarted.getFeeds()) {
            assertTrue(feed.getFeedId() != 1L);
        }
        assertEquals(0, restarted.getAllItems(50, 0).size());
        assertEquals(0, restarted.countUnreadByQuery(querySql));
    }

    @Test
    public void sortOrderHideReadAndPaging() {
        fill(2, "a", 5);
        Settings settings = new Settings(context);
        assertEquals(Arrays.asList("a5", "a4", "a3", "a2", "a1"), titles(db.getModuleItems(3L, 50, 0)));
        assertEquals(Arrays.asList("a3", "a2"), titles(db.getModuleItems(3L, 2, 2)));

        settings.setSortOrder(1);
        assertEquals(Arrays.asList("a1", "a2", "a3", "a4", "a5"), titles(db.getModuleItems(3L, 50, 0)));

        List<FeedItem> items = db.getModuleItems(3L, 2, 0);
        db.markItemsRead(Arrays.asList(null, items.get(0), items.get(1)));
        settings.setHideRead(true);
        assertEquals(Arrays.asList("a3", "a4", "a5"), titles(db.getModuleItems(3L, 50, 0)));
        FeedGroupRecord group = new FeedGroupRecord();
        group.feedIds = Arrays.asList(2L, 3L);
        assertEquals(3, db.getGroupItems(group, 50, 0).size());
        assertEquals(Arrays.asList("a3"), titles(db.searchItems("Title a3", 50, 0)));
        settings.setHideRead(false);
        assertEquals(5, db.getGroupItems(group, 50, 0).size());
        assertEquals(0, db.searchItems("100%", 50, 0).size());
    }

    @Test
    public void starDeleteUndoAndDownloads() {
        fill(4, "m", 3);
        List<FeedItem> items = db.getModuleItems(5L, 50, 0);
        FeedItem media = items.get(0);
        assertEquals(1, db.insertFeedItems(feed(4), Arrays.asList(withEnclosure(item("m9", 9000)))));
        Long m9 = db.getModuleItems(5L, 1, 0).get(0).getFeedItemId();

        List<FeedItem> downloads = db.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0",
                Arrays.asList(m9, media.getFeedItemId()), 50, 0);
        assertEquals(Arrays.asList("m9"), titles(downloads));

        db.setStarred(media.getFeedItemId(), true);
        db.setPlayPosition(m9, 1500);
        List<FeedItem> fresh = db.refreshItems(Arrays.asList(null, media, downloads.get(0)));
        assertEquals(2, fresh.size());
        for (FeedItem updated : fresh) {
            FeedItem shown = updated.getFeedItemId().equals(m9) ? downloads.get(0) : media;
            assertFalse(updated.compare(shown, null));
            shown.applyChange(updated);
            assertTrue(updated.compare(shown, null));
        }
        assertTrue(media.getIsStar());
        assertEquals(Integer.valueOf(1500), downloads.get(0).getEnclosureCurrentPosition());

        List<FeedItem> all = db.getModuleItems(5L, 50, 0);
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
