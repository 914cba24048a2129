/*
 * Holds one feed's stored values as a plain bean: every getter and setter reads or writes its
 * field directly, with no checks, copies or defaults, so nulls pass straight through. The boxed
 * ids are null until set, while the three flags start false and UnreadCount starts at 0.
 * FeedStore.reload keys its tables by FeedId and pairs each feed with its metadata by Guid.
 */
package com.appyet.data;

import java.util.Date;
import java.util.List;

/**
 * A row of the Feed table. feedItems holds a parser's output and is not stored.
 */
public class Feed {

    /**
     * The three formats a feed can be typed as; getFeedType returns null until one is set.
     */
    public enum FeedTypeEnum {
        RSS, ATOM, RDF
    }

    /**
     * Must be set before FeedStore.reload sees the feed, because it becomes the key of feedsById
     * and feedMetadata, and a Hashtable rejects a null key.
     */
    private Long FeedId;
    private Long ModuleId;
    /**
     * FeedStore.reload compares each metadata entry's Guid with this value, and the first entry
     * that matches becomes the feed's metadata.
     */
    private String Guid;
    private String Title;
    private String Link;
    private String ImageLink;
    private String FavIcon;
    private FeedTypeEnum FeedType;
    private boolean IsShowPublisher;
    private boolean IsShowPubDate;
    private boolean IsModuleImageDefault;
    private String ETag;
    private String LastModified;
    private Date LastUpdate;
    /**
     * A primitive, so a feed whose count was never set reads 0, not null.
     */
    private int UnreadCount;
    /**
     * Null until set; the setter keeps the caller's own list, so later changes to that list show
     * up here.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() {
        return FeedId;
    }

    public void setFeedId(Long feedId) {
        FeedId = feedId;
    }

    public Long getModuleId() {
        return ModuleId;
    }

    public void setModuleId(Long moduleId) {
        ModuleId = moduleId;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getLink() {
        return Link;
    }

    public void setLink(String link) {
        Link = link;
    }

    public String getImageLink() {
        return ImageLink;
    }

    public void setImageLink(String imageLink) {
        ImageLink = imageLink;
    }

    public String getFavIcon() {
        return FavIcon;
    }

    public void setFavIcon(String favIcon) {
        FavIcon = favIcon;
    }

    public FeedTypeEnum getFeedType() {
        return FeedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        FeedType = feedType;
    }

    public boolean getIsShowPublisher() {
        return IsShowPublisher;
    }

    public void setIsShowPublisher(boolean isShowPublisher) {
        IsShowPublisher = isShowPublisher;
    }

    public boolean getIsShowPubDate() {
        return IsShowPubDate;
    }

    public void setIsShowPubDate(boolean isShowPubDate) {
        IsShowPubDate = isShowPubDate;
    }

    public boolean getIsModuleImageDefault() {
        return IsModuleImageDefault;
    }

    public void setIsModuleImageDefault(boolean isModuleImageDefault) {
        IsModuleImageDefault = isModuleImageDefault;
    }

    public String getETag() {
        return ETag;
    }

    public void setETag(String eTag) {
        ETag = eTag;
    }

    public String getLastModified() {
        return LastModified;
    }

    public void setLastModified(String lastModified) {
        LastModified = lastModified;
    }

    public Date getLastUpdate() {
        return LastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        LastUpdate = lastUpdate;
    }

    public int getUnreadCount() {
        return UnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        UnreadCount = unreadCount;
    }

    /**
     * Returns the held list itself, so changes a caller makes reach this feed.
     */
    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
