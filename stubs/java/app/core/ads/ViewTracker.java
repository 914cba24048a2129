// A stand-in for the view-tracking service: views are logged locally, nothing is sent.
package app.core.ads;

import android.util.Log;

public class ViewTracker {
    public void trackView(Object view) {
        Log.d("ViewTracker", "view " + view);
    }
}
