/*
 * Keeps the user's list settings in a private SharedPreferences file, with the metadata's
 * MetadataSetting as a second layer of defaults. loadSettings writes those defaults for keys not
 * yet stored and leaves stored values untouched. Every getter also falls back on the same default,
 * so reads work before loadSettings and after a key is removed. Both need context.metadata to be
 * loaded, because defaults() reads it on every call. Setters write through apply, and every getter
 * reads the preferences afresh.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataSetting;

import app.feeditem.image.ListStyle;

/**
 * The user's list settings, kept in SharedPreferences. A setting never changed reads the default
 * of the app's metadata. Values are read from the preferences on every call, so every Settings
 * object of the app sees the same values.
 */
public class Settings {
    private static final String PREFS_NAME = "settings";
    private static final String SORT_ORDER = "sort_order";
    private static final String HIDE_READ = "hide_read";
    private static final String CONFIRM_MARK_ALL_READ = "confirm_mark_all_read";
    private static final String UNREAD_ON_STAR = "unread_on_star";
    private static final String DEFAULT_LAYOUT = "default_layout";
    private static final String THUMBNAIL_SHAPE = "thumbnail_shape";
    private static final String CLASSIC_STYLE = "classic_style";

    private final ApplicationContext context;
    private final SharedPreferences prefs;

    public Settings(ApplicationContext context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Read on every call, not cached, so replaced metadata changes the fallback values.
     */
    private MetadataSetting defaults() {
        return context.metadata.MetadataSetting;
    }

    // Stores the metadata's defaults for the settings not stored yet.
    public void loadSettings() {
        // Only missing keys are added, so values the user chose are kept, and all the additions go
        // out in one apply.
        MetadataSetting d = defaults();
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(SORT_ORDER)) editor.putInt(SORT_ORDER, d.SortOrder);
        if (!prefs.contains(HIDE_READ)) editor.putBoolean(HIDE_READ, d.IsHideRead);
        if (!prefs.contains(CONFIRM_MARK_ALL_READ)) editor.putBoolean(CONFIRM_MARK_ALL_READ, d.IsConfirmMarkAllRead);
        if (!prefs.contains(UNREAD_ON_STAR)) editor.putBoolean(UNREAD_ON_STAR, d.IsUnreadOnStar);
        // putString with a null default stores nothing for that key, so getDefaultLayout then
        // falls back to the metadata again.
        if (!prefs.contains(DEFAULT_LAYOUT)) editor.putString(DEFAULT_LAYOUT, d.DefaultLayout);
        if (!prefs.contains(THUMBNAIL_SHAPE)) editor.putInt(THUMBNAIL_SHAPE, d.ThumbnailShape);
        if (!prefs.contains(CLASSIC_STYLE)) editor.putString(CLASSIC_STYLE, d.ClassicStyle);
        editor.apply();
    }

    // 0 newest first, 1 oldest first, 2 title (R.array.sortarticleby_entries)
    public int getSortOrder() {
        // A value the user set wins; otherwise the metadata's SortOrder is returned.
        return prefs.getInt(SORT_ORDER, defaults().SortOrder);
    }

    public void setSortOrder(int sortOrder) {
        prefs.edit().putInt(SORT_ORDER, sortOrder).apply();
    }

    public boolean isHideRead() {
        return prefs.getBoolean(HIDE_READ, defaults().IsHideRead);
    }

    public void setHideRead(boolean hideRead) {
        prefs.edit().putBoolean(HIDE_READ, hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return prefs.getBoolean(CONFIRM_MARK_ALL_READ, defaults().IsConfirmMarkAllRead);
    }

    public boolean isUnreadOnStar() {
        return prefs.getBoolean(UNREAD_ON_STAR, defaults().IsUnreadOnStar);
    }

    public String getDefaultLayout() {
        return prefs.getString(DEFAULT_LAYOUT, defaults().DefaultLayout);
    }

    // 0 square, 1 round
    public int getThumbnailShape() {
        return prefs.getInt(THUMBNAIL_SHAPE, defaults().ThumbnailShape);
    }

    // null when no style is set or the stored name is unknown
    public ListStyle.ClassicStyle getClassicStyle() {
        String name = prefs.getString(CLASSIC_STYLE, defaults().ClassicStyle);
        // valueOf throws on null, so a missing name is handled before it.
        if (name == null) {
            return null;
        }
        try {
            // valueOf matches the constant name exactly, case included; any other string is caught
            // below and returns null.
            return ListStyle.ClassicStyle.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    // The store of the display settings (classic style, thumbnail shape, default layout).
    public SharedPreferences getDisplaySettings() {
        // Returns the live preferences, so callers can read the same keys or register a change
        // listener on them.
        return prefs;
    }
}
