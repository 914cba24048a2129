/*
 * Supplies colours from the app's colour resources and applies them to feed rows and snackbars.
 * Each getter reads its resource on every call. The row and snackbar helpers choose light or dark
 * colours through isDarkTheme, which reads the current configuration, so a night-mode switch takes
 * effect on the next call. Only Theme.ActionBarBgColor is fixed once, in the constructor.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.powerful.magic.spell.casting.R;

/**
 * Colours of the app's theme. The light or dark variant follows the system's night mode; the
 * theme colours come from the app's colour resources.
 */
public class ThemeManager {

    /** The theme's configuration as the screens read it. */
    public static class Theme {
        /**
         * Hex "#RRGGBB" of the primary colour, without alpha.
         */
        public String ActionBarBgColor;
    }

    private final Context context;
    private final Theme theme = new Theme();

    public ThemeManager(Context context) {
        // The application context is kept when there is one, so the manager holds no reference to
        // an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The mask drops the alpha byte, so 0xFF3F51B5 gives "#3F51B5".
        theme.ActionBarBgColor = String.format("#%06X", 0xFFFFFF & color(R.color.colorPrimary));
    }

    private int color(int res) {
        return context.getResources().getColor(res);
    }

    public boolean isDarkTheme() {
        // Only the night bits of uiMode count; UNDEFINED or NO both give the light colours.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    public Theme getTheme() {
        return theme;
    }

    public int getPrimaryColor() {
        return color(R.color.colorPrimary);
    }

    public int getAccentColor() {
        return color(R.color.colorAccent);
    }

    public int getSecondaryColor() {
        return color(R.color.grey600);
    }

    public int getProgressColor() {
        return getAccentColor();
    }

    public int getBadgeBackgroundColor() {
        return color(R.color.explore_badge_bg_color);
    }

    public int getBadgeTextColor() {
        return color(R.color.explore_badge_text_color);
    }

    /**
     * Read or unread look of a feed row: an unread title in the title colour, a read one and the
     * secondary texts in the footer colour; the card and the row frame in the background colour.
     */
    public void applyItemStyle(boolean isRead, TextView title, TextView pubDate, TextView snippet, TextView podcastText,
                               TextView subtitle, TextView extra1, TextView extra2, TextView extra3,
                               MaterialCardView card, View frame, String layoutStyle) {
        boolean dark = isDarkTheme();
        int titleColor = color(dark ? R.color.theme_dark_title : R.color.theme_light_title);
        int footerColor = color(dark ? R.color.theme_dark_footer : R.color.theme_light_footer);
        if (title != null) {
            title.setTextColor(isRead ? footerColor : titleColor);
        }
        // Null views are skipped, so layouts that lack some of these texts can pass null.
        for (TextView v : new TextView[]{pubDate, snippet, podcastText, subtitle, extra1, extra2, extra3}) {
            if (v != null) {
                v.setTextColor(footerColor);
            }
        }
        int background = color(dark ? R.color.main_background_dark : R.color.card_background_light);
        if (card != null) {
            card.setCardBackgroundColor(background);
        }
        // Card styles (any style starting with "CARD", such as "CARD_LIST") colour only the card
        // and leave the frame as it is; other styles, or a null style, colour the frame too.
        if (frame != null && (layoutStyle == null || !layoutStyle.startsWith("CARD"))) {
            frame.setBackgroundColor(background);
        }
    }

    public void applySnackbarTheme(Snackbar snackbar) {
        boolean dark = isDarkTheme();
        // The bar takes the opposite theme's background: a dark theme gets card_background_light
        // and a light one gets main_background_dark.
        snackbar.getView().setBackgroundColor(color(dark ? R.color.card_background_light : R.color.main_background_dark));
        // The text view is found by the Material library's id and is skipped if absent.
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) {
            text.setTextColor(color(dark ? R.color.main_text_light : R.color.main_text_dark));
        }
        // The action text uses the accent colour in both themes.
        snackbar.setActionTextColor(getAccentColor());
    }
}
