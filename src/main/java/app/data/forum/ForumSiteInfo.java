package app.data.forum;

/**
 * What a forum server says about itself: its name and which features it offers.
 */
public class ForumSiteInfo {
    public String name;
    public boolean guestSearch;
    public boolean signUp;
    public boolean message;
    public boolean conversation;
    public boolean people;
    public boolean statistics;
}
