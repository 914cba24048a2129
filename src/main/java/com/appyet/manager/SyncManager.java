/*
 * Runs feed syncs on a BackgroundTask and turns parsed feed items into stored rows. startSync
 * counts the request in pendingSyncs and launches a SyncTask. Its background step holds syncLock
 * while syncFeeds walks the feeds. Each feed goes through parse (RSS, Atom, then RDF),
 * prepareFeedItem and processFeedItems, which inserts the new items feed by feed. Back on the main
 * thread, onPostExecute records the added count, lowers the pending count and sends the status
 * broadcast. prepareFeedItem and processFeedItems are public, so other lists can fill in and
 * snippet items without storing them.
 */
package com.appyet.manager;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.feeditem.parser.feed.AtomParser;
import app.feeditem.parser.feed.ParseResult;
import app.feeditem.parser.feed.RdfParser;
import app.feeditem.parser.feed.RssParser;
import app.task.BackgroundTask;
import app.util.ErrorLogger;

/**
 * Fetches the subscribed feeds (or one module's) off the main thread, stores their new items and, when a sync ends,
 * sends the status broadcast (action appContext.syncStatusAction) so the open lists reload. A feed that fails (an
 * error status, not a feed) is skipped and the others go on. Syncs run one at a time, in the order asked.
 */
public class SyncManager {

    /**
     * Snippets keep at most this many characters before shorten appends its ellipsis.
     */
    private static final int SNIPPET_LENGTH = 200;
    /**
     * Group 1 is the src value between quotes, so <IMG alt="x" src='a.jpg'> yields a.jpg; only the
     * first match in a description is used.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext appContext;
    /**
     * Held for a whole syncFeeds run, so two tasks that run on separate threads never sync at the
     * same time.
     */
    private final Object syncLock = new Object();
    /**
     * Counts syncs that have started but not yet posted back; it is raised before execute and
     * lowered in onPostExecute.
     */
    private final AtomicInteger pendingSyncs = new AtomicInteger();
    /**
     * Written on the main thread in onPostExecute and readable from any thread, hence volatile.
     */
    private volatile int updatedCount;

    public SyncManager(ApplicationContext context) {
        this.appContext = context;
    }

    /** 0 when no sync runs or waits, 1 otherwise. */
    public int getSyncStatus() {
        return pendingSyncs.get() > 0 ? 1 : 0;
    }

    /** How many items the last finished sync added. */
    public int getUpdatedCount() {
        return updatedCount;
    }

    public void syncAll(boolean forced) {
        startSync(null, forced);
    }

    public void syncFeed(Long moduleId, boolean forced) {
        startSync(moduleId, forced);
    }

    /**
     * Syncs the feeds of moduleId, or every subscribed feed when it is null. forced marks a sync the user asked
     * for: the broadcast carries it, and the Home list then reloads even when nothing new came.
     */
    public void startSync(Long moduleId, boolean forced) {
        // Counting before execute leaves no gap in which a sync that was just asked for reports 0;
        // if execute throws, the count is undone so the status does not stay at 1.
        pendingSyncs.incrementAndGet();
        try {
            new SyncTask(moduleId, forced).execute();
        } catch (RuntimeException ex) {
            pendingSyncs.decrementAndGet();
            throw ex;
        }
    }

