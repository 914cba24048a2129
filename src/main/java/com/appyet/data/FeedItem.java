/*
 * Holds one article: its stored values sit in private fields with plain accessors, and public
 * view-state fields are set by the lists directly. compare and applyChange work as a pair over the
 * same six fields: compare tells whether a freshly read copy differs in what a row shows, and
 * applyChange copies those fields into the shown item, leaving its other fields and view state as
 * they were. getMediaUrl gives the enclosure address that DownloadTracker and DownloadController
 * use to find the item's download.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;

/**
 * A row of the FeedItem table. EnclosureDuration and EnclosureCurrentPosition are in milliseconds.
 * DownloadState, PercentDownloaded, isPlaying and playState are view state, not stored.
 */
public class FeedItem {

    /**
     * Only a setter exists for Flag, so outside code can write it but not read it.
     */
    public enum FlagEnum {
        None, New, Updated
    }

    /**
     * DownloadPending and DownloadCompleted follow None; an item starts at None, the field
     * initializer below.
     */
    public enum ArticleStatusEnum {
        None, DownloadPending, DownloadCompleted
    }

    // -2: the download tracker not asked yet, -1: no download, otherwise an ExoPlayer Download state
    public int DownloadState = -2;
    /**
     * Set directly by callers and never read by this class; it starts at 0.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    /**
     * A raw int set by callers; this class gives it no meaning and leaves it at 0.
     */
    public int playState;

    private Long FeedItemId;
    /**
     * The item's parent feed; a Feed can also list its items, so the two may point at each other.
     */
    private Feed Feed;
    private String Guid;
    private String Link;
    private String Title;
    private String Description;
    private String Snippet;
    private String Author;
    private Date PubDate;
    private String Thumbnail;
    private String Thumbnail1;
    private String Thumbnail2;
    private String ThumbnailMD5;
    private String EnclosureLink;
    private String EnclosureType;
    private Long EnclosureLength;
    /**
     * Boxed, so null means no duration is known, which differs from a duration of 0.
     */
    private Integer EnclosureDuration;
    private Integer EnclosureCurrentPosition;
    /**
     * Starts at None rather than null, so a comparison in compare between two fresh items holds.
     */
    private ArticleStatusEnum ArticleStatus = ArticleStatusEnum.None;
    private FlagEnum Flag = FlagEnum.None;
    private boolean IsRead;
    private boolean IsStar;
    private boolean IsDeleted;

    /**
     * True when the stored state shown in a row (read, star, deleted, play position, duration,
     * article status) is the same in both items.
     */
    public boolean compare(FeedItem other, ApplicationContext app) {
        // A missing item counts as changed, so a caller refreshes rather than keeping stale state.
        if (other == null) {
            return false;
        }
        // The boxed fields go through same(), which uses equals, because two separately read
        // Integer objects of 30000 are different objects; with == they could count as changed.
        // Positions 30000 and 45000 give false.
        return IsRead == other.IsRead
                && IsStar == other.IsStar
                && IsDeleted == other.IsDeleted
                && same(EnclosureCurrentPosition, other.EnclosureCurrentPosition)
                && same(EnclosureDuration, other.EnclosureDuration)
                && ArticleStatus == other.ArticleStatus;
    }

    // Copies the fields compare() looks at from the freshly read item.
    public void applyChange(FeedItem updated) {
        // updated must not be null, because its fields are read with no check; all six fields
        // copied here are the ones compare checks, so after this call compare(updated, app)
        // returns true.
        IsRead = updated.IsRead;
        IsStar = updated.IsStar;
        IsDeleted = updated.IsDeleted;
        EnclosureCurrentPosition = updated.EnclosureCurrentPosition;
        EnclosureDuration = updated.EnclosureDuration;
        ArticleStatus = updated.ArticleStatus;
    }

    /**
     * Null-aware equality: same(null, null) is true, same(5000, null) is false, and same(5000,
     * 5000) compares values through equals.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // The address the media player and the download tracker use: the enclosure.
    public String getMediaUrl() {
        // DownloadTracker parses this string into a Uri key, so a null enclosure finds no download
        // and DownloadController then does nothing for the item.
        return EnclosureLink;
    }

    public Long getFeedItemId() {
        return FeedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        FeedItemId = feedItemId;
    }

    public Feed getFeed() {
        return Feed;
    }

    public void setFeed(Feed feed) {
        Feed = feed;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public String getLink() {
        return Link;
    }

    public void setLink(String link) {
        Link = link;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getSnippet() {
        return Snippet;
    }

    public void setSnippet(String snippet) {
        Snippet = snippet;
    }

    public String getAuthor() {
        return Author;
    }

    public void setAuthor(String author) {
        Author = author;
    }

    public Date getPubDate() {
        return PubDate;
    }

    public void setPubDate(Date pubDate) {
        PubDate = pubDate;
    }

    public String getThumbnail() {
        return Thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        Thumbnail = thumbnail;
    }

    public String getThumbnail1() {
        return Thumbnail1;
    }

    public void setThumbnail1(String thumbnail1) {
        Thumbnail1 = thumbnail1;
    }

    public String getThumbnail2() {
        return Thumbnail2;
    }

    public void setThumbnail2(String thumbnail2) {
        Thumbnail2 = thumbnail2;
    }

    public String getThumbnailMD5() {
        return ThumbnailMD5;
    }

    public void setThumbnailMD5(String thumbnailMD5) {
        ThumbnailMD5 = thumbnailMD5;
    }

    public String getEnclosureLink() {
        return EnclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        EnclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return EnclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        EnclosureType = enclosureType;
    }

    public Long getEnclosureLength() {
        return EnclosureLength;
    }

    public void setEnclosureLength(Long enclosureLength) {
        EnclosureLength = enclosureLength;
    }

    public Integer getEnclosureDuration() {
        return EnclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        EnclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return EnclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        EnclosureCurrentPosition = enclosureCurrentPosition;
    }

    public ArticleStatusEnum getArticleStatus() {
        return ArticleStatus;
    }

    public void setArticleStatus(ArticleStatusEnum articleStatus) {
        ArticleStatus = articleStatus;
    }

    public void setFlag(FlagEnum flag) {
        Flag = flag;
    }

    public boolean getIsRead() {
        return IsRead;
    }

    public void setIsRead(boolean isRead) {
        IsRead = isRead;
    }

    public boolean getIsStar() {
        return IsStar;
    }

    public void setIsStar(boolean isStar) {
        IsStar = isStar;
    }

    public boolean getIsDeleted() {
        return IsDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        IsDeleted = isDeleted;
    }
}
