// A stand-in for the analytics service: screens are logged locally, nothing is sent.
package app.core.ads;

import android.util.Log;

public class Analytics {
    public void trackScreen(String screenName) {
        Log.d("Analytics", "screen " + screenName);
    }
}
