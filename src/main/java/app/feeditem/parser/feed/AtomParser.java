/*
 * Reads an Atom document. read walks the root's children, takes the feed-level title and hands
 * every entry to readEntry, which fills a FeedItem from the entry's descendants. readLink chooses
 * the page link and the media link from a link element's attributes. All matching uses the root's
 * own namespace, so the same code serves both namespaces that isRoot accepts.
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
 * Atom 1.0 (and 0.3): &lt;feed&gt; with &lt;entry&gt;s; rel="enclosure" links are the item's media.
 */
public class AtomParser extends BaseFeedParser {

    public AtomParser(ApplicationContext app) {
        super(app);
    }

    @Override
    boolean isRoot(XmlPullParser xpp) {
        return is(xpp, NS_ATOM, "feed") || is(xpp, NS_ATOM03, "feed");
    }

    @Override
    void read(XmlPullParser xpp, Feed feed, List<FeedItem> items) throws XmlPullParserException, IOException {
        String ns = xpp.getNamespace();
        int depth = xpp.getDepth();
        while (nextStart(xpp, depth)) {
            // An entry is matched at any depth, and readEntry consumes it whole, so its inner
            // title never reaches the title check below.
            if (is(xpp, ns, "entry")) {
                items.add(readEntry(xpp, ns));
            } else if (is(xpp, ns, "title") && xpp.getDepth() == depth + 1) {
                readTitle(xpp, feed);
            }
        }
    }

    private FeedItem readEntry(XmlPullParser xpp, String ns) throws XmlPullParserException, IOException {
        FeedItem item = new FeedItem();
        String summary = null;
        String content = null;
        String updated = null;
        int depth = xpp.getDepth();
        // Walks every descendant, so the name inside author arrives as its own start tag. Any name
        // element in the namespace sets the author, and the last one read wins. Elements in other
        // namespaces are ignored, except the first media thumbnail url.
        while (nextStart(xpp, depth)) {
            if (ns.equals(xpp.getNamespace())) {
                switch (xpp.getName()) {
                    case "title":
                        item.setTitle(readText(xpp));
                        break;
                    case "link":
                        readLink(xpp, item);
                        break;
                    case "id":
                        item.setGuid(readText(xpp));
                        break;
                    case "published":
                    case "issued":
                        item.setPubDate(parseIso8601(readText(xpp)));
                        break;
                    case "updated":
                    case "modified":
                        updated = readText(xpp);
                        break;
                    case "name":
                        // author/name (the author element itself holds only child elements)
                        item.setAuthor(readText(xpp));
                        break;
                    case "summary":
                        summary = readText(xpp);
                        break;
                    case "content":
                        content = readText(xpp);
                        break;
                    default:
                        break;
                }
            } else if (is(xpp, NS_MEDIA, "thumbnail") && item.getThumbnail() == null) {
                item.setThumbnail(attr(xpp, "url"));
            }
        }
        // updated or modified is only a fallback: it waits in a local until the entry ends, so
        // published wins whatever their order. Example: an entry with only updated
        // "2024-12-02T08:15:00Z" gets that date.
        if (item.getPubDate() == null) {
            item.setPubDate(parseIso8601(updated));
        }
        // Full content is preferred; summary is used only when content is missing or blank.
        item.setDescription(content != null ? content : summary);
        return item;
    }

    /**
     * A link without rel counts as alternate but is taken only when no link is set yet, while an
     * explicit rel="alternate" always replaces it. Example: a bare link a and an alternate link b
     * give b in either order. Only the first enclosure becomes the media, and other rel values are
     * ignored.
     */
    private static void readLink(XmlPullParser xpp, FeedItem item) {
        String rel = attr(xpp, "rel");
        String href = attr(xpp, "href");
        if (href == null) {
            return;
        }
        if (rel == null || rel.equals("alternate")) {
            if (item.getLink() == null || rel != null) {
                item.setLink(href);
            }
        } else if (rel.equals("enclosure") && item.getEnclosureLink() == null) {
            setEnclosure(xpp, item, "href", "length");
        }
    }
}
