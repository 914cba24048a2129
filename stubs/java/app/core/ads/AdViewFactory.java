// A stand-in for the ad SDK's banner view factory: it makes an empty ad slot row, with no ad network.
package app.core.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.powerful.magic.spell.casting.R;

public class AdViewFactory {

    public enum BannerSize {
        LARGE_BANNER, RECTANGLE
    }

    /**
     * The row of an ad slot: ad_root holding the ad_view_layout an ad manager fills.
     */
    public static View createAdView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.feeditem_ad_item, null);
    }
}
