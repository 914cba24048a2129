/*
 * Runs one fetch per parse call. It guards the link, sends a conditional GET, stops on 304 or on a
 * code outside 2xx, skips to the first start tag, asks isRoot, then lets read fill the feed and a
 * fresh item list. The items and the response's validators are stored on the feed only after read
 * returns, so any failure leaves the old validators for the next try. The static helpers are what
 * subclasses read with: nextStart walks the inside of one element, readText consumes an element,
 * attr and toLong read attributes, and the parse methods turn text into dates and durations.
 */
package app.feeditem.parser.feed;

import android.text.TextUtils;
import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.util.ErrorLogger;

/**
 * Fetches a feed's link over HTTP (conditional on the ETag / Last-Modified the feed kept from its last fetch, so
 * an unchanged feed gives NoChange) and hands the XML to the format's reader. A subclass says whether the root
 * element is its format and reads the document into the feed and a list of items.
 */
abstract class BaseFeedParser {

    /**
     * Namespaces are compared as exact strings in is(), so only these URIs match.
     */
    static final String NS_ATOM = "http://www.w3.org/2005/Atom";
    static final String NS_ATOM03 = "http://purl.org/atom/ns#";
    static final String NS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String NS_RSS1 = "http://purl.org/rss/1.0/";
    static final String NS_RSS090 = "http://my.netscape.com/rdf/simple/0.9/";
    static final String NS_DC = "http://purl.org/dc/elements/1.1/";
    static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";
    static final String NS_ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    static final String NS_MEDIA = "http://search.yahoo.com/mrss/";

    /**
     * Used for both connecting and reading, in milliseconds.
     */
    private static final int TIMEOUT = 15000;

    protected final ApplicationContext app;

    BaseFeedParser(ApplicationContext app) {
        this.app = app;
    }

    /** Whether the document's root element (the parser stands on it) is this parser's format. */
    abstract boolean isRoot(XmlPullParser xpp);

    /** Reads the document from its root element; channel data goes into feed, entries into items. */
    abstract void read(XmlPullParser xpp, Feed feed, List<FeedItem> items) throws XmlPullParserException, IOException;

