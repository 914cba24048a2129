/*
 * Wraps the SQLite database behind typed methods. The constructor opens the database through
 * DatabaseHelper and seeds it. Every read then runs through query, which binds each argument with
 * its own type, and then through readRows or count, which always close the cursor. All item lists
 * pass through getItems, which adds the deleted and hide-read filters, the sort order and
 * LIMIT/OFFSET paging to a WHERE fragment; moduleFilter and groupFilter build those fragments and
 * append their arguments to a shared list in placeholder order. Writes go through update, and the
 * multi-row writes run inside one transaction on the same writable database.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.manager.Settings;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.feeditem.record.FeedGroupRecord;
import app.json.parser.JsonParser;

/**
 * The app's database: tables Module, Feed and FeedItem. The first start fills Module and Feed from
 * the metadata (ids taken from it); later starts add the modules and feeds whose id is new.
 * Item lists leave out deleted items and follow the settings' sort order and hide-read switch.
 * SQL handed in (a FeedQuery module's Query, the downloads filter) is a WHERE fragment over FeedItem.
 */
public class DataManager {
    private static final String DATABASE_NAME = "appyet.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Takes one argument, the module id, which moduleFilter appends for it.
     */
    private static final String FEEDS_OF_MODULE = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    /**
     * Both subscription filters join Module, so a feed whose module row is absent matches neither
     * of them.
     */
    private static final String FEEDS_SUBSCRIBED = "FeedId IN (SELECT f.FeedId FROM Feed f JOIN Module m ON m.ModuleId = f.ModuleId WHERE m.IsSubscribed = 1)";
    private static final String FEEDS_UNSUBSCRIBED = "FeedId IN (SELECT f.FeedId FROM Feed f JOIN Module m ON m.ModuleId = f.ModuleId WHERE m.IsSubscribed = 0)";
    /**
     * Unread also means not deleted, so the counts agree with the lists, which never show deleted
     * items.
     */
    private static final String UNREAD = "IsRead = 0 AND IsDeleted = 0";
    // By settings.getSortOrder(): newest first, oldest first, title
    private static final String[] SORT_ORDERS = {
            "COALESCE(PubDate, CreateDate) DESC, FeedItemId DESC",
            "COALESCE(PubDate, CreateDate) ASC, FeedItemId ASC",
            "Title COLLATE NOCASE ASC, FeedItemId DESC"};

    private final DatabaseHelper helper;
    /**
     * Read on every getItems call, so a changed sort order or hide-read switch applies to the next
     * page loaded.
     */
    private final Settings settings;

