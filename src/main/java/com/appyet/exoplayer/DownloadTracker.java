/*
 * Mirrors the DownloadManager's downloads in a map keyed by media uri, so callers can look up an
 * item's download without querying the index. The constructor registers a listener that records
 * every change and removal, then fills the map from the stored index. download adds a request and
 * records a queued placeholder for it at once, which the listener later replaces with the
 * manager's real state.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import app.util.ErrorLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The downloads of the DownloadManager keyed by media uri, kept current by its listener.
 */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    // Read by list loads off the main thread too.
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // Registered before the index is read, so changes reported during the read are not lost.
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        // try-with-resources closes the cursor; on an error the map keeps whatever was read before
        // the failure and the error is only logged.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public Download getDownload(String mediaUrl) {
        // A null address returns null rather than passing null to Uri.parse.
        return mediaUrl == null ? null : downloads.get(Uri.parse(mediaUrl));
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live concurrent map, not a copy, so entries can change while a caller
        // iterates.
        return downloads;
    }

    /**
     * Queues the media under the given request id, with the name as its data. The extension only
     * tells adaptive streams apart; this build downloads progressive files, which need no track
     * selection, so neither the fragment manager (for that dialog) nor the renderers are used.
     */
    public void download(FragmentManager fragmentManager, String id, String name, String url, String extension, RenderersFactory renderersFactory) {
        // For an extension that names no adaptive format, the inferred mime type is null and the
        // request carries none.
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url))
                .setMimeType(Util.getAdaptiveMimeTypeForContentType(Util.inferContentTypeForExtension(extension)))
                .setData(Util.getUtf8Bytes(name == null ? "" : name))
                .build();
        downloadManager.addDownload(request);
        // Shown as queued at once; the manager's own state replaces it when it reports.
        long now = System.currentTimeMillis();
        // The length is unknown here, so C.LENGTH_UNSET is used, and both the start and update
        // times are now.
        downloads.put(request.uri, new Download(request, Download.STATE_QUEUED, now, now, C.LENGTH_UNSET,
                Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE));
    }
}
