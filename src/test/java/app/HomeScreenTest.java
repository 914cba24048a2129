/*
 * Drives MainActivity under Robolectric and checks the Home grid of module tiles: titles, unread
 * badges, taps, long-press sheets, options-menu dialogs, sorting, search, pull-to-refresh, toolbar
 * hiding and stable ids. Tests that need badges insert unread feed items straight into the app
 * database before launching the activity. The grid is then read back only through the view holders
 * the RecyclerView has bound. Helpers find the Home fragment in the main content frame, turn bound
 * cards into titles and badge texts, and read the newest dialog through ShadowDialog. Main-looper
 * time is advanced between UI actions so that posted work runs.
 */
package app;

import static app.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.explore.list.HomeGridAdapter;
import app.feeditem.dialog.ThemedBottomSheetDialog;
import app.feeditem.list.ExploreData;
import app.feeditem.list.FeedItemListFragment;
import app.server.feed.FeedServer;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.powerful.magic.spell.casting.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The Home screen (ExploreData + HomeGridAdapter) reached through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Expected tile titles in their default order; tests compare against this after any action
     * that must leave the grid as it started.
     */
    private static final List<String> ALL = Arrays.asList("Forum", "RSS News", "Atom Blog", "RDF Digest", "Podcasts", "Blogs", "Unread News");
    /**
     * Taken in setUp rather than from the activity, so that add() can write to the database before
     * any launch.
     */
    private ApplicationContext app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    // Unread items: 2 in the RSS feed (module 2), 1 in Atom (module 3), 1 in Podcasts (module 5).
    private void seed() {
        add(1L, "a", "b");
        add(2L, "c");
        add(4L, "d");
    }

    /**
     * The guid doubles as the title and as the end of a loopback link, so add(2L, "c") yields one
     * item titled c. If no feed carries feedId, nothing is inserted and no error is raised.
     */
    private void add(long feedId, String... guids) {
        List<FeedItem> items = new ArrayList<FeedItem>();
        for (String guid : guids) {
            FeedItem item = new FeedItem();
            item.setGuid(guid);
            item.setTitle(guid);
            item.setLink("http://127.0.0.1/" + guid);
            items.add(item);
        }
        // Every feed is scanned rather than looked up by id, so two feeds sharing an id would each
        // receive the same list.
        for (Feed feed : app.database.getFeeds()) {
            if (feed.getFeedId() == feedId) {
                app.database.insertFeedItems(feed, items);
            }
        }
    }

    private void launch() {
        // Builds a fresh activity on every call and replaces the field, so a second launch in a
        // test checks what survives a restart.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Titles appear only once the RecyclerView has laid out and bound cards, so an empty
        // titles() list means the grid is not ready yet.
        await(() -> home() != null && home().items != null && titles().size() > 0);
    }

    private ExploreData home() {
        Fragment f = content();
        // Null while another fragment fills the frame; conditions use this to detect a return to
        // Home.
        return f instanceof ExploreData ? (ExploreData) f : null;
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    private List<HomeGridAdapter.CardHolder> cards() {
        // Only positions with a bound CardHolder count. Header, footer and divider rows use other
        // holder types, and unbound positions give null, so they are all skipped.
        RecyclerView rv = home().recyclerView;
        List<HomeGridAdapter.CardHolder> cards = new ArrayList<HomeGridAdapter.CardHolder>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h instanceof HomeGridAdapter.CardHolder) {
                cards.add((HomeGridAdapter.CardHolder) h);
            }
        }
        return cards;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (HomeGridAdapter.CardHolder c : cards()) {
            titles.add(c.titleView.getText().toString());
        }
        return titles;
    }

    /**
     * Returns the first card with that exact title, or null; badge() and longPress() need a title
     * that is currently bound.
     */
    private HomeGridAdapter.CardHolder card(String title) {
        for (HomeGridAdapter.CardHolder c : cards()) {
            if (title.equals(c.titleView.getText().toString())) {
                return c;
            }
        }
        return null;
    }

    private String badge(String title) {
        // A null badge text means no unread count is shown, which the tests expect for tiles with
        // nothing unread.
        return card(title).badge.getBadgeText();
    }

    /**
     * Idling after the long click lets the sheet show; idling after the menu click lets the
     * action's posted work run before the caller checks the result.
     */
    private void longPress(String title, int menuId) {
        card(title).itemView.performLongClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ThemedBottomSheetDialog && sheet.isShowing());
        sheet.findViewById(menuId).performClick();
        idle();
    }

    /**
     * Returns whatever dialog opened last; callers cast it to the dialog type that menu item is
     * expected to open.
     */
    private Dialog menuDialog(int menuId) {
        shadowOf(activity).clickMenuItem(menuId);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        // Runs 50 ms of main-looper time, enough for posted clicks and dialog shows in these
        // tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }


    private void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; the event is placed at the view's horizontal
        // centre and the given y.
        MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2f, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void tilesShowSubscribedModulesWithUnreadBadges() {
        seed();
        launch();
        assertEquals(ALL, titles());
        assertEquals(R.layout.home_list_item_square, home().adapter.itemLayout);
        // Badge counts load after the titles, so the first one is awaited. Once RSS News shows 2
        // (guids a and b), the others are already set.
        await(() -> "2".equals(badge("RSS News")));
        assertEquals("1", badge("Atom Blog"));
        assertEquals("1", badge("Podcasts"));
        assertEquals("1", badge("Blogs"));       // group of feeds 2 and 3
        assertEquals("2", badge("Unread News")); // query FeedId = 1 AND IsRead = 0
        assertNull(badge("RDF Digest"));
        assertNull(badge("Forum"));
        // The last image of a tile, shown when no other loads, is a placeholder chosen by the name.
        Set<String> placeholders = new HashSet<String>();
        for (ExploreData.ExploreItem item : home().items) {
            if (item.shortcuts != null) {
                placeholders.add(item.shortcuts.get(item.shortcuts.size() - 1));
            }
        }
        // Collecting only the final shortcut of each tile and finding more than one value shows
        // the placeholder differs between tiles.
        assertTrue(placeholders.size() > 1);
    }

    @Test
    public void tapOpensTheModuleAndBackReturnsHome() {
        launch();
        card("RSS News").itemView.performClick();
        await(() -> content() instanceof FeedItemListFragment);
        // RSS News opens as module 2, which matches the module numbering used in seed().
        assertEquals("Feed", content().getArguments().getString("DisplayType"));
        assertEquals(2L, content().getArguments().getLong("ModuleId"));
        activity.onBackPressed();
        await(() -> home() != null && titles().equals(ALL));
    }

    @Test
    public void longPressMarksReadAndPinsToTop() {
        seed();
        launch();
        // Waiting for this badge ensures the query count is loaded before the sheet is opened.
        await(() -> "2".equals(badge("Unread News")));
        card("Unread News").itemView.performLongClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Not explorable: no unsubscribe; not pinned: no remove-from-top.
        assertNull(sheet.findViewById(R.id.home_context_menu_unsubscribe));
        assertNull(sheet.findViewById(R.id.home_context_menu_remove_from_top));
        sheet.findViewById(R.id.home_context_menu_mark_all_read).performClick();
        // markQueryRead: the query's items only, which are the RSS feed's.
        await(() -> badge("Unread News") == null && badge("RSS News") == null);
        assertFalse(sheet.isShowing());
        // Atom's single unread item is outside the query, so marking the query read leaves it
        // untouched.
        assertEquals("1", badge("Atom Blog"));

        // Pinning moves Podcasts to index 0; removing the pin must restore the exact default
        // order, not just move the tile down.
        longPress("Podcasts", R.id.home_context_menu_sticky_on_top);
        await(() -> titles().get(0).equals("Podcasts"));
        longPress("Podcasts", R.id.home_context_menu_remove_from_top);
        await(() -> titles().equals(ALL));
    }

    @Test
    public void unsubscribeAfterConfirmRemovesTheTileForGood() {
        seed();
        launch();
        longPress("Atom Blog", R.id.home_context_menu_unsubscribe);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof cn.pedant.SweetAlert.SweetAlertDialog);
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Seven tiles minus the unsubscribed one leaves six.
        await(() -> !titles().contains("Atom Blog") && titles().size() == 6);
        assertTrue(app.database.getModuleItems(3L, 10, 0).isEmpty()); // cleanUpFeeds
        // Relaunching shows the removal is stored, and the RSS feed's two unread items are not
        // affected by it.
        launch();
        assertFalse(titles().contains("Atom Blog"));
        assertEquals("2", badge("RSS News"));
    }

    @Test
    public void optionsMenuSwitchesLayoutAndMarksAllRead() {
        seed();
        launch();
        menuDialog(R.id.menu_layout);
        await(() -> home().adapter.itemLayout == R.layout.home_list_item_circle && titles().equals(ALL));
        // The stored layout value 1 is what the circle layout reads back after the relaunch below.
        assertEquals(1, app.preferences.getHomeLayout());

        AlertDialog confirm = (AlertDialog) menuDialog(R.id.menu_mark_all_read);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> badge("RSS News") == null && badge("Unread News") == null);
        // Each title is passed as the assertion message, so a failure names the tile that still
        // shows a badge.
        for (String title : ALL) {
            assertNull(title, badge(title));
        }

        launch(); // kept across restarts
        assertEquals(R.layout.home_list_item_circle, home().adapter.itemLayout);
    }

    @Test
    public void sortPutsUnreadFirstAndSearchFiltersTiles() throws Exception {
        seed();
        launch();
        AlertDialog sort = (AlertDialog) menuDialog(R.id.menu_sortby);
        // Picks list position 1. Against ALL, only Podcasts, with one unread item, and RDF Digest,
        // with none, swap places.
        sort.getListView().performItemClick(null, 1, 1);
        await(() -> app.preferences.getHomeSortBy() == 1
                && titles().equals(Arrays.asList("Forum", "RSS News", "Atom Blog", "Podcasts", "RDF Digest", "Blogs", "Unread News")));

        // search mode 1: the icon, not the bar
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar_search).getVisibility());
        assertTrue(home().searchMenuItem.isVisible());
        // on a white action bar the search icon is grey
        app.themeManager.getTheme().ActionBarBgColor = "#FFFFFF";
        activity.invalidateOptionsMenu();
        idle();
        assertEquals(activity.getColor(R.color.grey600), TestUtil.tint(home().searchMenuItem));
        home().searchMenuItem.expandActionView();
        home().searchView.setQuery("blog", false);
        // Both Atom Blog and Blogs contain the query despite the case difference.
        await(() -> titles().equals(Arrays.asList("Atom Blog", "Blogs")));
        // Two cards plus header and footer make four adapter items; position 3 is the footer.
        assertEquals(4, home().adapter.getItemCount()); // header and footer kept
        GridLayoutManager grid = (GridLayoutManager) home().recyclerView.getLayoutManager();
        assertEquals(grid.getSpanCount(), grid.getSpanSizeLookup().getSpanSize(3)); // the footer spans the row
        home().searchView.setQuery("", false);
        // Clearing the query brings back all seven tiles.
        await(() -> titles().size() == 7);
    }

    @Test
    public void pullToRefreshSyncsAndTheBroadcastReloadsBadges() throws Exception {
        // The finally block stops the server even when an assertion or wait fails.
        FeedServer.start();
        try {
            launch();
            assertNull(badge("RSS News"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            SwipeRefreshLayout swipe = home().swipeRefresh;
            // Down at 10, then moves to 60 and 600, give a pull distance large enough to start the
            // refresh before the finger lifts.
            touch(swipe, MotionEvent.ACTION_DOWN, 10);
            touch(swipe, MotionEvent.ACTION_MOVE, 60);
            touch(swipe, MotionEvent.ACTION_MOVE, 600);
            touch(swipe, MotionEvent.ACTION_UP, 600);
            assertTrue(swipe.isRefreshing()); // the list at its top lets the pull through
            // The spinner's end-of-animation call (not run under Robolectric) is the fragment's onRefresh.
            home().onRefresh();
            // No items were seeded in this test, so the counts of 3 and 2 can only come from the
            // sync, and a status of 0 confirms it has finished.
            await(() -> app.getSyncStatus() == 0 && "3".equals(badge("RSS News")) && "2".equals(badge("Podcasts")));
        } finally {
            FeedServer.stop();
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void scrollingUpHidesAndDownShowsTheToolbar() {
        // The short 300dp screen makes the grid taller than the viewport, so a 150-pixel scroll is
        // possible.
        launch();
        RecyclerView rv = home().recyclerView;
        assertTrue(activity.isToolbarVisible());
        // Wrapping scrollBy between a down and a cancel lets the scroll count as a user gesture. A
        // positive scroll hides the toolbar, and scrolling back shows it.
        touch(rv, MotionEvent.ACTION_DOWN, 10);
        rv.scrollBy(0, 150);
        touch(rv, MotionEvent.ACTION_CANCEL, 10);
        assertFalse(activity.isToolbarVisible());
        touch(rv, MotionEvent.ACTION_DOWN, 10);
        rv.scrollBy(0, -150);
        touch(rv, MotionEvent.ACTION_CANCEL, 10);
        assertTrue(activity.isToolbarVisible());
    }

    @Test
    public void dividerBetweenTilesGetsItsOwnStableId() {
        launch();
        ExploreData home = home();
        List<ExploreData.ExploreItem> items = new ArrayList<ExploreData.ExploreItem>(home.items);
        // Inserts the divider entry at index 3, between the third and fourth tiles.
        items.add(3, home.new ExploreItem("", null, null, null, null, true, null, false, null, false));
        home.adapter.setItems(items);
        await(() -> titles().equals(ALL));
        HashSet<Long> ids = new HashSet<Long>();
        for (int i = 0; i < home.adapter.getItemCount(); i++) {
            ids.add(home.adapter.getItemId(i));
        }
        // One id per adapter position with no duplicates, so the divider's id collides with no
        // tile's.
        assertEquals(items.size(), ids.size());
        assertNotNull(card("Forum"));
    }
}
