package app.data.forum;

/**
 * The signed-in user of a forum.
 */
public class ForumUserInfo {
    public String userId;
    public String userName;
    public String avatarUrl;
}
