// A stand-in for the ad SDK's ad manager: it shows no ad and makes no network call; an ad slot
// it is asked to fill stays empty and collapsed.
package app.core.ads;

import android.view.View;
import android.widget.RelativeLayout;

public class AdManager {
    public void showAd(RelativeLayout container, AdViewFactory.BannerSize size) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }
}