    /**
     * Seeding runs here, on the calling thread, and opens the writable database; context.metadata
     * must already be loaded.
     */
    public DataManager(ApplicationContext context) {
        this.helper = new DatabaseHelper(context);
        this.settings = new Settings(context);
        addMetadataRows(context.metadata);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // SQLiteOpenHelper calls onCreate only when the file appyet.db does not exist yet, on
            // the first open.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ModuleId is an INTEGER PRIMARY KEY, so it is the rowid and takes the metadata's ids
            // as given. IsSubscribed defaults to 1, so seeded modules start out subscribed.
            db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT UNIQUE, Name TEXT, Type TEXT, Icon TEXT,"
                    + " JsonData TEXT, GroupName TEXT, Layout TEXT, SortOrder INTEGER NOT NULL DEFAULT 0,"
                    + " IsSubscribed INTEGER NOT NULL DEFAULT 1, IsStickyOnTop INTEGER NOT NULL DEFAULT 0,"
                    + " IsCreatedByUser INTEGER NOT NULL DEFAULT 0, IsHomeLauncherVisible INTEGER NOT NULL DEFAULT 0)");
            // No foreign key links Feed to Module; only the JOIN in readFeeds ties a feed to its
            // module.
            db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER NOT NULL, Guid TEXT UNIQUE, Title TEXT,"
                    + " Link TEXT, ImageLink TEXT, FavIcon TEXT, FeedType TEXT, IsShowPublisher INTEGER NOT NULL DEFAULT 0,"
                    + " IsShowPubDate INTEGER NOT NULL DEFAULT 0, IsModuleImageDefault INTEGER NOT NULL DEFAULT 0,"
                    + " ETag TEXT, LastModified TEXT, LastUpdate INTEGER)");
            // AUTOINCREMENT keeps the ids of removed rows from being reused. UNIQUE (FeedId, Guid)
            // is the key that insertFeedItems relies on to skip items it already holds.
            db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL,"
                    + " Guid TEXT NOT NULL, Link TEXT, Title TEXT, Description TEXT, Snippet TEXT, Author TEXT, PubDate INTEGER,"
                    + " Thumbnail TEXT, Thumbnail1 TEXT, Thumbnail2 TEXT, ThumbnailMD5 TEXT, EnclosureLink TEXT,"
                    + " EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER,"
                    + " ArticleStatus TEXT, IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0,"
                    + " IsDeleted INTEGER NOT NULL DEFAULT 0, CreateDate INTEGER, UNIQUE (FeedId, Guid))");
            // Covers the FeedId filters together with the deleted and read flags that the unread
            // counts and lists test.
            db.execSQL("CREATE INDEX FeedItem_FeedId ON FeedItem (FeedId, IsDeleted, IsRead)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // Rows already present (by id) are left as they are, so an unsubscribed module stays unsubscribed.
    private void addMetadataRows(Metadata metadata) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction, so all seed rows commit together or not at all.
        db.beginTransaction();
        try {
            // Each module gets its position in the metadata list (0, 1, 2 and so on). This value
            // is written only on insert, so a module added later can share a SortOrder with an
            // older one; getModules then orders the two by ModuleId.
            int sortOrder = 0;
            for (MetadataModule m : metadata.MetadataModules) {
                ContentValues v = new ContentValues();
                v.put("ModuleId", m.Id);
                v.put("Guid", m.Guid);
                v.put("Name", m.Name);
                v.put("Type", m.Type);
                v.put("Icon", m.Icon);
                v.put("JsonData", m.JsonData);
                v.put("GroupName", m.GroupName);
                v.put("Layout", m.Layout);
                v.put("SortOrder", sortOrder++);
                v.put("IsHomeLauncherVisible", m.IsHomeLauncherVisible);
                // CONFLICT_IGNORE also skips a row whose Guid is already held by another row.
                db.insertWithOnConflict("Module", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // A feed whose ModuleId names no stored module is inserted but never listed, because
            // readFeeds joins Module.
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                ContentValues v = new ContentValues();
                v.put("FeedId", f.Id);
                v.put("ModuleId", f.ModuleId);
                v.put("Guid", f.Guid);
                v.put("Title", f.Title);
                v.put("Link", f.Link);
                v.put("ImageLink", f.ImageLink);
                v.put("IsShowPublisher", f.IsShowPublisher);
                v.put("IsShowPubDate", f.IsShowPubDate);
                v.put("IsModuleImageDefault", f.IsModuleImageDefault);
                db.insertWithOnConflict("Feed", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Without this mark, endTransaction rolls every insert back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- SQL helpers: values are bound with their own type (DatabaseUtils.bindObjectToProgram)

    private Cursor query(String sql, final Object... args) {
        // A cursor factory binds each argument with bindObjectToProgram instead of rawQuery's
        // string-only arguments. A Long binds as an integer, a Boolean as 1 or 0 and null as NULL;
        // for example, getModule(7L) binds the integer 7. SQLite parameters count from 1, hence i
        // + 1.
        return helper.getReadableDatabase().rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(query, i + 1, args[i]);
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    private int update(String sql, Object... args) {
        // Compiles the statement afresh on each call and binds arguments the same way query does.
        // It returns executeUpdateDelete's count of changed rows, which DELETE statements use too;
        // for example, setStickyOnTop(7L, true) binds 1, then 7. The statement is closed even when
        // execution throws.
        SQLiteStatement statement = helper.getWritableDatabase().compileStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
            }
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private interface RowReader<T> {
        T read(Cursor c);
    }

    // The rows the query gives, each made by reader.
    private <T> List<T> readRows(RowReader<T> reader, String sql, Object... args) {
        // The cursor is closed in finally even if reader throws part way through.
        List<T> rows = new ArrayList<T>();
        Cursor c = query(sql, args);
        try {
            while (c.moveToNext()) {
                rows.add(reader.read(c));
            }
        } finally {
            c.close();
        }
        return rows;
    }

    private long count(String sql, Object... args) {
        Cursor c = query(sql, args);
        try {
            // A query that returns no row counts as 0.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Makes n comma-joined markers; for example, 3 gives ?,?,? and 0 gives an empty string. The
     * callers that build IN lists handle an empty list before calling this.
     */
    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private static String getString(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the result has no such
        // column. The null check keeps NULL as null instead of a converted value.
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getString(i);
    }

    private static Long getLong(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getLong(i);
    }

    private static Integer getInt(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getInt(i);
    }

    private static boolean getBoolean(Cursor c, String column) {
        // No null check is needed, because the flag columns it reads are all NOT NULL.
        return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
    }

    private static Date getDate(Cursor c, String column) {
        // Dates are stored as epoch milliseconds.
        Long time = getLong(c, column);
        return time == null ? null : new Date(time);
    }

    // ---- modules

    private static Module readModule(Cursor c) {
        // SortOrder and IsSubscribed are not copied onto the Module.
        Module module = new Module();
        module.setModuleId(getLong(c, "ModuleId"));
        module.setGuid(getString(c, "Guid"));
        module.setName(getString(c, "Name"));
        module.setType(getString(c, "Type"));
        module.setIcon(getString(c, "Icon"));
        module.setJsonData(getString(c, "JsonData"));
        module.setGroupName(getString(c, "GroupName"));
        module.setLayout(getString(c, "Layout"));
        module.setIsStickyOnTop(getBoolean(c, "IsStickyOnTop"));
        module.setIsCreatedByUser(getBoolean(c, "IsCreatedByUser"));
        module.setIsHomeLauncherVisible(getBoolean(c, "IsHomeLauncherVisible"));
        return module;
    }

    // The subscribed modules in configuration order.
    public List<Module> getModules() {
        return readRows(DataManager::readModule, "SELECT * FROM Module WHERE IsSubscribed = 1 ORDER BY SortOrder, ModuleId");
    }

    public Module getModule(Long moduleId) {
        // Finds the module whether it is subscribed or not; returns null when no row has that id.
        List<Module> modules = readRows(DataManager::readModule, "SELECT * FROM Module WHERE ModuleId = ?", moduleId);
        return modules.isEmpty() ? null : modules.get(0);
    }

    public void setStickyOnTop(Long moduleId, boolean sticky) {
        update("UPDATE Module SET IsStickyOnTop = ? WHERE ModuleId = ?", sticky, moduleId);
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        // Unsubscribing hides the module's feeds and items from the subscribed lists. Its items
        // stay stored until cleanUpFeeds removes them.
        update("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?", subscribed, moduleId);
    }

    public void setModuleLayout(Long moduleId, String layout) {
        update("UPDATE Module SET Layout = ? WHERE ModuleId = ?", layout, moduleId);
    }

    // ---- feeds

    private static Feed readFeed(Cursor c) {
        Feed feed = new Feed();
        feed.setFeedId(getLong(c, "FeedId"));
        feed.setModuleId(getLong(c, "ModuleId"));
        feed.setGuid(getString(c, "Guid"));
        feed.setTitle(getString(c, "Title"));
        feed.setLink(getString(c, "Link"));
        feed.setImageLink(getString(c, "ImageLink"));
        feed.setFavIcon(getString(c, "FavIcon"));
        String type = getString(c, "FeedType");
        // FeedType holds the enum name that updateFeed stores; NULL stays null.
        feed.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
        feed.setIsShowPublisher(getBoolean(c, "IsShowPublisher"));
        feed.setIsShowPubDate(getBoolean(c, "IsShowPubDate"));
        feed.setIsModuleImageDefault(getBoolean(c, "IsModuleImageDefault"));
        feed.setETag(getString(c, "ETag"));
        feed.setLastModified(getString(c, "LastModified"));
        feed.setLastUpdate(getDate(c, "LastUpdate"));
        // UnreadCount exists only in the SELECT of readFeeds, so readFeed fits no other query.
        feed.setUnreadCount(c.getInt(c.getColumnIndexOrThrow("UnreadCount")));
        return feed;
    }

    private List<Feed> readFeeds(String where, Object... args) {
        // The correlated subquery counts each feed's unread, undeleted items. where is pasted in
        // as SQL, and args fill its placeholders. Rows follow the module's SortOrder, then FeedId.
        return readRows(DataManager::readFeed, "SELECT f.*, (SELECT COUNT(*) FROM FeedItem i WHERE i.FeedId = f.FeedId AND i.IsRead = 0 AND i.IsDeleted = 0) AS UnreadCount"
                + " FROM Feed f JOIN Module m ON m.ModuleId = f.ModuleId WHERE " + where + " ORDER BY m.SortOrder, f.FeedId", args);
    }

    // The feeds of the subscribed modules, each with its unread count.
    public List<Feed> getFeeds() {
        return readFeeds("m.IsSubscribed = 1");
    }

    public List<Feed> getFeedsByModule(Long moduleId) {
        return readFeeds("m.IsSubscribed = 1 AND f.ModuleId = ?", moduleId);
    }

    public Feed getFeed(Long feedId) {
        // There is no subscription test, so a feed of an unsubscribed module is still found.
        List<Feed> feeds = readFeeds("f.FeedId = ?", feedId);
        return feeds.isEmpty() ? null : feeds.get(0);
    }

    private Hashtable<Long, Feed> getFeedMap() {
        Hashtable<Long, Feed> map = new Hashtable<Long, Feed>();
        // 1 = 1 matches every feed, so items of unsubscribed modules still find their Feed.
        for (Feed feed : readFeeds("1 = 1")) {
            map.put(feed.getFeedId(), feed);
        }
        return map;
    }

    // Stores what a sync learnt about the feed; null texts keep the stored value.
    public void updateFeed(Feed feed) {
        ContentValues v = new ContentValues();
        if (feed.getTitle() != null) v.put("Title", feed.getTitle());
        if (feed.getImageLink() != null) v.put("ImageLink", feed.getImageLink());
        if (feed.getFavIcon() != null) v.put("FavIcon", feed.getFavIcon());
        if (feed.getLink() != null) v.put("Link", feed.getLink());
        if (feed.getFeedType() != null) v.put("FeedType", feed.getFeedType().name());
        // Unlike the texts, ETag, LastModified and LastUpdate are always written, so a null clears
        // the stored value.
        v.put("ETag", feed.getETag());
        v.put("LastModified", feed.getLastModified());
        v.put("LastUpdate", feed.getLastUpdate() == null ? null : feed.getLastUpdate().getTime());
        helper.getWritableDatabase().update("Feed", v, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    // Deletes the items of the feeds whose module is unsubscribed.
    public void cleanUpFeeds() {
        // Rows are removed outright rather than flagged. Their deleted and read state is lost, so
        // a later sync of a resubscribed module stores them as new.
        update("DELETE FROM FeedItem WHERE " + FEEDS_UNSUBSCRIBED);
    }

    // ---- items

    private static FeedItem readItem(Cursor c, Hashtable<Long, Feed> feeds) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(getLong(c, "FeedItemId"));
        Long feedId = getLong(c, "FeedId");
        Feed feed = feeds.get(feedId);
        // A feed id that is missing from the map still gets a bare Feed carrying only that id, so
        // every item read here has a Feed.
        if (feed == null) {
            feed = new Feed();
            feed.setFeedId(feedId);
        }
        item.setFeed(feed);
        item.setGuid(getString(c, "Guid"));
        item.setLink(getString(c, "Link"));
        item.setTitle(getString(c, "Title"));
        item.setDescription(getString(c, "Description"));
        item.setSnippet(getString(c, "Snippet"));
        item.setAuthor(getString(c, "Author"));
        item.setPubDate(getDate(c, "PubDate"));
        item.setThumbnail(getString(c, "Thumbnail"));
        item.setThumbnail1(getString(c, "Thumbnail1"));
        item.setThumbnail2(getString(c, "Thumbnail2"));
        item.setThumbnailMD5(getString(c, "ThumbnailMD5"));
        item.setEnclosureLink(getString(c, "EnclosureLink"));
        item.setEnclosureType(getString(c, "EnclosureType"));
        item.setEnclosureLength(getLong(c, "EnclosureLength"));
        item.setEnclosureDuration(getInt(c, "EnclosureDuration"));
        item.setEnclosureCurrentPosition(getInt(c, "EnclosureCurrentPosition"));
        String status = getString(c, "ArticleStatus");
        // A NULL status reads as None.
        item.setArticleStatus(status == null ? FeedItem.ArticleStatusEnum.None : FeedItem.ArticleStatusEnum.valueOf(status));
        item.setIsRead(getBoolean(c, "IsRead"));
        item.setIsStar(getBoolean(c, "IsStar"));
        item.setIsDeleted(getBoolean(c, "IsDeleted"));
        return item;
    }

    private List<FeedItem> readItems(String sql, Object... args) {
        // Builds the feed map, one extra query with unread counts, for every item list read.
        Hashtable<Long, Feed> feeds = getFeedMap();
        return readRows(c -> readItem(c, feeds), sql, args);
    }

    // A page of the items matching where: deleted ones left out, read ones too when hidden, in the chosen order.
    private List<FeedItem> getItems(String where, List<Object> args, long limit, long offset) {
        // where is wrapped in parentheses so that an OR inside it stays under the AND; for
        // example, A OR B becomes (A OR B) AND IsDeleted = 0. getSortOrder picks an entry of
        // SORT_ORDERS; for example, 1 gives oldest first. COALESCE uses CreateDate when PubDate is
        // NULL, and the FeedItemId tie-break keeps the order fixed, so pages do not overlap while
        // the data stays unchanged.
        String sql = "SELECT * FROM FeedItem WHERE (" + where + ") AND IsDeleted = 0"
                + (settings.isHideRead() ? " AND IsRead = 0" : "")
                + " ORDER BY " + SORT_ORDERS[settings.getSortOrder()] + " LIMIT ? OFFSET ?";
        // Copies the caller's list, then adds limit and offset last to match the order of the ?
        // markers.
        List<Object> all = new ArrayList<Object>(args);
        all.add(limit);
        all.add(offset);
        return readItems(sql, all.toArray());
    }

    private static List<Object> args(Object... values) {
        List<Object> list = new ArrayList<Object>();
        for (Object value : values) {
            list.add(value);
        }
        return list;
    }

    // The feeds a module shows: its own, or for a FeedGroup the feeds named in its JsonData.
    private String moduleFilter(Long moduleId, List<Object> args) {
        // Appends the fragment's arguments to args after any already there, so callers must add
        // the arguments for earlier placeholders first.
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            // A FeedGroup's JsonData is parsed into a FeedGroupRecord for its feedIds; a null
            // parse result counts as an empty group.
            FeedGroupRecord group = new JsonParser().fromJson(module.getJsonData(), FeedGroupRecord.class);
            return groupFilter(group == null ? null : group.feedIds, args);
        }
        args.add(moduleId);
        return FEEDS_OF_MODULE;
    }

    private static String groupFilter(List<Long> feedIds, List<Object> args) {
        if (feedIds == null || feedIds.isEmpty()) {
            // 0 = 1 matches nothing, so an empty group gives no items and an unread count of 0.
            return "0 = 1";
        }
        args.addAll(feedIds);
        // For example, feedIds 4 and 9 give FeedId IN (?,?) and append 4 and 9 to args.
        return "FeedId IN (" + placeholders(feedIds.size()) + ")";
    }

    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) {
        List<Object> args = new ArrayList<Object>();
        String where = moduleFilter(moduleId, args);
        return getItems(where, args, limit, offset);
    }

    public List<FeedItem> getGroupItems(FeedGroupRecord group, long limit, long offset) {
        List<Object> args = new ArrayList<Object>();
        String where = groupFilter(group == null ? null : group.feedIds, args);
        return getItems(where, args, limit, offset);
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        // Only items from the feeds of subscribed modules.
        return getItems(FEEDS_SUBSCRIBED, args(), limit, offset);
    }

    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // Backslashes are escaped first, so the backslashes added for % and _ are not doubled; for
        // example, 50%_off becomes %50\%\_off% and is matched literally through ESCAPE. A null or
        // blank term gives %%, which matches every non-null Title or Description. SQLite's LIKE
        // ignores ASCII case.
        String pattern = "%" + (term == null ? "" : term.trim()).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        return getItems(FEEDS_SUBSCRIBED + " AND (Title LIKE ? ESCAPE '\\' OR Description LIKE ? ESCAPE '\\')",
                args(pattern, pattern), limit, offset);
    }

    // where: a FeedQuery module's Query, used as given.
    public List<FeedItem> getQueryItems(String where, long limit, long offset) {
        // No arguments are bound, so the fragment must hold no ? markers.
        return getItems(where, args(), limit, offset);
    }

    // The items matching where among itemIds (the items with a download).
    public List<FeedItem> getDownloadItems(String where, List<Long> itemIds, long limit, long offset) {
        if (itemIds == null || itemIds.isEmpty()) {
            return new ArrayList<FeedItem>();
        }
        List<Object> args = new ArrayList<Object>(itemIds);
        // The ids are the only bound arguments, so where must hold no ? markers.
        return getItems(where + " AND FeedItemId IN (" + placeholders(itemIds.size()) + ")", args, limit, offset);
    }

    // The stored state of the given items; null rows and ids below 0 (preview items) are skipped.
    public List<FeedItem> refreshItems(List<FeedItem> items) {
        List<FeedItem> result = new ArrayList<FeedItem>();
        List<Object> ids = new ArrayList<Object>();
        if (items != null) {
            for (FeedItem item : items) {
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                    ids.add(item.getFeedItemId());
                }
            }
        }
        // Looks ids up in chunks of 500 to keep each IN list within SQLite's limit on bound
        // parameters; for example, 1200 ids run as 500, 500 and 200. The result has no set order,
        // leaves out ids no longer stored and includes deleted rows.
        for (int start = 0; start < ids.size(); start += 500) {
            List<Object> chunk = ids.subList(start, Math.min(ids.size(), start + 500));
            result.addAll(readItems("SELECT * FROM FeedItem WHERE FeedItemId IN (" + placeholders(chunk.size()) + ")", chunk.toArray()));
        }
        return result;
    }

    // ---- unread counts and read state

    public long countUnreadByQuery(String where) {
        // where is pasted in as SQL with no arguments.
        return count("SELECT COUNT(*) FROM FeedItem WHERE (" + where + ") AND " + UNREAD);
    }

    public long countUnreadByGroup(List<Long> feedIds) {
        List<Object> args = new ArrayList<Object>();
        String where = groupFilter(feedIds, args);
        return count("SELECT COUNT(*) FROM FeedItem WHERE " + where + " AND " + UNREAD, args.toArray());
    }

    public void markAllRead() {
        // Covers every item, including those of unsubscribed modules and deleted ones.
        update("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0");
    }

    public void markModuleRead(Long moduleId) {
        setModuleRead(moduleId, true);
    }

    public void setModuleRead(Long moduleId, boolean read) {
        // The read value goes in first because its ? comes before the filter's in the SQL;
        // moduleFilter then appends the filter's arguments after it.
        List<Object> args = args(read);
        String where = moduleFilter(moduleId, args);
        update("UPDATE FeedItem SET IsRead = ? WHERE " + where, args.toArray());
    }

    public void markQueryRead(String where) {
        update("UPDATE FeedItem SET IsRead = 1 WHERE (" + where + ") AND IsRead = 0");
    }

    // Null rows (placeholders) are skipped.
    public void markItemsRead(List<FeedItem> items) {
        markItems(items, "IsRead", true);
    }

    public void setRead(FeedItem item, boolean read) {
        // Writes the row, then sets the same flag on the item object.
        update("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?", read, item.getFeedItemId());
        item.setIsRead(read);
    }

    public void setStarred(Long feedItemId, boolean star) {
        update("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?", star, feedItemId);
    }

    public void setPlayPosition(Long feedItemId, Integer position) {
        // A null position binds as NULL.
        update("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", position, feedItemId);
    }

    public void setDeleted(FeedItem item, boolean deleted) {
        update("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", deleted, item.getFeedItemId());
        item.setIsDeleted(deleted);
    }

    // Sets the deleted flag of the items (false brings them back) and returns how many changed.
    public int markDeleted(List<FeedItem> items, boolean deleted) {
        return markItems(items, "IsDeleted", deleted);
    }

    // Sets the flag column (IsRead or IsDeleted) of the items, stored and on the items; null rows are skipped.
    // Returns how many rows changed.
    private int markItems(List<FeedItem> items, String column, boolean value) {
        // The column name is concatenated into the SQL, so only the literal names passed by its
        // two callers may go there.
        int count = 0;
        if (items == null) {
            return 0;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // update runs on the same writable database, so each statement joins this transaction and
        // all of them commit together.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null && item.getFeedItemId() != null) {
                    // The column <> ? test skips rows that already hold the value, so count holds
                    // only real changes; for example, deleting three items, one already deleted,
                    // returns 2.
                    count += update("UPDATE FeedItem SET " + column + " = ? WHERE FeedItemId = ? AND " + column + " <> ?",
                            value, item.getFeedItemId(), value);
                    // The object's flag is set even when its row was unchanged or is gone.
                    if (column.equals("IsRead")) {
                        item.setIsRead(value);
                    } else {
                        item.setIsDeleted(value);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    // ---- sync

    /**
     * Stores the items new to the feed, known by (FeedId, Guid); an item without a Guid is known by
     * its Link, then its Title. Deleted items keep their row, so a later sync does not bring them
     * back. New items get their id, the feed and Flag New. Returns how many were new.
     */
    public int insertFeedItems(Feed feed, List<FeedItem> items) {
        if (feed == null || feed.getFeedId() == null || items == null) {
            return 0;
        }
        int added = 0;
        // One timestamp for the whole batch, so items without a PubDate sort among themselves by
        // FeedItemId.
        long now = System.currentTimeMillis();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item == null) {
                    continue;
                }
                // For example, an item with no Guid but a Link is stored with the Link in the Guid
                // column and gets that key as its Guid afterwards. An item with none of the three
                // is skipped.
                String key = !TextUtils.isEmpty(item.getGuid()) ? item.getGuid()
                        : !TextUtils.isEmpty(item.getLink()) ? item.getLink() : item.getTitle();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                ContentValues v = new ContentValues();
                v.put("FeedId", feed.getFeedId());
                v.put("Guid", key);
                v.put("Link", item.getLink());
                v.put("Title", item.getTitle());
                v.put("Description", item.getDescription());
                v.put("Snippet", item.getSnippet());
                v.put("Author", item.getAuthor());
                v.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                v.put("Thumbnail", item.getThumbnail());
                v.put("Thumbnail1", item.getThumbnail1());
                v.put("Thumbnail2", item.getThumbnail2());
                v.put("ThumbnailMD5", item.getThumbnailMD5());
                v.put("EnclosureLink", item.getEnclosureLink());
                v.put("EnclosureType", item.getEnclosureType());
                v.put("EnclosureLength", item.getEnclosureLength());
                v.put("EnclosureDuration", item.getEnclosureDuration());
                v.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
                v.put("ArticleStatus", item.getArticleStatus() == null ? null : item.getArticleStatus().name());
                // Read and star come from the item; IsDeleted is left at its default of 0.
                v.put("IsRead", item.getIsRead());
                v.put("IsStar", item.getIsStar());
                v.put("CreateDate", now);
                // CONFLICT_IGNORE returns -1 when UNIQUE (FeedId, Guid) already holds the key. The
                // stored row, with its read, star and deleted flags, stays untouched.
                long id = db.insertWithOnConflict("FeedItem", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                // Only newly stored items are changed here; skipped items keep their fields.
                if (id != -1) {
                    item.setFeedItemId(id);
                    item.setGuid(key);
                    item.setFeed(feed);
                    item.setFlag(FeedItem.FlagEnum.New);
                    added++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }
}
