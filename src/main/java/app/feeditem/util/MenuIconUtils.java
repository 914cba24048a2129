/*
 * Tints a menu item's icon with a colour resource. The icon is mutated first, so the tint stays
 * off other users of the same drawable. A null item or icon does nothing.
 */
package app.feeditem.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuIconUtils {

    public static void tintIcon(Context context, MenuItem item, int colorRes) {
        if (item == null || item.getIcon() == null) {
            return;
        }
        Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
