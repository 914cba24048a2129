/*
 * Loads the app's configuration from the metadata.json asset into public fields with Gson. load
 * reads the whole asset as UTF-8 and replaces the two port placeholders with system properties or
 * fixed defaults. It then parses the text and swaps any missing section for an empty one, so
 * callers can use every field without null checks.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's configuration, read from assets/metadata.json. Addresses in it name the ports as
 * ${feed.port} and ${forum.port}; they are taken from the system properties of the same name.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) {
        String json;
        // try-with-resources closes the asset stream on both paths; a read failure becomes an
        // IllegalStateException, so a missing asset stops the caller.
        try (InputStream in = context.getAssets().open("metadata.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            json = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalStateException("metadata.json not readable", ex);
        }
        // Substitution runs on the raw text before parsing, so a placeholder is replaced wherever
        // it appears in the JSON.
        json = json.replace("${feed.port}", System.getProperty("feed.port", "8765"))
                .replace("${forum.port}", System.getProperty("forum.port", "8766"));

        Metadata metadata = new Gson().fromJson(json, Metadata.class);
        // Gson leaves sections that are absent from the JSON as null; these checks replace them
        // with defaults.
        if (metadata.MetadataSetting == null) {
            metadata.MetadataSetting = new MetadataSetting();
        }
        if (metadata.MetadataModules == null) {
            metadata.MetadataModules = new ArrayList<>();
        }
        if (metadata.MetadataModuleFeeds == null) {
            metadata.MetadataModuleFeeds = new ArrayList<>();
        }
        if (metadata.MetadataModuleFeedSqls == null) {
            metadata.MetadataModuleFeedSqls = new ArrayList<>();
        }
        return metadata;
    }
}
