/*
 * Holds one app module as a plain bean: each field has a getter and setter with no checks or
 * copies, the boxed ModuleId is null until set, and the three flags start false. The Guid ties a
 * module to its configured metadata: FeedStore.queryItems compares it with each metadata module's
 * Guid to find the query a FeedQuery module runs. A module whose Guid is null, or absent from the
 * metadata, therefore gets an empty list there.
 */
package com.appyet.data;

/**
 * A row of the Module table: one entry of the app (Home, Feed, Media, FeedQuery, FeedGroup, Forum, Downloads).
 */
public class Module {
    /**
     * Boxed, so null means the row has no id yet.
     */
    private Long ModuleId;
    /**
     * Compared with the metadata modules' Guid values; it is the key that links a stored module to
     * its configuration.
     */
    private String Guid;
    private String Name;
    /**
     * A free string with no check against the listed module kinds; whatever is set is returned as
     * it stands.
     */
    private String Type;
    private String Icon;
    private String JsonData;
    private String GroupName;
    private String Layout;
    private boolean IsStickyOnTop;
    /**
     * Modules the user made themselves have no configured counterpart, so lookups in the metadata
     * by their Guid find nothing.
     */
    private boolean IsCreatedByUser;
    private boolean IsHomeLauncherVisible;
    // Badge text of the home tile; not stored.
    private String StatusLabel;

    public Long getModuleId() {
        return ModuleId;
    }

    public void setModuleId(Long moduleId) {
        ModuleId = moduleId;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getIcon() {
        return Icon;
    }

    public void setIcon(String icon) {
        Icon = icon;
    }

    public String getJsonData() {
        return JsonData;
    }

    public void setJsonData(String jsonData) {
        JsonData = jsonData;
    }

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String groupName) {
        GroupName = groupName;
    }

    public String getLayout() {
        return Layout;
    }

    public void setLayout(String layout) {
        Layout = layout;
    }

    public boolean getIsStickyOnTop() {
        return IsStickyOnTop;
    }

    public void setIsStickyOnTop(boolean isStickyOnTop) {
        IsStickyOnTop = isStickyOnTop;
    }

    public boolean getIsCreatedByUser() {
        return IsCreatedByUser;
    }

    public void setIsCreatedByUser(boolean isCreatedByUser) {
        IsCreatedByUser = isCreatedByUser;
    }

    public boolean getIsHomeLauncherVisible() {
        return IsHomeLauncherVisible;
    }

    public void setIsHomeLauncherVisible(boolean isHomeLauncherVisible) {
        IsHomeLauncherVisible = isHomeLauncherVisible;
    }

    public String getStatusLabel() {
        return StatusLabel;
    }

    public void setStatusLabel(String statusLabel) {
        StatusLabel = statusLabel;
    }
}
