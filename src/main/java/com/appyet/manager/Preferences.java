/*
 * Stores app state across restarts in a private SharedPreferences file. Each setter writes through
 * apply, which updates memory at once and writes to disk in the background. Forum values are
 * stored per module under a fixed prefix joined with the forum's moduleId, and storing null
 * removes the key, so later reads return null again.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.forum.ForumModule;

/**
 * App state kept across restarts in SharedPreferences: the home screen's layout and sort, the last
 * module shown, and each forum module's session.
 */
public class Preferences {
    private static final String PREFS_NAME = "preferences";
    private static final String HOME_LAYOUT = "home_layout";
    private static final String HOME_SORT_BY = "home_sort_by";
    private static final String LAST_MODULE_ID = "last_module_id";
    /**
     * The forum's moduleId is appended, giving each forum module its own session and user keys.
     */
    private static final String FORUM_SESSION_ID = "forum_session_id_";
    private static final String FORUM_USER_ID = "forum_user_id_";

    private final SharedPreferences prefs;

    public Preferences(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // 0 square tiles, 1 circles
    public int getHomeLayout() {
        // A layout never chosen reads 0.
        return prefs.getInt(HOME_LAYOUT, 0);
    }

    public void setHomeLayout(int layout) {
        prefs.edit().putInt(HOME_LAYOUT, layout).apply();
    }

    // 0 configuration order, 1 unread first (R.array.sorthomeby_entries)
    public int getHomeSortBy() {
        return prefs.getInt(HOME_SORT_BY, 0);
    }

    public void setHomeSortBy(int sortBy) {
        prefs.edit().putInt(HOME_SORT_BY, sortBy).apply();
    }

    public void setLastModuleId(Long moduleId) {
        // null clears the key rather than storing a placeholder number.
        if (moduleId == null) {
            prefs.edit().remove(LAST_MODULE_ID).apply();
        } else {
            prefs.edit().putLong(LAST_MODULE_ID, moduleId).apply();
        }
    }

    public String getForumSessionId(ForumModule forum) {
        return prefs.getString(FORUM_SESSION_ID + forum.moduleId, null);
    }

    public void setForumSessionId(ForumModule forum, String sessionId) {
        put(FORUM_SESSION_ID + forum.moduleId, sessionId);
    }

    public String getForumUserId(ForumModule forum) {
        return prefs.getString(FORUM_USER_ID + forum.moduleId, null);
    }

    public void setForumUserId(ForumModule forum, String userId) {
        put(FORUM_USER_ID + forum.moduleId, userId);
    }

    // null removes the value
    private void put(String key, String value) {
        // Removing the key, instead of storing a null, makes the getters fall back to their null
        // default.
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }
}
