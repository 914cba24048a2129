/*
 * One module entry of metadata.json, filled by Gson from keys that match these field names
 * exactly.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Icon;
    public String JsonData;
    public String GroupName;
    public String Layout;
    public boolean IsExplorable;
    public boolean IsHomeLauncherVisible;
}
