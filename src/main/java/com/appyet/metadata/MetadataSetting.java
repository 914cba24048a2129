/*
 * App-wide switches and user-setting defaults from the MetadataSetting section of metadata.json,
 * or all defaults when that section is missing.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowExploreFeed;
    public boolean IsExploreEnabled;
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowPodcastDownload;
    public boolean IsAutoPlayGif;
    public String ExploreFeedModuleGuid;
    public String ExploreForumModuleGuid;
    /**
     * Initialised values such as this one stay when the JSON omits the key, because Gson builds
     * the object through its no-argument constructor.
     */
    public String NavigationMode = "D";

    // Defaults of the user settings (com.appyet.manager.Settings)
    public boolean IsHideRead;
    public boolean IsConfirmMarkAllRead = true;
    public boolean IsUnreadOnStar;
    public String DefaultLayout = "LIST";
    public String ClassicStyle;
    public int SortOrder;
    public int SearchMode = 1;
    public int ThumbnailShape;
}
