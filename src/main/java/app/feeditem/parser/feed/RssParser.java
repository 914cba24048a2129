/*
 * read walks the inside of the unprefixed rss root: it flags the channel, hands each item to
 * readItem and takes the channel title. An rss root without a channel throws and so fails the
 * parse. readItem matches unprefixed elements by name and extensions by namespace and name. It
 * keeps description, content and duration in locals that are settled once the item ends.
 */
package app.feeditem.parser.feed;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/**
 * RSS 0.9x / 2.0: &lt;rss&gt;&lt;channel&gt; with &lt;item&gt;s; reads enclosures, the iTunes and Media RSS
 * extensions (duration, image, thumbnail) and content:encoded.
 */
public class RssParser extends BaseFeedParser {

    public RssParser(ApplicationContext app) {
        super(app);
    }

    @Override
    boolean isRoot(XmlPullParser xpp) {
        // Only an rss root in no namespace is accepted, because getNamespace gives "" there.
        return "rss".equals(xpp.getName()) && "".equals(xpp.getNamespace());
    }

    @Override
    void read(XmlPullParser xpp, Feed feed, List<FeedItem> items) throws XmlPullParserException, IOException {
        int depth = xpp.getDepth();
        boolean sawChannel = false;
        while (nextStart(xpp, depth)) {
            if (is(xpp, "", "channel")) {
                sawChannel = true;
            } else if (is(xpp, "", "item")) {
                items.add(readItem(xpp));
            } else if (is(xpp, "", "title") && xpp.getDepth() == depth + 2) {
                readTitle(xpp, feed);
            }
        }
        if (!sawChannel) {
            throw new XmlPullParserException("rss without channel");
        }
    }

    private FeedItem readItem(XmlPullParser xpp) throws XmlPullParserException, IOException {
        FeedItem item = new FeedItem();
        String description = null;
        String content = null;
        Integer duration = null;
        int depth = xpp.getDepth();
        while (nextStart(xpp, depth)) {
            String ns = xpp.getNamespace();
            String name = xpp.getName();
            if (ns.equals("")) {
                switch (name) {
                    case "title":
                        item.setTitle(readText(xpp));
                        break;
                    case "link":
                        item.setLink(readText(xpp));
                        break;
                    case "guid":
                        item.setGuid(readText(xpp));
                        break;
                    case "pubDate":
                        item.setPubDate(parseRfc822(readText(xpp)));
                        break;
                    // author and dc:creator both set the author, and the one read last wins.
                    case "author":
                        item.setAuthor(readText(xpp));
                        break;
                    case "description":
                        description = readText(xpp);
                        break;
                    case "enclosure":
                        // The first enclosure is the item's media.
                        if (item.getEnclosureLink() == null && attr(xpp, "url") != null) {
                            setEnclosure(xpp, item, "url", "length");
                        }
                        break;
                    default:
                        break;
                }
            } else if (is(xpp, NS_CONTENT, "encoded")) {
                content = readText(xpp);
            } else if (is(xpp, NS_DC, "creator")) {
                item.setAuthor(readText(xpp));
            } else if (is(xpp, NS_DC, "date") && item.getPubDate() == null) {
                item.setPubDate(parseIso8601(readText(xpp)));
            } else if (is(xpp, NS_ITUNES, "duration")) {
                duration = parseDuration(readText(xpp));
            } else if (is(xpp, NS_ITUNES, "image") && item.getThumbnail() == null) {
                item.setThumbnail(attr(xpp, "href"));
            } else if (is(xpp, NS_MEDIA, "thumbnail") && item.getThumbnail() == null) {
                item.setThumbnail(attr(xpp, "url"));
            } else if (is(xpp, NS_MEDIA, "content") && item.getEnclosureLink() == null && isMedia(attr(xpp, "type"))) {
                setEnclosure(xpp, item, "url", "fileSize");
            }
        }
        item.setDescription(content != null ? content : description);
        // The duration is kept only when the item has media, whichever element supplied it.
        // Example: a duration of "12:30" gives 750000 ms on an item with an enclosure; without
        // media it is dropped.
        if (item.getEnclosureLink() != null) {
            item.setEnclosureDuration(duration);
        }
        return item;
    }

    private static boolean isMedia(String type) {
        return type != null && (type.startsWith("audio/") || type.startsWith("video/"));
    }
}
