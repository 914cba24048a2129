/*
 * Drives enclosure downloads end to end. Items are inserted into feed 4 and the Media module (id
 * 5) is opened. Downloads are then started, paused, resumed and deleted through a row's long-press
 * menu, and checked both in the download tracker and in the row's icon and progress views. Two
 * servers supply media: the shared FeedServer, started once per class on a freshly picked port,
 * which serves whole files, and a per-test socket that answers only part of a file and keeps the
 * connection open. A download against that socket stays in progress until drop() resets its
 * connections.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.explore.list.FeedAdapter;
import app.feeditem.list.FeedItemListFragment;
import app.server.feed.FeedServer;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.powerful.magic.spell.casting.R;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private MainActivity activity;
    private ApplicationContext app;
    private DownloadTracker tracker;
    private DownloadManager manager;
    // Answers 400 of 1000 bytes and then holds the connection: a download that stays at 40%.
    private ServerSocket stall;
    /**
     * Holds the sockets the accept thread has taken. The list is synchronized because that thread
     * adds to it while the test thread copies and clears it.
     */
    private final List<Socket> held = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void server() throws Exception {
        TestUtil.pickFeedPort();
        FeedServer.start();
    }

    @AfterClass
    public static void stopServer() {
        FeedServer.stop();
    }

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplication();
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        manager = ExoDownLoadManger.getSingle().getDownloadManager();
        // Robolectric's network is not validated, which the manager's network requirement asks for.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Callbacks registered before the change would not hear of the new capability, so each one
        // is told directly.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
        // Port 0 lets the system pick a free port, and stalled() builds its URL from whatever port
        // was bound.
        stall = new ServerSocket(0);
        new Thread(() -> {
            try {
                // Loops until close() closes the server socket; accept then throws, and the empty
                // catch ends the thread.
                while (true) {
                    Socket s = stall.accept();
                    held.add(s);
                    OutputStream out = s.getOutputStream();
                    // Declares 1000 bytes but sends only 400, so the downloader sees 400 / 1000 =
                    // 40% and then waits on a read that never returns.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes());
                    out.write(new byte[400]);
                    out.flush();
                }
            } catch (Exception closed) {
            }
        }).start();
    }

    @After
    public void close() throws Exception {
        // The server is closed first so that no new connection arrives while the held ones are
        // reset.
        stall.close();
        drop();
    }

    private void drop() throws Exception {
        // Iterates a copy so the accept thread can still add sockets while these are closed.
        for (Socket s : new ArrayList<>(held)) {
            s.setSoLinger(true, 0); // a reset, not an early end of the media
            s.close();
        }
        held.clear();
    }

    /**
     * Inserts an audio enclosure item into feed 4, whose items show in the Media module 5. The
     * title doubles as the guid, so a repeated title within a test adds no new item.
     */
    private FeedItem add(String title, String url) {
        FeedItem item = new FeedItem();
        item.setGuid(title);
        item.setTitle(title);
        item.setPubDate(new Date());
        item.setEnclosureLink(url);
        item.setEnclosureType("audio/mpeg");
        app.database.insertFeedItems(app.database.getFeed(4L), Collections.singletonList(item));
        return item;
    }

    private String served(String name) {
        return "http://127.0.0.1:" + FeedServer.port() + "/media/" + name + ".mp3";
    }

    private String stalled() {
        return "http://127.0.0.1:" + stall.getLocalPort() + "/media/slow.mp3";
    }

    /**
     * Every wait idles at least 1250 ms of looper time before the condition can pass, so work the
     * app posts with a delay has run by then.
     */
    private void settle(BooleanSupplier until) throws Exception {
        TestUtil.await(1250, until);
    }

    /**
     * Opens the module as the content fragment and returns it only once neither its load task nor
     * its refresh task is pending, so its adapter already holds the inserted items.
     */
    private FeedItemListFragment open(String type, long moduleId) throws Exception {
        activity.openModule(type, moduleId, null, true, false);
        settle(() -> current().loadTask == null && current().refreshTask == null);
        return current();
    }

    private FeedItemListFragment current() {
        // The content frame's fragment is found by this tag; the cast throws if that fragment is
        // not a FeedItemListFragment.
        return (FeedItemListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /**
     * Returns null when no item has the title or its view holder is not bound yet. Callers inside
     * settle then throw, and await treats that as not yet.
     */
    private FeedAdapter.ItemViewHolder row(FeedItemListFragment f, String title) {
        List<FeedItem> items = f.adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && title.equals(items.get(i).getTitle())) {
                return (FeedAdapter.ItemViewHolder) f.recyclerView.findViewHolderForAdapterPosition(i);
            }
        }
        return null;
    }

    // Long-presses the row; taps the menu entry unless 0.
    private View menu(FeedItemListFragment f, String title, int entry) throws Exception {
        row(f, title).itemView.performLongClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The sheet is returned even when an entry is tapped, so tests can check which entries
        // were offered before the tap.
        if (entry != 0) sheet.findViewById(entry).performClick();
        return sheet;
    }

    /**
     * Gives -1 when the tracker knows no download for the URL.
     */
    private int state(String url) {
        Download d = tracker.getDownload(url);
        return d == null ? -1 : d.state;
    }

    private static int icon(ImageView view) {
        // Returns the resource id the drawable was created from, as Robolectric's shadow records
        // it, so icons compare by id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void downloadFromItemMenuStoresTheEnclosureAndRowShowsItDone() throws Exception {
        FeedItem item = add("Chant", served("chant"));
        FeedItemListFragment f = open("Media", 5);
        menu(f, "Chant", R.id.menu_media_download);
        // Runs the posted work that shows the snackbar before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Downloading: Chant", snack.getText().toString());
        Download d = tracker.getDownload(served("chant"));
        // The request is keyed by the item's database id, which the insert in add() set on this
        // same FeedItem.
        assertEquals(item.getFeedItemId().toString(), d.request.id);
        assertEquals(served("chant"), d.request.uri.toString());

        settle(() -> state(served("chant")) == Download.STATE_COMPLETED);
        // Completion is also checked by size: all of FeedServer.MEDIA_SIZE must have arrived.
        assertEquals(FeedServer.MEDIA_SIZE, tracker.getDownload(served("chant")).getBytesDownloaded());
        FeedAdapter.ItemViewHolder h = row(f, "Chant");
        assertEquals(R.drawable.arrow_down_circle_outline, icon(h.downloadIcon));
        assertEquals(View.GONE, h.downloadProgress.getVisibility());
        // Entry 0 only opens the menu, to see that a finished download offers deletion.
        assertNotNull(menu(f, "Chant", 0).findViewById(R.id.menu_delete));
    }

    @Test
    public void rowShowsQueuedThenDownloadingWithItsPercentage() throws Exception {
        add("Slow", stalled());
        FeedItemListFragment f = open("Media", 5);
        // With downloads paused, the new request cannot start and stays queued, which the row
        // shows as a clock icon.
        manager.pauseDownloads();
        menu(f, "Slow", R.id.menu_media_download);
        settle(() -> state(stalled()) == Download.STATE_QUEUED);
        assertEquals(R.drawable.clock_check_outline, icon(row(f, "Slow").downloadIcon));

        manager.resumeDownloads();
        // 400 of 1000 bytes from the stalling socket gives 40%. The second wait lets the row catch
        // up with the tracker.
        settle(() -> tracker.getDownload(stalled()).getPercentDownloaded() == 40f);
        settle(() -> row(f, "Slow").downloadProgress.getVisibility() == View.VISIBLE);
        FeedAdapter.ItemViewHolder h = row(f, "Slow");
        assertEquals(40.0, h.downloadProgress.getProgress(), 0.01);
        assertEquals(R.drawable.arrow_down_circle_outline_down, icon(h.downloadIcon));
    }

    @Test
    public void itemMenuPausesResumesAndDeletesTheDownload() throws Exception {
        add("Hold", stalled());
        FeedItemListFragment f = open("Media", 5);
        menu(f, "Hold", R.id.menu_media_download);
        settle(() -> state(stalled()) == Download.STATE_DOWNLOADING);
        // While downloading, the sheet offers pause but neither resume nor a new download.
        View sheet = menu(f, "Hold", R.id.menu_pause);
        assertNull(sheet.findViewById(R.id.menu_resume));
        assertNull(sheet.findViewById(R.id.menu_media_download));
        // The download thread is blocked on the held socket; resetting it ends the read so the
        // paused download can settle as stopped.
        drop();
        settle(() -> state(stalled()) == Download.STATE_STOPPED);
        // 1 is the stop reason left by the pause entry; after resuming it is STOP_REASON_NONE
        // again.
        assertEquals(1, tracker.getDownload(stalled()).stopReason);

        // The resumed download reconnects to the stalling socket, so it runs again and stays
        // there.
        assertNull(menu(f, "Hold", R.id.menu_resume).findViewById(R.id.menu_pause));
        settle(() -> state(stalled()) == Download.STATE_DOWNLOADING);
        assertEquals(Download.STOP_REASON_NONE, tracker.getDownload(stalled()).stopReason);

        menu(f, "Hold", R.id.menu_delete);
        // The deleted download is again blocked on a held socket, and resetting it lets the
        // removal finish.
        drop();
        settle(() -> tracker.getDownload(stalled()) == null);
        // The row hides its download area once the tracker no longer knows the URL.
        settle(() -> row(f, "Hold").downloadWrap.getVisibility() == View.GONE);
    }

    @Test
    public void downloadsModuleListsTheItemsWithDownloads() throws Exception {
        // Two items have enclosures but only one is downloaded, so the Downloads module must list
        // only that one.
        add("Kept", served("kept"));
        add("Other", served("other"));
        FeedItemListFragment media = open("Media", 5);
        menu(media, "Kept", R.id.menu_media_download);
        settle(() -> state(served("kept")) == Download.STATE_COMPLETED);
        TestUtil.tapMenu(activity, R.id.menu_downloads);
        // The Downloads module replaces the Media fragment, so the wait holds out for a different
        // fragment that has finished loading.
        settle(() -> current() != media && current().loadTask == null);
        FeedItemListFragment f = current();
        // Null adapter entries are not items and are dropped before titles are compared.
        assertEquals(Arrays.asList("Kept"), f.adapter.getItems().stream().filter(Objects::nonNull)
                .map(FeedItem::getTitle).collect(Collectors.toList()));
    }

    @Test
    public void resumeQueuesAFailedDownloadAgain() throws Exception {
        // With no retries allowed, the 404 below fails the download at once.
        manager.setMinRetryCount(0);
        FeedServer.setStatus("/media/late.mp3", 404);
        add("Late", served("late"));
        FeedItemListFragment f = open("Media", 5);
        menu(f, "Late", R.id.menu_media_download);
        settle(() -> state(served("late")) == Download.STATE_FAILED);
        // After reset the resumed request completes. So resume is offered for a failed download
        // and queues it again, rather than leaving it failed.
        FeedServer.reset();
        assertNull(menu(f, "Late", R.id.menu_resume).findViewById(R.id.menu_pause));
        settle(() -> state(served("late")) == Download.STATE_COMPLETED);
    }
}
