/*
 * Per-module state cached by ForumManager.getForumModule. loadSiteInfo writes siteInfo and
 * loadUserInfo writes userInfo, and callers read both through the checks here. Every feature check
 * is false while siteInfo is null, so each feature reads as off until the site info has loaded.
 */
package app.data.forum;

/**
 * A forum module's server address and what is known about that forum: the site info, and the
 * user info while someone is signed in.
 */
public class ForumModule {
    public long moduleId;
    public String url;
    public ForumSiteInfo siteInfo;
    public ForumUserInfo userInfo;

    public ForumModule(long moduleId, String url) {
        this.moduleId = moduleId;
        this.url = url;
    }

    /**
     * True only while the last loadUserInfo found an accepted session; a sign-in alone does not
     * set userInfo.
     */
    public boolean isSignedIn() {
        return userInfo != null;
    }

    public boolean isGuestSearchAllowed() {
        return siteInfo != null && siteInfo.guestSearch;
    }

    public boolean isSignUpEnabled() {
        return siteInfo != null && siteInfo.signUp;
    }

    public boolean isMessageEnabled() {
        return siteInfo != null && siteInfo.message;
    }

    public boolean isConversationEnabled() {
        return siteInfo != null && siteInfo.conversation;
    }

    public boolean isPeopleEnabled() {
        return siteInfo != null && siteInfo.people;
    }

    public boolean isStatisticsEnabled() {
        return siteInfo != null && siteInfo.statistics;
    }
}
