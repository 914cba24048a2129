/*
 * Filled by ForumManager.loadSiteInfo; each flag is true only when the server sent a Boolean true.
 */
package app.data.forum;

/**
 * What a forum server says about itself: which features it offers.
 */
public class ForumSiteInfo {
    public boolean guestSearch;
    public boolean signUp;
    public boolean message;
    public boolean conversation;
    public boolean people;
    public boolean statistics;
}
