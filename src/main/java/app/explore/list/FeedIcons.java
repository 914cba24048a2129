/*
 * Builds an ordered list of candidate icon URLs for a feed row from the module, the feed and the
 * feed's link. Every candidate passes through addWebUrl, which keeps only http and https addresses
 * and drops duplicates, so the order of first appearance sets the priority.
 */
package app.explore.list;

import android.net.Uri;

import com.appyet.data.Feed;
import com.appyet.data.Module;

import java.util.ArrayList;

import app.feeditem.image.ListStyle;

/**
 * The icon addresses of a feed, best first, for a row's thumbnail and publisher icon; the image
 * view shows the first that loads. Only web addresses are listed.
 */
public class FeedIcons {

    /**
     * The module's icon leads when the feed takes the module image by default. A small icon
     * prefers the feed's favicon to its logo image, any other size the reverse. The site's own
     * /favicon.ico at the host of the feed's link comes last.
     */
    public static ArrayList<String> getFeedIconUrls(Module module, Feed feed, ListStyle.ThumbSize size) {
        ArrayList<String> urls = new ArrayList<>();
        // No feed gives an empty list, even when the module has an icon.
        if (feed == null) {
            return urls;
        }
        if (feed.getIsModuleImageDefault() && module != null) {
            addWebUrl(urls, module.getIcon());
        }
        if (size == ListStyle.ThumbSize.Small) {
            addWebUrl(urls, feed.getFavIcon());
            addWebUrl(urls, feed.getImageLink());
        } else {
            addWebUrl(urls, feed.getImageLink());
            addWebUrl(urls, feed.getFavIcon());
        }
        if (feed.getLink() != null) {
            Uri link = Uri.parse(feed.getLink());
            if (isWeb(link.getScheme()) && link.getHost() != null) {
                String port = link.getPort() > 0 ? ":" + link.getPort() : "";
                addWebUrl(urls, link.getScheme() + "://" + link.getHost() + port + "/favicon.ico");
            }
        }
        return urls;
    }

    private static void addWebUrl(ArrayList<String> urls, String url) {
        // A relative or scheme-less path parses with a null scheme and is skipped. contains()
        // compares exact strings, so the same address spelled differently is kept twice.
        if (url != null && isWeb(Uri.parse(url).getScheme()) && !urls.contains(url)) {
            urls.add(url);
        }
    }

    private static boolean isWeb(String scheme) {
        // Case-insensitive, so HTTP and Https are accepted too.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
