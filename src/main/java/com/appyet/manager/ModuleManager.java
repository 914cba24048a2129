/*
 * Answers module lookups and module-wide switches from the metadata held by the application
 * context. Every call reads context.metadata afresh, so after the metadata is replaced, later
 * calls see the new configuration.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;

/**
 * Looks up the configured modules (the app's metadata) and the module-wide switches.
 */
public class ModuleManager {
    private final ApplicationContext context;

    public ModuleManager(ApplicationContext context) {
        this.context = context;
    }

    private Metadata metadata() {
        return context.metadata;
    }

    // The first configured module of the type, or null.
    public MetadataModule getModuleByType(String type) {
        for (MetadataModule module : metadata().MetadataModules) {
            // Modules with a null Type are skipped, and modules are scanned in configuration
            // order, so the earliest match is returned.
            if (module.Type != null && module.Type.equals(type)) {
                return module;
            }
        }
        return null;
    }

    // null for a module not in the configuration (one the user created).
    public MetadataModule getModuleByGuid(String guid) {
        for (MetadataModule module : metadata().MetadataModules) {
            // Equality is by value, and a null guid argument never matches because module Guid
            // values are checked non-null first.
            if (module.Guid != null && module.Guid.equals(guid)) {
                return module;
            }
        }
        return null;
    }

    // 1: search icon in the action bar, 2: search bar (app_bar_search)
    public int getSearchMode() {
        return metadata().MetadataSetting.SearchMode;
    }

    public boolean isExploreEnabled() {
        return metadata().MetadataSetting.IsExploreEnabled;
    }
}
