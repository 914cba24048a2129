/*
 * Filled by ForumManager's user reader: missing fields stay null, 0 or false, and online is true
 * only for a Boolean true.
 */
package app.data.forum;

import java.util.Date;

/**
 * A forum user: the signed-in one, a member of a list or the user of a profile.
 */
public class ForumUserInfo {
    public String userId;
    public String userName;
    public String avatarUrl;
    public int postCount;
    public Date joined;
    public boolean online;
}
