/*
 * Builds the ordered image list for a module tile or row from the module icon, the feed's own
 * images and the app's fallback image. toUri turns the icon into a loadable URI, and add drops
 * empty values and duplicates, so each address appears once, at its first place.
 */
package app.feeditem.image;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;

import java.util.ArrayList;

/**
 * Candidate images of a module, best first (the first one that loads is shown).
 */
public class ModuleImages {

    public static ArrayList<String> getModuleImages(ApplicationContext app, Module module, Feed feed, ListStyle.ThumbSize size) {
        ArrayList<String> urls = new ArrayList<String>();
        // module must not be null. Its icon is resolved once here and added either first or after
        // the feed's images.
        String icon = toUri(app, module.getIcon());
        // The module's own icon leads when it has no feed or its feed says so.
        boolean moduleFirst = feed == null || feed.getIsModuleImageDefault();
        if (moduleFirst) {
            add(urls, icon);
        }
        if (feed != null) {
            // A launcher tile is large: the channel image before the site icon; small rows the other way.
            if (size == ListStyle.ThumbSize.Launcher) {
                add(urls, feed.getImageLink());
                add(urls, feed.getFavIcon());
            } else {
                add(urls, feed.getFavIcon());
                add(urls, feed.getImageLink());
            }
        }
        if (!moduleFirst) {
            add(urls, icon);
        }
        // The fallback always comes last, so the list has at least one entry whenever
        // getFallbackImageUri returns a non-empty value.
        add(urls, app.getFallbackImageUri(module.getName()));
        return urls;
    }

    // An icon is either a URI or the name of a drawable of the app.
    private static String toUri(ApplicationContext app, String icon) {
        if (TextUtils.isEmpty(icon)) {
            return null;
        }
        if (icon.contains("://")) {
            return icon;
        }
        int id = app.getResources().getIdentifier(icon, "drawable", app.getPackageName());
        return id != 0 ? "res:///" + id : null;
    }

    private static void add(ArrayList<String> urls, String url) {
        if (!TextUtils.isEmpty(url) && !urls.contains(url)) {
            urls.add(url);
        }
    }
}
