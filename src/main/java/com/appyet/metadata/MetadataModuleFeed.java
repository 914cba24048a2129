/*
 * One feed entry of metadata.json, filled by Gson from keys that match these field names, case
 * included.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String ImageLink;
    public boolean IsAllowDelete;
    public boolean IsShowPublisher;
    public boolean IsShowPubDate;
    public boolean IsModuleImageDefault;
}
