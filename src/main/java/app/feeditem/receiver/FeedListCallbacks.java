/*
 * Receives, one call per broadcast, the intents a DownloadReceiver gets.
 */
package app.feeditem.receiver;

import android.content.Intent;

public interface FeedListCallbacks {

    void onIntentReceived(Intent intent);
}
