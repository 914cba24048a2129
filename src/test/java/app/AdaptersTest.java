/*
 * Robolectric tests that bind the app's list adapters inside a real MainActivity and check what
 * each row shows. show puts an adapter in a fresh RecyclerView and lays it out tall enough that
 * every row gets a holder, and row fetches a holder by its position. file builds sparse files of a
 * given size, and resId reads back icon resource ids. The tests cover file sizes and click
 * positions, feed row styling, and media durations and tiles. They also cover the home lists'
 * badges, selection, search box and item replacement.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.explore.HomeSource.HomeItem;
import app.explore.list.*;
import app.main.util.UriUtils;
import app.util.DateFormatter;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.appyet.view.ClearableEditText;
import com.powerful.magic.spell.casting.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private MainActivity activity;
    private ApplicationContext app;
    private RecyclerView list;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume; its Application is then
        // cast to ApplicationContext for database access.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplication();
        // Robolectric adds the window as not shown to the user; Fresco loads only into shown views.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    }

    private void show(RecyclerView.Adapter<?> adapter) {
        // Each call makes a new RecyclerView and sets it as the whole content view, replacing
        // whatever the previous call showed.
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        layout();
    }

    private void layout() {
        // Idling the main looper for 100 ms runs posted work first; the exact 1080 by 20000
        // measure then lays out every row, so findViewHolderForAdapterPosition finds a holder for
        // each position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    @SuppressWarnings("unchecked")
    private <T> T row(int position) {
        // Unchecked cast to whatever holder type the caller assigns; the result is null when that
        // position has no laid-out row.
        return (T) list.findViewHolderForAdapterPosition(position);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private File file(String name, long length) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // setLength makes a file of the exact size without writing data, so the adapter sees
            // that length.
            raf.setLength(length);
        }
        return f;
    }

    private static int resId(ImageView view) {
        // Reads, through the drawable's Robolectric shadow, the resource id the drawable was
        // created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fileRowsShowSizesByStrictThresholdsIconsAndPositions() throws Exception {
        // The sizes straddle the thresholds: 1024 stays in bytes, 1025 is "1 KB", 1536 is "1.5 KB"
        // and 1572864 (1.5 × 1024 × 1024) is "1.5 MB".
        List<File> files = new ArrayList<>(Arrays.asList(file("chant.mp3", 1024), file("moon.png", 1536),
                file("book.pdf", 1572864), file("notes", 1025)));
        FileListAdapter adapter = new FileListAdapter(app, files, R.layout.file_list_item);
        int[] clicked = {-1};
        adapter.setClickListener((position, v) -> clicked[0] = position);
        show(adapter);
        FileListAdapter.FileViewHolder first = row(0);
        assertEquals("chant.mp3", text(first.titleView));
        // The date text must match DateFormatter's output for the file's modification time, with
        // null as its last argument.
        assertEquals(DateFormatter.format(app, new Date(files.get(0).lastModified()), null), text(first.modifiedView));
        assertEquals("1024 bytes", text(first.sizeView));
        FileListAdapter.FileViewHolder image = row(1), pdf = row(2), plain = row(3);
        assertEquals("1.5 KB", text(image.sizeView));
        assertEquals("1.5 MB", text(pdf.sizeView));
        assertEquals("1 KB", text(plain.sizeView));
        assertEquals(R.drawable.ic_audio, resId(first.thumbView));
        // The image row gets a controller on its thumbnail, so it loads the file instead of
        // showing a fixed icon.
        assertNotNull(image.thumbView.getController());
        assertEquals(2131231131, resId(plain.thumbView));
        // The plain file's icon is tinted, and rebinding that holder to the audio file must clear
        // the tint.
        assertNotNull(plain.thumbView.getColorFilter());
        adapter.onBindViewHolder(plain, 0); // recycled for the audio file: its icon is not tinted
        assertNull(plain.thumbView.getColorFilter());

        // The more button reports the row's position; book.pdf sits at 2.
        pdf.moreView.performClick();
        assertEquals(2, clicked[0]);
        // After chant.mp3 is removed, book.pdf moves to 1 and its click reports 1, so positions
        // are read at click time.
        adapter.removeFile(files.get(0));
        layout();
        assertEquals(3, adapter.getItemCount());
        FileListAdapter.FileViewHolder moved = row(1);
        assertEquals("book.pdf", text(moved.titleView));
        moved.moreView.performClick();
        assertEquals(1, clicked[0]);
    }

    @Test
    public void feedRowOfAFeedNotInTheTableShowsNoDateAndIsStyled() {
        Feed feed = new Feed();
        // Id 99 is assumed to be absent from the feed table.
        feed.setFeedId(99L);
        FeedItem item = new FeedItem();
        item.setFeed(feed);
        item.setTitle("Owl feather");
        item.setPubDate(new Date());
        item.setIsRead(true);
        show(new FeedAdapter(app, Arrays.asList(item), app.database.getModule(2L), new Hashtable<>(), new Hashtable<>(),
                R.layout.feeditem_list_item_classic_nice, -1, 0, false, false, "CARD_LIST", false, 2));
        FeedAdapter.ItemViewHolder row = row(0);
        assertEquals(View.GONE, row.pubDateView.getVisibility());
        // A read item's title takes the light theme's footer colour, since the test runs without
        // night mode.
        assertEquals(activity.getColor(R.color.theme_light_footer), row.titleView.getCurrentTextColor()); // read look
    }

    private static MediaStoreItem media(int viewType, String name, String type, long duration) {
        MediaStoreItem item = new MediaStoreItem();
        item.viewType = viewType;
        item.name = name;
        item.filePath = "/sdcard/Media/" + name;
        item.mediaType = type;
        item.duration = duration;
        // The folder adapter must print this count.
        item.count = 12;
        return item;
    }

    @Test
    public void mediaAdaptersBindHeadersAndTiles() throws Exception {
        // One header (view type 0) and two media rows (view type 1); 65000 ms and 3725000 ms
        // exercise the minute and hour formats.
        List<MediaStoreItem> items = Arrays.asList(media(0, "Rituals", null, 0),
                media(1, "ritual.mp4", "Local.Video", 65000), media(1, "chant.mp3", "Local.Audio", 3725000));
        show(new LocalMediaAdapter(app, items, R.layout.media_local_item));
        assertEquals("Rituals", text(((LocalMediaAdapter.GroupHeaderHolder) row(0)).title));
        LocalMediaAdapter.MediaItemHolder video = row(1);
        assertEquals("ritual.mp4", text(video.name));
        // 65000 ms is 65 s and shows as "1:05"; 3725000 ms is 1 h 2 min 5 s and shows as
        // "1:02:05".
        assertEquals("1:05", text(video.duration));
        assertEquals("1:02:05", text(((LocalMediaAdapter.MediaItemHolder) row(2)).duration));
        Uri fileUri = Uri.fromFile(new File(items.get(1).filePath));
        // Polls up to 200 rounds of 50 ms, sleeping and idling the main looper each round, until
        // UriUtils holds the video's file URI, since binding does not record it at once.
        for (int i = 0; i < 200 && !UriUtils.contains(fileUri); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(UriUtils.contains(fileUri));

        show(new LocalMediaAdapter2(app, items, R.layout.media_local_item));
        LocalMediaAdapter2.MediaItemHolder tile = row(1);
        // The tile layout hides the name and shows the duration in info; the audio tile hides its
        // info layout although it has a duration.
        assertEquals(View.GONE, tile.name.getVisibility());
        assertEquals("1:05", text(tile.info));
        assertEquals(View.VISIBLE, tile.infoLayout.getVisibility());
        assertEquals(View.GONE, ((LocalMediaAdapter2.MediaItemHolder) row(2)).infoLayout.getVisibility());

        show(new MediaFolderAdapter(app, items, R.layout.media_local_item));
        // The folder row prints the count as text.
        assertEquals("12", text(((MediaFolderAdapter.FolderItemHolder) row(1)).count));
    }

    private static HomeItem home(String type, String title, boolean selected, String badge) {
        HomeItem item = new HomeItem();
        item.type = type;
        item.title = title;
        item.selected = selected;
        item.badgeText = badge;
        return item;
    }

    private List<HomeItem> homeItems() {
        // Five rows at positions 0 to 4: header, group, search, then Love with badge "3" and a
        // subtitle, and then Moon, selected, with one image URL.
        List<HomeItem> items = new ArrayList<>(Arrays.asList(home("_HEADER", null, false, null),
                home("_GROUP", "Spells", false, null), home("_SEARCH", null, false, null),
                home("Feed", "Love", false, "3"), home("Feed", "Moon", true, null)));
        items.get(3).subtitle = "Rose quartz";
        items.get(4).imageUrls = Arrays.asList("http://127.0.0.1:9/moon.jpg");
        return items;
    }

    @Test
    public void homeListBindsRowsBadgesAndSearches() {
        List<String> searches = new ArrayList<>();
        List<HomeItem> items = homeItems();
        // searches::add records each search string the adapter reports, null included.
        HomeListAdapter adapter = new HomeListAdapter(app, searches::add, items, R.layout.home_list_item, true, false);
        show(adapter);
        assertEquals("Spells", text(((HomeListAdapter.GroupViewHolder) row(1)).titleView));
        HomeListAdapter.ItemViewHolder love = row(3);
        assertEquals("Love", text(love.titleView));
        assertEquals("3", love.badge.getBadgeText());
        assertEquals("Rose quartz", text(love.subtitleView));
        assertEquals(View.VISIBLE, love.subtitleView.getVisibility());
        HomeListAdapter.ItemViewHolder moon = row(4);
        // A selected item shows "√" as its badge and uses the selected background colour.
        assertEquals("√", moon.badge.getBadgeText());
        assertEquals(activity.getColor(R.color.home_item_background_selected), ((ColorDrawable) moon.rootView.getBackground()).getColor());
        assertEquals(View.VISIBLE, moon.thumbView.getVisibility());
        // View type 1 is the item row; binding one spare holder twice checks that state from one
        // item does not carry over to the next.
        HomeListAdapter.ItemViewHolder spare = (HomeListAdapter.ItemViewHolder) adapter.createViewHolder(list, 1);
        adapter.onBindViewHolder(spare, 4);
        adapter.onBindViewHolder(spare, 3); // recycled from Moon for an item without images
        assertEquals(View.GONE, spare.thumbView.getVisibility());

        ClearableEditText search = ((HomeListAdapter.SearchViewHolder) row(2)).searchView;
        search.setText("  full moon ");
        // The editor action sends the trimmed text, "full moon".
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("full moon"), searches);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP 2 px from the right edge lands on the clear icon, which sits on the right
        // by default; clearing empties the field and reports null.
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, search.getWidth() - 2, search.getHeight() / 2f, 0));
        assertEquals("", text(search));
        assertEquals(Arrays.asList("full moon", null), searches);

        List<HomeItem> next = homeItems();
        next.remove(3);
        // With Love removed, Moon moves from 4 to 3 and the count drops to 4.
        adapter.setItems(next);
        layout();
        assertEquals(4, adapter.getItemCount());
        assertEquals("Moon", text(((HomeListAdapter.ItemViewHolder) row(3)).titleView));
    }

    @Test
    public void homeLists2And3MarkSelectionAndRebindOneRow() {
        List<HomeItem> items = homeItems();
        // A null search listener is accepted.
        HomeListAdapter2 adapter2 = new HomeListAdapter2(app, null, items, R.layout.home_list_item);
        show(adapter2);
        assertEquals("3", ((HomeListAdapter2.ItemHolder) row(3)).badge.getBadgeText());
        assertEquals("√", ((HomeListAdapter2.ItemHolder) row(4)).badge.getBadgeText());
        HomeListAdapter2.ItemHolder spare = (HomeListAdapter2.ItemHolder) adapter2.createViewHolder(list, 1);
        adapter2.onBindViewHolder(spare, 4);
        adapter2.onBindViewHolder(spare, 3); // recycled from Moon for an item without images
        assertEquals(View.GONE, spare.thumbView.getVisibility());

        items = homeItems();
        // Removing the search row leaves header, group, Love and Moon at positions 0 to 3.
        items.remove(2);
        HomeListAdapter3 adapter = new HomeListAdapter3(app, items, R.layout.home_list_item);
        show(adapter);
        HomeListAdapter3.HomeItemHolder love = row(2);
        // HomeListAdapter3 shows no badge text for Love, although its badgeText is "3".
        assertNull(love.badge.getBadgeText());
        HomeListAdapter3.HomeItemHolder tile = (HomeListAdapter3.HomeItemHolder) adapter.createViewHolder(list, 1);
        adapter.onBindViewHolder(tile, 3);
        adapter.onBindViewHolder(tile, 2); // recycled from Moon for an item without images
        assertEquals(View.GONE, tile.thumb.getVisibility());
        // updateItem rebinds only that row, and after it Love shows "√".
        items.get(2).selected = true;
        adapter.updateItem(items.get(2));
        layout();
        assertEquals("√", ((HomeListAdapter3.HomeItemHolder) row(2)).badge.getBadgeText());

        List<HomeItem> next = homeItems();
        next.remove(2);
        next.add(home("Feed", "Sun", false, null));
        // replaceItems swaps in five items with Sun last, at position 4.
        adapter.replaceItems(next);
        layout();
        assertEquals(5, adapter.getItemCount());
        assertEquals("Sun", text(((HomeListAdapter3.HomeItemHolder) row(4)).title));
    }
}
