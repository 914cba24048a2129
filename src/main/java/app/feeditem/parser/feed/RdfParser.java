/*
 * read walks the descendants of the RDF root and only accepts elements in either RSS namespace.
 * item children of the root become FeedItems through readItem, and a title two levels down names
 * the feed. A document without a channel element throws, which parse turns into Failed. readItem
 * gathers the RSS fields plus the Dublin Core and content:encoded extensions.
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
 * RDF Site Summary (RSS 1.0 and 0.90): &lt;rdf:RDF&gt; with a &lt;channel&gt; and &lt;item&gt;s beside it;
 * dates and authors come from Dublin Core.
 */
public class RdfParser extends BaseFeedParser {

    public RdfParser(ApplicationContext app) {
        super(app);
    }

    @Override
    boolean isRoot(XmlPullParser xpp) {
        return is(xpp, NS_RDF, "RDF");
    }

    @Override
    void read(XmlPullParser xpp, Feed feed, List<FeedItem> items) throws XmlPullParserException, IOException {
        int depth = xpp.getDepth();
        boolean sawChannel = false;
        while (nextStart(xpp, depth)) {
            // Elements of other namespaces, such as the RDF sequence inside channel, are passed
            // over.
            if (!isRss(xpp.getNamespace())) {
                continue;
            }
            if (xpp.getName().equals("channel")) {
                sawChannel = true;
            } else if (xpp.getName().equals("item") && xpp.getDepth() == depth + 1) {
                items.add(readItem(xpp));
            } else if (xpp.getName().equals("title") && xpp.getDepth() == depth + 2) {
                readTitle(xpp, feed);
            }
        }
        if (!sawChannel) {
            throw new XmlPullParserException("rdf:RDF without an RSS channel");
        }
    }

    private FeedItem readItem(XmlPullParser xpp) throws XmlPullParserException, IOException {
        FeedItem item = new FeedItem();
        // rdf:about becomes the guid as given: it is not trimmed, and it is null when absent.
        item.setGuid(xpp.getAttributeValue(NS_RDF, "about"));
        String description = null;
        String content = null;
        int depth = xpp.getDepth();
        // RSS elements are matched by name at any depth below the item.
        while (nextStart(xpp, depth)) {
            if (isRss(xpp.getNamespace())) {
                switch (xpp.getName()) {
                    case "title":
                        item.setTitle(readText(xpp));
                        break;
                    case "link":
                        item.setLink(readText(xpp));
                        break;
                    case "description":
                        description = readText(xpp);
                        break;
                    default:
                        break;
                }
            } else if (is(xpp, NS_DC, "date")) {
                item.setPubDate(parseIso8601(readText(xpp)));
            } else if (is(xpp, NS_DC, "creator")) {
                item.setAuthor(readText(xpp));
            } else if (is(xpp, NS_CONTENT, "encoded")) {
                content = readText(xpp);
            }
        }
        // content:encoded is preferred; description is used only when there is no non-blank
        // content.
        item.setDescription(content != null ? content : description);
        return item;
    }

    private static boolean isRss(String ns) {
        return NS_RSS1.equals(ns) || NS_RSS090.equals(ns);
    }
}
