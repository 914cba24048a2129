/*
 * Exercises feed syncing and link previews against the local FeedServer, which is started before
 * and stopped after every test on a port picked once per class. Syncs are triggered through Home's
 * refresh, a module list's refresh or syncManager directly. awaitSync then waits for the sync
 * status to return to 0 and runs posted main-thread work, after which getUpdatedCount and the
 * per-module row counts in the database are checked. Preview tests instead hand feed links to the
 * activity as VIEW intents and read rows from the list's adapter without storing them.
 */
package app;

import static app.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import app.feeditem.list.ExploreData;
import app.feeditem.list.FeedItemListFragment;
import app.feeditem.parser.feed.AtomParser;
import app.feeditem.parser.feed.ParseResult;
import app.feeditem.parser.feed.RssParser;
import app.server.feed.FeedServer;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.powerful.magic.spell.casting.R;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ApplicationContext app;

    @BeforeClass
    public static void pickPort() throws Exception {
        TestUtil.pickFeedPort();
    }

    @Before
    public void setUp() throws Exception {
        FeedServer.start();
        // The activity is launched without a link, so Home is the content when each test starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (ApplicationContext) activity.getApplication();
        idle();
    }

    @After
    public void tearDown() {
        FeedServer.stop();
    }

    @Test
    public void failingFeedsAreSkippedAndListsKeepTheirItems() throws Exception {
        // One feed answers 404 and another answers HTML instead of XML, so both fail while the RSS
        // and media feeds still sync.
        FeedServer.setStatus("/atom.xml", 404);
        FeedServer.setContent("/rdf.xml", "<html><body>Moved</body></html>");
        ((ExploreData) content()).onRefresh();
        awaitSync();
        // 5 = 3 RSS items in module 2 + 2 media items in module 5; the two failing modules, 3 and
        // 4, store nothing.
        assertEquals(5, app.syncManager.getUpdatedCount());
        assertEquals(3, stored(2L));
        assertEquals(0, stored(3L));
        assertEquals(0, stored(4L));
        assertEquals(2, stored(5L));

        // The RSS module's own refresh, now that its feed is gone: the list keeps its rows.
        activity.openModule("Feed", 2L, null, true, false);
        idle();
        FeedItemListFragment list = (FeedItemListFragment) content();
        // Waits for the list to show the three stored rows before its feed is made to fail.
        await(() -> list.adapter != null && rows(list).size() == 3);
        FeedServer.setStatus("/rss.xml", 404);
        // This refresh meets a 404 and adds nothing, and the list must keep its three rows rather
        // than be emptied.
        list.onRefresh();
        awaitSync();
        assertEquals(0, app.syncManager.getUpdatedCount());
        await(() -> rows(list).size() == 3);
        assertEquals(3, stored(2L));
    }

    @Test
    public void feedLinksOfferedToTheAppPreviewEachFormatWithoutStoring() throws Exception {
        // A link that starts the app shows its preview over Home, titled by the link's title.
        controller = Robolectric.buildActivity(MainActivity.class,
                view("/rss.xml", "application/rss+xml").putExtra(Intent.EXTRA_TITLE, "Candles")).setup();
        // Rebuilds the activity with a VIEW intent so the link is the one it starts with;
        // preview(null, ...) reads that intent.
        activity = controller.get();
        List<FeedItem> rss = preview(null, 3);
        // The action bar title comes from the EXTRA_TITLE given with the link.
        assertEquals("Candles", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Candle spell for a calm home", rss.get(0).getTitle());
        assertEquals(url("/media/candle.jpg"), rss.get(0).getThumbnail());
        assertEquals("Light a white candle and name the room you want at peace.", rss.get(0).getSnippet());

        // Later links reach the running activity through newIntent, and each preview is waited for
        // by its own link.
        List<FeedItem> atom = preview(view("/atom.xml", "application/atom+xml"), 3);
        FeedItem lavender = find(atom, "Lavender sachet");
        assertEquals(1733123700000L, lavender.getPubDate().getTime()); // 2024-12-02T08:15:00+01:00
        assertEquals("Sew dried lavender into blue cloth for restful sleep.", lavender.getSnippet());

        List<FeedItem> rdf = preview(view("/rdf.xml", "application/rdf+xml"), 2);
        assertEquals(url("/crystals/amethyst"), find(rdf, "Amethyst on the windowsill").getLink());

        List<FeedItem> media = preview(view("/media.xml", "application/rss+xml"), 2);
        FeedItem chant = find(media, "Morning protection chant");
        assertEquals(url("/media/protection-chant.mp3"), chant.getEnclosureLink());
        assertEquals("audio/mpeg", chant.getEnclosureType());
        // The enclosure length must match the size FeedServer serves for the file.
        assertEquals(Long.valueOf(FeedServer.MEDIA_SIZE), chant.getEnclosureLength());
        assertEquals(Integer.valueOf(312000), chant.getEnclosureDuration());
        FeedItem ritual = find(media, "Full moon ritual (video)");
        assertEquals(Integer.valueOf(3725000), ritual.getEnclosureDuration());
        assertEquals(url("/media/full-moon.jpg"), ritual.getThumbnail());

        // Previewing stored none of the items, so the database holds nothing.
        assertTrue(app.database.getAllItems(100, 0).isEmpty());
    }

    @Test
    public void unchangedFeedAddsNothingAndChangedFeedOnlyItsNewItems() throws Exception {
        // The first sync of module 2's feed stores its 3 items; the second, against the same
        // content, adds none.
        app.syncManager.syncFeed(2L, true);
        awaitSync();
        assertEquals(3, app.syncManager.getUpdatedCount());
        app.syncManager.syncFeed(2L, true);
        awaitSync();
        assertEquals(0, app.syncManager.getUpdatedCount());

        // One new item without a guid (keyed by its link) and a changed title on a known one.
        String rss = new String(Files.readAllBytes(Paths.get("stubs/feeds/rss.xml")), StandardCharsets.UTF_8)
                .replace("${feed.port}", String.valueOf(FeedServer.port()))
                .replace("Salt circle basics", "Salt circle basics, revised")
                .replaceFirst("<item>", "<item><title>Sigil &amp; seal</title><link>/posts/sigil</link></item><item>");
        // In the served feed, the renamed item keeps its guid and is not new, while the added one
        // is keyed by its link. So only 1 item is added, and module 2 holds 3 + 1 = 4.
        FeedServer.setContent("/rss.xml", rss);
        app.syncManager.syncFeed(2L, true);
        awaitSync();
        assertEquals(1, app.syncManager.getUpdatedCount());
        assertEquals(4, stored(2L));
        // The same items again, after the stored ETag no longer matches: still nothing new.
        FeedServer.setContent("/rss.xml", rss + "\n");
        app.syncManager.syncAll(true);
        awaitSync();
        // 7 = 3 Atom + 2 RDF + 2 media from the feeds synced here for the first time, as their
        // previews show, plus 0 from RSS.
        assertEquals(7, app.syncManager.getUpdatedCount());
        assertEquals(4, stored(2L));
        // The guid-less item's relative link is stored resolved against the feed's server, and the
        // &amp; entity in its title is decoded.
        assertEquals(url("/posts/sigil"), find(app.database.getModuleItems(2L, 100, 0), "Sigil & seal").getLink());
    }

    @Test
    public void parsersRejectOtherFormatsAndAnswerNoChangeForAnUnchangedFeed() {
        Feed feed = new Feed();
        feed.setLink(url("/atom.xml"));
        // The RSS parser reports Failed for an Atom document.
        assertEquals(ParseResult.Status.Failed, new RssParser(app).parse(feed).getStatus());
        ParseResult result = new AtomParser(app).parse(feed);
        assertEquals(ParseResult.Status.Success, result.getStatus());
        assertEquals("Herbal Charms", result.getFeed().getTitle());
        // The first parse left the server's ETag on feed, so asking again with that tag yields
        // NoChange.
        assertEquals(ParseResult.Status.NoChange, new AtomParser(app).parse(feed).getStatus());
        feed.setLink(url("/missing.xml"));
        // The tag is cleared so the request for the missing path carries none from the Atom feed,
        // and the 404 is reported as Failed.
        feed.setETag(null);
        assertEquals(ParseResult.Status.Failed, new AtomParser(app).parse(feed).getStatus());
    }

    // A feed link as another app offers it; the app's manifest takes it to MainActivity.
    private Intent view(String path, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url(path)), type);
        // Checks that the manifest routes such a link to MainActivity, so the test enters the app
        // the way a real link does.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    // Hands the link to the running app (null: the one it started with) and waits for the preview's rows.
    private List<FeedItem> preview(Intent link, int count) {
        if (link != null) {
            controller.newIntent(link);
        }
        // The link to wait for is the activity's current intent data, so with null it is the start
        // link.
        String url = activity.getIntent().getData().toString();
        await(() -> {
            FeedItemListFragment list = (FeedItemListFragment) content();
            // Matching previewLink keeps the previous preview's rows from being taken for this
            // one, and the exact count waits for all rows.
            return url.equals(list.previewLink) && list.adapter != null && rows(list).size() == count;
        });
        return rows((FeedItemListFragment) content());
    }

    /**
     * Adapter lists may hold null entries, which are not items.
     */
    private static List<FeedItem> rows(FeedItemListFragment list) {
        List<FeedItem> rows = new ArrayList<FeedItem>();
        for (FeedItem item : list.adapter.getItems()) {
            if (item != null) {
                rows.add(item);
            }
        }
        return rows;
    }

    private static FeedItem find(List<FeedItem> items, String title) {
        for (FeedItem item : items) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        // fail throws, so the null return is never reached.
        fail("no item " + title);
        return null;
    }

    private int stored(long moduleId) {
        return app.database.getModuleItems(moduleId, 100, 0).size();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + FeedServer.port() + path;
    }

    /**
     * Status 0 means no sync is running; idling afterwards applies the results the sync posted to
     * the main thread.
     */
    private void awaitSync() throws InterruptedException {
        await(() -> app.getSyncStatus() == 0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
