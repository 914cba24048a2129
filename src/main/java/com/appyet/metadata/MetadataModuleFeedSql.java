/*
 * One query entry of metadata.json, filled by Gson from matching keys.
 */
package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long Id;
    public long ModuleId;
    // A WHERE-clause fragment over the FeedItem table, e.g. "FeedId = 1 AND IsRead = 0"
    public String Query;
}