    /**
     * Fills what a parsed item lacks before it is listed or stored: absolute links, a plain-text title, a Guid (Link,
     * then EnclosureLink, then Title with PubDate), a PubDate (now), and the feed's link as base.
     */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        String base = feed.getLink();
        // Links are made absolute against the feed's link first, so the title and Guid fallbacks
        // below see the resolved Link.
        item.setLink(resolve(base, item.getLink()));
        item.setEnclosureLink(resolve(base, item.getEnclosureLink()));
        item.setThumbnail(resolve(base, item.getThumbnail()));
        if (item.getTitle() != null) {
            item.setTitle(toPlainText(item.getTitle()));
        }
        // With no usable title, the plain description cut to 80 characters stands in, or the Link
        // when the description is empty too; "<p>Full moon tonight</p>" gives "Full moon tonight".
        if (TextUtils.isEmpty(item.getTitle())) {
            String text = item.getDescription() == null ? null : toPlainText(item.getDescription());
            item.setTitle(TextUtils.isEmpty(text) ? item.getLink() : shorten(text, 80));
        }
        // Set before the Guid, so the last Guid fallback always has a time to append.
        if (item.getPubDate() == null) {
            item.setPubDate(new Date());
        }
        if (TextUtils.isEmpty(item.getGuid())) {
            if (!TextUtils.isEmpty(item.getLink())) {
                item.setGuid(item.getLink());
            } else if (!TextUtils.isEmpty(item.getEnclosureLink())) {
                item.setGuid(item.getEnclosureLink());
            } else {
                // The last fallback joins the title and the epoch milliseconds, e.g. "Owl
                // feather|123"; two items with the same title and date get the same Guid.
                item.setGuid(item.getTitle() + "|" + item.getPubDate().getTime());
            }
        }
    }

    /**
     * Makes each item's Snippet (plain text of the description) and, when the feed named no thumbnail, takes the
     * first image of the description. With store set, the items are stored per feed (only those new to it) and
     * the count of new ones is returned; otherwise nothing is stored and 0 is returned.
     */
    public int processFeedItems(List<FeedItem> items, boolean store) {
        if (items == null) {
            return 0;
        }
        // LinkedHashMap keeps feeds in the order of their first item, so inserts run feed by feed
        // in list order.
        Map<Feed, List<FeedItem>> byFeed = new LinkedHashMap<Feed, List<FeedItem>>();
        for (FeedItem item : items) {
            if (item == null) {
                continue;
            }
            String description = item.getDescription();
            if (description != null) {
                // The snippet is plain text, so markup and images do not count toward
                // SNIPPET_LENGTH.
                item.setSnippet(shorten(toPlainText(description), SNIPPET_LENGTH));
                // An empty thumbnail counts as missing here only after prepareFeedItem, which
                // turns it into null.
                if (item.getThumbnail() == null) {
                    Matcher m = IMG_SRC.matcher(description);
                    if (m.find()) {
                        // The src is unescaped with Html.fromHtml (so &amp; becomes &) and
                        // resolved against the item's own link, not the feed's.
                        item.setThumbnail(resolve(item.getLink(), Html.fromHtml(m.group(1)).toString()));
                    }
                }
            }
            // Items without a Feed still get their snippet and thumbnail but are never stored.
            if (store && item.getFeed() != null) {
                List<FeedItem> list = byFeed.get(item.getFeed());
                if (list == null) {
                    list = new ArrayList<FeedItem>();
                    byFeed.put(item.getFeed(), list);
                }
                list.add(item);
            }
        }
        int added = 0;
        for (Map.Entry<Feed, List<FeedItem>> entry : byFeed.entrySet()) {
            // Sums what insertFeedItems reports for each feed; with store false the map stays
            // empty and the result is 0.
            added += appContext.database.insertFeedItems(entry.getKey(), entry.getValue());
        }
        return added;
    }

    /** RSS, then Atom, then RDF, as the Preview list does; the first success sets the feed type. */
    private ParseResult parse(Feed feed) {
        ParseResult result = new RssParser(appContext).parse(feed);
        // Only a Success result has its type set; any status other than Failed ends the chain, so
        // only Failed makes the next parser try.
        if (result.getStatus() == ParseResult.Status.Success) {
            result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
        }
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new AtomParser(appContext).parse(feed);
            if (result.getStatus() == ParseResult.Status.Success) {
                result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
            }
        }
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new RdfParser(appContext).parse(feed);
            if (result.getStatus() == ParseResult.Status.Success) {
                result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
            }
        }
        return result;
    }

    /** Syncs one feed and returns how many items it added (0 when it failed or had not changed). */
    private int syncFeed(Feed feed) {
        ParseResult result = parse(feed);
        // Only Failed is logged; other non-success statuses return 0 silently and leave LastUpdate
        // unchanged.
        if (result.getStatus() != ParseResult.Status.Success) {
            if (result.getStatus() == ParseResult.Status.Failed) {
                ErrorLogger.logDebug("Sync failed for feed " + feed.getFeedId() + " " + feed.getLink());
            }
            return 0;
        }
        List<FeedItem> items = result.getFeed().getFeedItems();
        // Each item is tied to the feed being synced before it is prepared; processFeedItems
        // groups and stores the items by that feed.
        for (FeedItem item : items) {
            item.setFeed(feed);
            prepareFeedItem(feed, item);
        }
        int added = processFeedItems(items, true);
        // LastUpdate moves only after the items were processed, and the item list is cleared off
        // the feed before updateFeed writes it back.
        feed.setLastUpdate(new Date());
        feed.setFeedItems(null);
        appContext.database.updateFeed(feed);
        return added;
    }

    private int syncFeeds(Long moduleId) {
        // A null moduleId means every feed in the database.
        List<Feed> feeds = moduleId == null ? appContext.database.getFeeds() : appContext.database.getFeedsByModule(moduleId);
        int added = 0;
        for (Feed feed : feeds) {
            try {
                added += syncFeed(feed);
            } catch (Exception ex) {
                // One feed's fault does not stop the others.
                ErrorLogger.logError(ex);
            }
        }
        return added;
    }

    private static String resolve(String base, String link) {
        // Empty or null links become null; a link with a scheme, or any link when base is null, is
        // returned trimmed and otherwise unchanged.
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        link = link.trim();
        if (base == null || Uri.parse(link).getScheme() != null) {
            return link;
        }
        try {
            return new java.net.URL(new java.net.URL(base), link).toString();
        } catch (Exception ex) {
            return link;
        }
    }

    private static String toPlainText(String html) {
        // Drop images before Html.fromHtml, which would leave an object character for each.
        String text = Html.fromHtml(html.replaceAll("(?i)<img[^>]*>", " ")).toString();
        // Non-breaking spaces turn into spaces and runs of whitespace collapse to one, so
        // "Moon&nbsp;\n rise" ends as "Moon rise".
        return text.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String shorten(String text, int length) {
        // The cut text is trimmed before the ellipsis, so shorten("Full moon", 5) gives "Full…"; a
        // result is at most length + 1 characters.
        return text.length() <= length ? text : text.substring(0, length).trim() + "\u2026";
    }

    /**
     * Carries the request's moduleId and forced flag from startSync to the broadcast.
     */
    private class SyncTask extends BackgroundTask<Void, Void, Integer> {

        private final Long moduleId;
        private final boolean forced;

        SyncTask(Long moduleId, boolean forced) {
            this.moduleId = moduleId;
            this.forced = forced;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Exceptions are caught inside the lock, so onPostExecute always gets a count and
            // always lowers pendingSyncs.
            synchronized (syncLock) {
                try {
                    return syncFeeds(moduleId);
                } catch (Exception ex) {
                    ErrorLogger.logError(ex);
                    return 0;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer added) {
            // The count is stored and pendingSyncs lowered before the broadcast, so receivers that
            // read getUpdatedCount and getSyncStatus see this sync's values.
            updatedCount = added == null ? 0 : added;
            pendingSyncs.decrementAndGet();
            Intent intent = new Intent(appContext.syncStatusAction);
            // setPackage keeps the broadcast within this app's own receivers.
            intent.setPackage(appContext.getPackageName());
            // A sync of every feed sends no moduleid extra.
            if (moduleId != null) {
                intent.putExtra("moduleid", moduleId.longValue());
            }
            intent.putExtra("forced", forced);
            // SHOW_MESSAGE always equals forced.
            intent.putExtra("SHOW_MESSAGE", forced);
            appContext.sendBroadcast(intent);
        }
    }
}
