/*
 * Keeps the current feed list with two lookup tables built from it, and answers the item queries
 * of FeedQuery modules from the configured metadata. reload rebuilds all three collections from
 * the database and the metadata, then swaps them in, so code that holds an old reference keeps a
 * complete older set. queryItems passes the matched metadata query, with the limit and offset, to
 * the database.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The feeds as the lists last read them: the feed records, by id, and each feed's metadata entry
 * (by feed id). FeedQuery modules read their items through queryItems.
 */
public class FeedStore {
    /**
     * Has no entry for a feed that no metadata Guid matched, so a lookup for that feed returns
     * null.
     */
    public Hashtable<Long, MetadataModuleFeed> feedMetadata = new Hashtable<Long, MetadataModuleFeed>();
    public List<Feed> feeds = new ArrayList<Feed>();
    public Hashtable<Long, Feed> feedsById = new Hashtable<Long, Feed>();

    private final ApplicationContext app;

    public FeedStore(ApplicationContext app) {
        this.app = app;
    }

    /**
     * The items of a FeedQuery module: the Query of the metadata entry whose module has the
     * module's Guid, used as given. Empty when the module has none.
     */
    public List<FeedItem> queryItems(Module module, long limit, long offset) {
        // A null module, or one that matches no metadata, gets a new empty list rather than null.
        if (module != null) {
            // Walks the queries in metadata order and returns the first whose module both has that
            // Id and carries the module's Guid; later matches are never reached.
            for (MetadataModuleFeedSql sql : app.metadata.MetadataModuleFeedSqls) {
                for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                    if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                        return app.database.getQueryItems(sql.Query, limit, offset);
                    }
                }
            }
        }
        return new ArrayList<FeedItem>();
    }

    // Reads the feed records (titles, unread counts) anew and matches each with its metadata by Guid.
    public void reload() {
        // The tables are filled locally and assigned only at the end, so the public fields are
        // never seen half built.
        List<Feed> list = app.database.getFeeds();
        Hashtable<Long, Feed> byId = new Hashtable<Long, Feed>();
        Hashtable<Long, MetadataModuleFeed> metadata = new Hashtable<Long, MetadataModuleFeed>();
        for (Feed feed : list) {
            byId.put(feed.getFeedId(), feed);
            for (MetadataModuleFeed moduleFeed : app.metadata.MetadataModuleFeeds) {
                // The first metadata entry with an equal Guid wins, and the break stops the search
                // for that feed.
                if (moduleFeed.Guid.equals(feed.getGuid())) {
                    metadata.put(feed.getFeedId(), moduleFeed);
                    break;
                }
            }
        }
        feeds = list;
        feedsById = byId;
        feedMetadata = metadata;
    }
}
