/*
 * Turns actions on a feed item into calls on ExoPlayer's DownloadManager: each one finds the
 * item's download through the tracker by its enclosure address and does nothing when none is
 * found. Creating a controller creates the ExoDownLoadManger too, which also becomes the one that
 * getSingle returns. The bar methods only animate the view that was set last, and they are no-ops
 * before setBar.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.view.View;

import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;

/**
 * The app's handle on media downloads (ApplicationContext.downloads): pauses, resumes and deletes
 * the download of a feed item, and slides the bottom bar out of the way while a list scrolls.
 */
public class DownloadController {
    /**
     * Any stop reason other than Download.STOP_REASON_NONE, which is 0, holds a download stopped;
     * resumeDownload clears it back to none.
     */
    public static final int STOP_REASON_PAUSED = 1;

    private final ExoDownLoadManger manager;
    private View bar;

    public DownloadController(Context context) {
        manager = new ExoDownLoadManger(context);
    }

    /** The bottom bar that hide() and show() move (MainActivity sets it). */
    public void setBar(View bar) {
        this.bar = bar;
    }

    public void hide() {
        if (bar != null) {
            // Moving by the bar's full height slides it just below its resting place over 200 ms;
            // show moves it back to 0.
            bar.animate().translationY(bar.getHeight()).setDuration(200);
        }
    }

    public void show() {
        if (bar != null) {
            bar.animate().translationY(0).setDuration(200);
        }
    }

    public void cancelDownload(FeedItem item) {
        String id = requestId(item);
        if (id != null) {
            // removeDownload drops the download and its cached data, and the tracker's listener
            // then removes the uri from its map.
            manager.getDownloadManager().removeDownload(id);
        }
    }

    public void pauseDownload(FeedItem item) {
        String id = requestId(item);
        if (id != null) {
            manager.getDownloadManager().setStopReason(id, STOP_REASON_PAUSED);
        }
    }

    // A stopped download goes on; a failed one is queued again with its request.
    public void resumeDownload(FeedItem item) {
        Download download = find(item);
        // Clearing a stop reason does not restart a failed download, so a failed one is added
        // again with its original request.
        if (download != null && download.state == Download.STATE_FAILED) {
            manager.getDownloadManager().addDownload(download.request);
        } else if (download != null) {
            manager.getDownloadManager().setStopReason(download.request.id, Download.STOP_REASON_NONE);
        }
    }

    private Download find(FeedItem item) {
        // Looks up by the enclosure address, so it finds the download only when the request was
        // made with the same address string.
        return item == null ? null : manager.getExoDownloadTracker().getDownload(item.getMediaUrl());
    }

    private String requestId(FeedItem item) {
        Download download = find(item);
        return download != null ? download.request.id : null;
    }
}
