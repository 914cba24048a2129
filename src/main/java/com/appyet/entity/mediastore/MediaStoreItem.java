/*
 * Plain holder with public fields and no methods; callers fill and read them directly, and unset
 * fields keep Java's defaults of null and 0.
 */
package com.appyet.entity.mediastore;

/**
 * A local media file, a media folder or (viewType 0) a section header of the local media lists.
 */
public class MediaStoreItem {
    public int viewType;
    public String name;
    public String filePath;
    public String thumbnailUri;
    /** "Local.Video", "Local.Audio" or "Local.Image". */
    public String mediaType;
    /** Milliseconds. */
    public long duration;
    /** Files in a folder. */
    public int count;
}
