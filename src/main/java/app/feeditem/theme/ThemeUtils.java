/*
 * Sets the action bar background to the current theme's ActionBarBgColor, parsed by ColorUtils.
 * Activities that are not AppCompat, or that have no support action bar, are left unchanged.
 */
package app.feeditem.theme;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.util.ColorUtils;
import com.appyet.context.ApplicationContext;

public class ThemeUtils {

    // Paints the action bar in the theme's colour.
    public static void applyTheme(Activity activity) {
        if (!(activity instanceof AppCompatActivity)) {
            return;
        }
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(ColorUtils.parseColor(app.themeManager.getTheme().ActionBarBgColor)));
        }
    }
}
