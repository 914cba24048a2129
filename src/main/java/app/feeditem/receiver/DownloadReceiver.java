/*
 * Forwards every received intent, unchanged, to the callbacks given at construction, and drops
 * intents when those callbacks are null. It does no filtering itself, so whatever filter it was
 * registered with decides what arrives.
 */
package app.feeditem.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the sync and download status broadcasts to the screen that registered it.
 */
public class DownloadReceiver extends BroadcastReceiver {

    private final FeedListCallbacks callbacks;

    public DownloadReceiver(FeedListCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callbacks != null) {
            callbacks.onIntentReceived(intent);
        }
    }
}
