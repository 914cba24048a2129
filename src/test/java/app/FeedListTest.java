/*
 * Drives the feed item list of MainActivity end to end under Robolectric. One feed server runs for
 * the whole class, while each test launches a fresh activity, stores items straight into the app
 * database with add(), opens a module with openModule() and acts on the FeedItemListFragment found
 * under the tag ContentFrameFragment. Helpers wrap each user action (item menu, options item,
 * snackbar undo) and end with settle(), which waits until the current fragment has no load or
 * refresh task, so assertions read a finished list. stored() reads items back from the database,
 * so checks see what was persisted rather than the objects the test built.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.explore.list.FeedAdapter;
import app.feeditem.list.FeedItemListFragment;
import app.feeditem.list.PlaybackSpeedDialog;
import app.feeditem.model.Constants.FeedDisplayType;
import app.server.feed.FeedServer;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.powerful.magic.spell.casting.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    /**
     * Kept so that tests can drive lifecycle steps such as pause().resume() on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The application object, which gives the tests direct access to the database, settings and
     * feed store that the activity uses.
     */
    private ApplicationContext app;

    @BeforeClass
    public static void server() throws Exception {
        // The port is chosen before the server starts; add() builds enclosure links from
        // FeedServer.port(), so both must agree.
        TestUtil.pickFeedPort();
        FeedServer.start();
    }

    @AfterClass
    public static void stopServer() {
        FeedServer.stop();
    }

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the activity is ready
        // for openModule before each test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (ApplicationContext) activity.getApplication();
    }

    // Stores n items (newest first: "<name> 0" is the newest) in a feed; feed 4 items carry an audio enclosure.
    private List<FeedItem> add(long feedId, int n, String name) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            FeedItem item = new FeedItem();
            item.setGuid(name + i);
            item.setTitle(name + " " + i);
            item.setLink("http://example.org/" + name + i);
            // Each item is i+1 minutes older than now, so index 0 is the newest; for example, item
            // 2 is dated three minutes ago.
            item.setPubDate(new Date(System.currentTimeMillis() - 60000L * (i + 1)));
            // Only feed 4 gets audio enclosures with a duration of 60000, which is the end
            // position the played toggle is expected to jump to.
            if (feedId == 4) {
                item.setEnclosureLink("http://127.0.0.1:" + FeedServer.port() + "/media/" + name + i + ".mp3");
                item.setEnclosureType("audio/mpeg");
                item.setEnclosureDuration(60000);
            }
            items.add(item);
        }
        // Inserts under the stored feed row; the returned list holds the test's own objects, so
        // stored() must be used to see the database state.
        app.database.insertFeedItems(app.database.getFeed(feedId), items);
        return items;
    }

    private void settle(BooleanSupplier until) {
        // Every wait in this class passes the same limit of 750 to TestUtil.await.
        TestUtil.await(750, until);
    }

    private void settle() {
        settle(() -> {
            FeedItemListFragment f = current();
            // The list counts as settled when no list fragment is showing, or when the shown one
            // has neither a load task nor a refresh task.
            return f == null || (f.loadTask == null && f.refreshTask == null);
        });
    }

    private FeedItemListFragment current() {
        // The fragment is looked up again on every call, because actions such as search or going
        // to the channel replace it.
        return (FeedItemListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    private FeedItemListFragment open(String type, long moduleId) {
        activity.openModule(type, moduleId, null, true, false);
        settle();
        return current();
    }

    private List<FeedItem> shown(FeedItemListFragment f) {
        List<FeedItem> items = new ArrayList<>();
        // getItems() holds null entries for the header and ad slots, so they are dropped here;
        // indices from shown() therefore differ from adapter positions.
        for (FeedItem item : f.adapter.getItems()) {
            if (item != null) items.add(item);
        }
        return items;
    }

    private int position(FeedItemListFragment f, String title) {
        List<FeedItem> items = f.adapter.getItems();
        // Returns the adapter position, counting header and ad slots, or -1 when no row has the
        // title; a deleted row is checked against -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && title.equals(items.get(i).getTitle())) return i;
        }
        return -1;
    }

    private FeedAdapter.ItemViewHolder row(FeedItemListFragment f, String title) {
        int p = position(f, title);
        // Scrolling first makes the RecyclerView bind a holder for that position, and the 100 ms
        // idle lets layout run; an off-screen position would otherwise have no holder to return.
        f.recyclerView.scrollToPosition(p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (FeedAdapter.ItemViewHolder) f.recyclerView.findViewHolderForAdapterPosition(p);
    }

    private FeedItem stored(FeedItem item) {
        // Reads the database copy of the item, not the object the test still holds.
        return app.database.refreshItems(Collections.singletonList(item)).get(0);
    }

    // Long-presses the row and taps the entry of the item menu (bottom sheet).
    private void itemMenu(FeedItemListFragment f, String title, int entry) {
        // The long press opens the item menu as a dialog, and the entry is then found by its id on
        // the latest dialog.
        row(f, title).itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        settle();
    }

    private void option(FeedItemListFragment f, int id) {
        // Calls the fragment's handler directly with a fake menu item instead of opening the
        // options menu.
        f.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    // Scrolls to the last row and waits for the next page (or the end of the list).
    private void more(FeedItemListFragment f, int rows) {
        // Scrolling to the last adapter position starts loading the next page; the wait ends once
        // enough rows are shown or the fragment reports endReached.
        f.recyclerView.scrollToPosition(f.adapter.getItemCount() - 1);
        settle(() -> shown(f).size() >= rows || f.endReached);
    }

    private void markAllRead(FeedItemListFragment f) {
        option(f, R.id.menu_mark_all_read);
        // The confirmation dialog appears only when the setting asks for it, so the helper works
        // with the setting on or off.
        if (app.settings.isConfirmMarkAllRead()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
    }

    private void undo() {
        // Undo is the action button of the snackbar shown after a delete or a delete all.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        settle();
    }

    @Test
    public void listShowsTheModuleItemsFiftyAtATimeAndTheEmptyView() {
        // Sixty items are stored in the feed that module 2 lists, so the first page shows 50 and
        // scrolling adds the remaining 10.
        add(1, 60, "News");
        FeedItemListFragment f = open("Feed", 2);
        assertEquals(50, shown(f).size());
        assertEquals("News 0", shown(f).get(0).getTitle());
        FeedAdapter.ItemViewHolder h = row(f, "News 0");
        assertEquals("News 0", h.titleView.getText().toString());
        assertEquals("RSS News", h.subtitleView.getText().toString());
        assertEquals(View.VISIBLE, h.pubDateView.getVisibility());
        assertEquals(View.GONE, f.emptyView.getVisibility());
        // The null rows after the header are ad slots, filled by the (stand-in) ad managers.
        assertTrue(f.recyclerView.findViewHolderForAdapterPosition(2) instanceof FeedAdapter.AdViewHolder);

        // Records where the last insertion starts; it must equal the old item count, which shows
        // the next page is appended at the end rather than the list being rebuilt.
        final int[] inserted = {-1};
        final int before = f.adapter.getItemCount();
        f.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] = start;
            }
        });
        f.recyclerView.scrollToPosition(before - 1);
        settle(() -> shown(f).size() == 60);
        assertEquals(60, shown(f).size());
        assertEquals("News 59", shown(f).get(59).getTitle());
        assertEquals(before, inserted[0]);

        // Module 3 has no items, so its empty view is shown.
        assertEquals(View.VISIBLE, open("Feed", 3).emptyView.getVisibility());
    }

    @Test
    public void layoutChooserSwitchesTheRowsAndTheModuleKeepsItsLayout() {
        add(1, 3, "Lay");
        FeedItemListFragment f = open("Feed", 2);
        // The layout option shows a chooser fragment under the tag exoVideoPlayerSpeedFragment;
        // the list entry clicked next must lead to GRID being stored and a grid with three spans.
        option(f, R.id.menu_layout);
        PlaybackSpeedDialog chooser = (PlaybackSpeedDialog) activity.getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment");
        ((AlertDialog) chooser.getDialog()).getListView().performItemClick(null, 11, 11);
        settle();
        assertEquals("GRID", app.database.getModule(2L).getLayout());
        assertEquals(3, ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount());
        // Reopening the module reads the layout back from the database, so the choice outlasts the
        // fragment.
        assertEquals("GRID", open("Feed", 2).module.getLayout());
        assertEquals("Lay 0", row(current(), "Lay 0").titleView.getText().toString());
    }

    @Test
    public void layoutChangeAfterAPageKeepsLoadingFromTheNextItem() {
        // With 160 items and pages of 50, more(f, 100) shows two pages; after the layout change
        // paging must go on from item 100, giving 150 and then 160.
        add(1, 160, "Page");
        FeedItemListFragment f = open("Feed", 2);
        more(f, 100);
        option(f, R.id.menu_layout);
        PlaybackSpeedDialog chooser = (PlaybackSpeedDialog) activity.getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment");
        ((AlertDialog) chooser.getDialog()).getListView().performItemClick(null, 11, 11);
        settle();
        more(f, 150);
        more(f, 160);
        List<FeedItem> items = shown(f);
        assertEquals(160, items.size());
        // Checks every index in order, so no item may be repeated or skipped across the layout
        // change.
        for (int i = 0; i < items.size(); i++) {
            assertEquals("Page " + i, items.get(i).getTitle());
        }
    }

    @Test
    public void tapOpensTheItemLink() {
        add(1, 2, "Open");
        FeedItemListFragment f = open("Feed", 2);
        row(f, "Open 1").itemView.performClick();
        // The tap starts an ACTION_VIEW intent for the item's link rather than an in-app screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.org/Open1", intent.getDataString());
    }

    @Test
    public void itemMenuStarsReadsDeletesWithUndoAndGoesToTheChannel() {
        List<FeedItem> items = add(1, 3, "Menu");
        // Item 0 is read beforehand, so the star toggle can be seen to set the read flag from
        // isUnreadOnStar.
        app.database.setRead(items.get(0), true);
        FeedItemListFragment f = open("Feed", 2);
        itemMenu(f, "Menu 0", R.id.feeditem_context_menu_toggle_star);
        assertTrue(stored(items.get(0)).getIsStar());
        // After starring, the read flag is the opposite of isUnreadOnStar, whatever that setting
        // is when the test runs.
        assertEquals(!app.settings.isUnreadOnStar(), stored(items.get(0)).getIsRead());
        itemMenu(f, "Menu 1", R.id.feeditem_context_menu_toggle_read);
        assertTrue(stored(items.get(1)).getIsRead());
        // The toggle reloads the feeds (MainActivity.reloadFeeds): each keeps its metadata entry.
        assertEquals(app.metadata.MetadataModuleFeeds.size(), app.feedStore.feedMetadata.size());

        itemMenu(f, "Menu 2", R.id.feeditem_context_menu_delete);
        assertTrue(stored(items.get(2)).getIsDeleted());
        // A deleted item leaves the list at once, so its position is -1.
        assertEquals(-1, position(f, "Menu 2"));
        undo();
        assertFalse(stored(items.get(2)).getIsDeleted());
        // After undo the row is back; its position is greater than 0 because position 0 is the
        // header, not an item.
        assertTrue(position(f, "Menu 2") > 0);

        // Module 6, a query module, also lists the item; going to its channel from there must open
        // module 2 in Module display.
        FeedItemListFragment query = open("FeedQuery", 6);
        itemMenu(query, "Menu 2", R.id.feeditem_context_menu_goto_channel);
        assertEquals(2L, current().getArguments().getLong("ModuleId"));
        assertEquals(FeedDisplayType.Module, current().displayType);
    }

    @Test
    public void togglePlayedJumpsToTheEndAndBack() {
        List<FeedItem> items = add(4, 1, "Pod");
        FeedItemListFragment f = open("Media", 5);
        // The first toggle marks the item played: its position jumps to the 60000 duration and it
        // becomes read. The second toggle resets the position to 0 and makes it unread again.
        itemMenu(f, "Pod 0", R.id.feeditem_context_menu_toggle_played);
        assertEquals(Integer.valueOf(60000), stored(items.get(0)).getEnclosureCurrentPosition());
        assertTrue(stored(items.get(0)).getIsRead());
        itemMenu(f, "Pod 0", R.id.feeditem_context_menu_toggle_played);
        assertEquals(Integer.valueOf(0), stored(items.get(0)).getEnclosureCurrentPosition());
        assertFalse(stored(items.get(0)).getIsRead());
    }

    @Test
    public void searchOpensMatchingItemsOnTheBackStackAndSavesTheQuery() {
        add(1, 2, "Apple");
        add(2, 3, "Pear");
        // Before searching, module 7 lists 3 of the five stored items and module 6 lists 2.
        assertEquals(3, shown(open("FeedGroup", 7)).size());
        assertEquals(2, shown(open("FeedQuery", 6)).size());
        FeedItemListFragment f = open("Feed", 2);
        // The back stack depth is recorded so that each search can be shown to push exactly one
        // entry.
        int depth = activity.getSupportFragmentManager().getBackStackEntryCount();
        f.onQueryTextSubmit("Pear");
        settle();
        FeedItemListFragment results = current();
        assertEquals(FeedDisplayType.Search, results.displayType);
        assertEquals(3, shown(results).size());
        assertEquals(depth + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The submitted query is saved in the suggestion provider, and the first row's query
        // column holds it.
        try (Cursor c = activity.getContentResolver().query(Uri.parse("content://" + activity.getPackageName()
                + ".suggestion.provider/suggestions"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Pear", c.getString(c.getColumnIndexOrThrow("query")));
        }
        // A click on a suggestion (rows of the provider) submits it as a new search.
        results.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                activity.getContentResolver().query(Uri.parse("content://" + activity.getPackageName()
                        + ".suggestion.provider/search_suggest_query"), null, " ?", new String[]{"Pe"}, null),
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        // Clicking suggestion 0 submits its text as a new search, which adds a second back stack
        // entry.
        results.onSuggestionClick(0);
        settle();
        assertEquals("Pear", current().searchTerm);
        assertEquals(depth + 2, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void searchFromTheAllListHasNoModuleIdAndBothMarkAllRead() {
        add(1, 2, "Plum");
        // The All list is opened from the activity menu rather than through openModule.
        TestUtil.tapMenu(activity, R.id.menu_all_items);
        settle();
        assertEquals(FeedDisplayType.All, current().displayType);
        assertEquals(2, shown(current()).size());
        current().onQueryTextSubmit("Plum");
        settle();
        assertEquals(FeedDisplayType.Search, current().displayType);
        assertEquals(2, shown(current()).size());

        // Mark all read: a search marks its rows only, the All list every stored item.
        List<FeedItem> others = add(2, 60, "Fig");
        // The 60 items of the second feed are added after the search ran, so marking read from the
        // search touches only its shown rows and leaves them unread; marking read from the All
        // list then reaches every stored item.
        markAllRead(current());
        for (FeedItem item : shown(current())) assertTrue(stored(item).getIsRead());
        assertFalse(stored(others.get(0)).getIsRead());
        TestUtil.tapMenu(activity, R.id.menu_all_items);
        settle();
        markAllRead(current());
        for (FeedItem item : others) assertTrue(stored(item).getIsRead());
    }

    @Test
    public void hideReadAndMarkAllReadAfterConfirming() {
        List<FeedItem> items = add(1, 4, "Read");
        app.database.setRead(items.get(0), true);
        FeedItemListFragment f = open("Feed", 2);
        // Hiding read items drops the one read item, so 4 rows become 3.
        option(f, R.id.menu_hide_read);
        assertTrue(app.settings.isHideRead());
        assertEquals(3, shown(f).size());
        // Pausing and resuming shows the toast that reminds the user read items are hidden.
        controller.pause().resume();
        assertEquals("Read items are hidden", ShadowToast.getTextOfLatestToast());
        option(f, R.id.menu_show_read);
        assertEquals(4, shown(f).size());

        markAllRead(f);
        for (FeedItem item : items) assertTrue(stored(item).getIsRead());
        // The rows in memory are checked as well, so the list must update the shown items and not
        // only the database.
        for (FeedItem item : shown(f)) assertTrue(item.getIsRead());
    }

    @Test
    public void deleteAllKeepsStarredItemsAndUndoBringsThemBack() {
        List<FeedItem> items = add(1, 3, "Del");
        // Item 1 is starred so that delete all must keep it.
        app.database.setStarred(items.get(1).getFeedItemId(), true);
        FeedItemListFragment f = open("Feed", 2);
        option(f, R.id.menu_delete_all);
        // Delete all asks through a SweetAlert dialog, whose confirm button is clicked by id.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        settle();
        assertEquals(1, shown(f).size());
        assertEquals("Del 1", shown(f).get(0).getTitle());
        undo();
        assertEquals(3, shown(f).size());
    }

    @Test
    public void sortOrderChangesTheListOrder() {
        add(1, 3, "Sort");
        FeedItemListFragment f = open("Feed", 2);
        option(f, R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Entry 1 of the sort dialog stores sort order 1, which the test expects to put the oldest
        // of the three items first.
        settle();
        assertEquals(1, app.settings.getSortOrder());
        assertEquals("Sort 2", shown(current()).get(0).getTitle());
    }

    @Test
    public void pullToRefreshSyncsAndResumeRefreshesTheShownRows() {
        FeedItemListFragment f = open("Feed", 2);
        // Nothing has been stored yet, so the list stays empty until a sync fetches items from the
        // feed server.
        assertEquals(0, shown(f).size());
        f.onRefresh();
        // onRefresh starts the sync, and the wait polls until rows appear.
        settle(() -> f.adapter != null && shown(f).size() > 0);
        assertTrue(shown(f).size() > 0);

        FeedItem first = shown(f).get(0);
        app.database.setStarred(first.getFeedItemId(), true);
        controller.pause().resume();
        settle();
        // The check uses the same object that was held before the pause: resume refreshes the
        // shown rows in place, so the star set directly in the database shows up on it.
        assertTrue(first.getIsStar());
    }
}