    public ParseResult parse(Feed feed) {
        // A null feed or a blank link fails at once, and the result carries that same feed, which
        // may be null.
        if (feed == null || TextUtils.isEmpty(feed.getLink())) {
            return new ParseResult(ParseResult.Status.Failed, feed);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("Accept", "application/rss+xml, application/atom+xml, application/rdf+xml, application/xml, text/xml, */*");
            // These validators come from the last successful parse. Empty ones send no header, so
            // a first fetch is unconditional.
            if (!TextUtils.isEmpty(feed.getETag())) {
                conn.setRequestProperty("If-None-Match", feed.getETag());
            }
            if (!TextUtils.isEmpty(feed.getLastModified())) {
                conn.setRequestProperty("If-Modified-Since", feed.getLastModified());
            }
            int code = conn.getResponseCode();
            // A 304 returns before any body is read, and the feed's items and validators stay as
            // they were.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ParseResult(ParseResult.Status.NoChange, feed);
            }
            if (code < 200 || code >= 300) {
                ErrorLogger.logDebug("Feed " + feed.getLink() + " answered " + code);
                return new ParseResult(ParseResult.Status.Failed, feed);
            }
            List<FeedItem> items = new ArrayList<FeedItem>();
            try (InputStream in = conn.getInputStream()) {
                XmlPullParser xpp = Xml.newPullParser();
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take the encoding from the XML declaration or
                // the stream itself.
                xpp.setInput(in, null);
                int event = xpp.getEventType();
                // Skips the prolog so that isRoot sees the root element. A stream with no element
                // reaches END_DOCUMENT and fails below.
                while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                    event = xpp.next();
                }
                if (event != XmlPullParser.START_TAG || !isRoot(xpp)) {
                    return new ParseResult(ParseResult.Status.Failed, feed);
                }
                // A subclass signals a wrong structure by throwing, and the catch below turns that
                // into Failed.
                read(xpp, feed, items);
            }
            feed.setFeedItems(items);
            // Stored even when absent: getHeaderField gives null then, which clears the old value
            // and drops that condition from the next fetch.
            feed.setETag(conn.getHeaderField("ETag"));
            feed.setLastModified(conn.getHeaderField("Last-Modified"));
            return new ParseResult(ParseResult.Status.Success, feed);
        } catch (Exception ex) {
            ErrorLogger.logDebug("Feed " + feed.getLink() + " not read: " + ex);
            return new ParseResult(ParseResult.Status.Failed, feed);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static boolean is(XmlPullParser xpp, String ns, String name) {
        // Name and namespace must both match. With namespace processing on, an element in no
        // namespace reports "" as its namespace, which is why the RSS reader passes "".
        return name.equals(xpp.getName()) && ns.equals(xpp.getNamespace());
    }

    /** Moves to the next start tag inside the element at depth; false once that element (or the document) ends. */
    static boolean nextStart(XmlPullParser xpp, int depth) throws XmlPullParserException, IOException {
        int event;
        // On END_TAG, getDepth is the depth of the element being closed, so the loop stops exactly
        // at the end tag of the element that was at depth. Start tags of deeper descendants are
        // returned too, so callers compare getDepth when they want direct children only. Example:
        // from an item at depth 3, it stops at title (4), then at enclosure (4), then returns
        // false at the item's end tag.
        while ((event = xpp.next()) != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && xpp.getDepth() == depth)) {
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
        }
        return false;
    }

    /** Reads the current title element into the feed, unless the feed has a title already. */
    static void readTitle(XmlPullParser xpp, Feed feed) throws XmlPullParserException, IOException {
        // The text is consumed even when it is discarded, so the caller's walk goes on after this
        // element.
        String title = readText(xpp);
        if (TextUtils.isEmpty(feed.getTitle())) {
            feed.setTitle(title);
        }
    }

    /** Makes the current element the item's media: link, type and length from the attributes urlAttr, type and lengthAttr. */
    static void setEnclosure(XmlPullParser xpp, FeedItem item, String urlAttr, String lengthAttr) {
        item.setEnclosureLink(attr(xpp, urlAttr));
        item.setEnclosureType(attr(xpp, "type"));
        item.setEnclosureLength(toLong(attr(xpp, lengthAttr)));
    }

    /** Gives the text of the current element (text of nested elements included) and leaves it at its end tag. */
    static String readText(XmlPullParser xpp) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        // Counts nesting from the current start tag, and 0 means its own end tag has been read.
        // next() reports CDATA as TEXT, so that text is kept. Example: "A " followed by a nested b
        // holding "B" gives "A B", while an empty or whitespace-only element gives null.
        int depth = 1;
        while (depth > 0) {
            int event = xpp.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT) {
                sb.append(xpp.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        String text = sb.toString().trim();
        return text.length() == 0 ? null : text;
    }

    static String attr(XmlPullParser xpp, String name) {
        String value = xpp.getAttributeValue(null, name);
        // Blank attributes count as missing, so callers only test for null.
        return TextUtils.isEmpty(value) ? null : value.trim();
    }

    static Long toLong(String value) {
        try {
            // Text that is not a number gives null. For example, an attribute of a single space
            // passes attr as "" and fails here.
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** itunes:duration as "H:MM:SS", "MM:SS" or seconds, in milliseconds. */
    static Integer parseDuration(String value) {
        if (value == null) {
            return null;
        }
        try {
            long seconds = 0;
            // Each colon-separated part shifts the total by 60. Example: "1:02:03" gives
            // ((1×60)+2)×60+3 = 3723 s, so 3723000 ms; "90" gives 90000; "" or "1:xx" throws and
            // gives null.
            for (String part : value.trim().split(":")) {
                seconds = seconds * 60 + Long.parseLong(part.trim());
            }
            // Capped at Integer.MAX_VALUE milliseconds, about 596 hours, so the value fits the
            // int.
            return (int) Math.min(Integer.MAX_VALUE, seconds * 1000);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static final String[] RFC822 = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm z", "EEE, d MMM yyyy"};
    private static final String[] ISO8601 = {
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    /** RSS dates (RFC 822), e.g. "Mon, 02 Dec 2024 09:00:00 GMT". */
    static Date parseRfc822(String value) {
        // Runs of whitespace are collapsed first, so "Mon,  2 Dec 2024 …" still matches the
        // single-spaced patterns, which go from full date and time down to date only.
        return value == null ? null : parseDate(value.trim().replaceAll("\\s+", " "), RFC822);
    }

    /** Atom and Dublin Core dates (ISO 8601), e.g. "2024-12-02T08:15:00+01:00" or "...Z". */
    static Date parseIso8601(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        // Reshapes the zone for the Z pattern: a trailing "Z" becomes "+0000", and "+01:00"
        // becomes "+0100".
        if (v.endsWith("Z") || v.endsWith("z")) {
            v = v.substring(0, v.length() - 1) + "+0000";
        } else if (v.length() > 19 && v.matches(".*[+-]\\d\\d:\\d\\d$")) {
            v = v.substring(0, v.length() - 3) + v.substring(v.length() - 2);
        }
        // Fractions of a second are dropped.
        v = v.replaceAll("\\.\\d+", "");
        // Example: "2024-12-02T08:15:00.250Z" becomes "2024-12-02T08:15:00+0000" and matches the
        // first pattern. A value no ISO pattern accepts is retried as RFC 822 from the untouched
        // original.
        Date date = parseDate(v, ISO8601);
        return date != null ? date : parseRfc822(value);
    }

    private static Date parseDate(String value, String[] patterns) {
        for (String pattern : patterns) {
            // Locale.US keeps English day and month names parseable whatever the device locale.
            // UTC applies to values without a zone, so "2024-12-02" is read as midnight UTC. A new
            // formatter for each pattern shares no state between calls.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(value, pos);
            // The whole string must be consumed. Example: "2024-12-02T08:15:00" fails both zoned
            // patterns and matches the third. "2024-12-02 x" parses only ten characters with the
            // date-only pattern, so it is rejected.
            if (date != null && pos.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
