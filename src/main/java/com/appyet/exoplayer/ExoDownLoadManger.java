/*
 * Builds ExoPlayer's DownloadManager on a database-backed index and a download cache in the app's
 * files folder, then wraps it with a DownloadTracker. The constructor resumes downloads right away
 * and records the new instance as the one getSingle returns, so callers that cannot reach
 * DownloadController can still find it.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * Owns ExoPlayer's offline DownloadManager: its index in a database and the downloaded media in
 * a cache, both in the app's files folder. The app creates one (through DownloadController);
 * getSingle() hands it out.
 */
public class ExoDownLoadManger {
    /**
     * Null until the first instance is fully built; a later instance replaces it.
     */
    private static ExoDownLoadManger single;

    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public ExoDownLoadManger(Context context) {
        // The application context is used so that the manager does not hold on to the Activity
        // passed in.
        Context app = context.getApplicationContext();
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(app);
        // The no-op evictor never removes anything, so downloaded media stays until the download
        // is removed. SimpleCache allows one instance per folder, so only one manager can be built
        // in a process.
        SimpleCache cache = new SimpleCache(new File(app.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        // Runnable::run runs each task on the thread that submits it.
        downloadManager = new DownloadManager(app, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
        // Without a DownloadService nothing else lifts the manager's initial pause.
        downloadManager.resumeDownloads();
        downloadTracker = new DownloadTracker(downloadManager);
        // Assigned last, so getSingle never hands out a half-built manager.
        single = this;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
