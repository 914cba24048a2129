/*
 * Shows a scrolling list of feed items for a module, a feed group, a saved query, a search,
 * downloads, the combined list or a one-off preview of a feed link, and runs the actions on those
 * items. onActivityCreated reads the arguments that pick the display type. LoadTask then reads
 * modules, feeds and the first page in the background and pads the list with null placeholder
 * rows. Its onPostExecute either hands the list to the existing adapter or calls updateLayout to
 * build an adapter and grid layout manager. Scrolling near the end runs LoadMoreTask, which shares
 * pageIndex, pageSize and endReached with LoadTask, and each item action runs a small background
 * task that shows a delayed spinner. onResume registers the download receiver, the bottom sheet
 * callback and a one-second download-state poll; onPause unregisters the receiver and callback and
 * clears delayHandler.
 */
package app.feeditem.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ColorUtils;
import app.util.DimenUtils;
import app.util.ErrorLogger;
import app.feeditem.dialog.ListActionCallbacks;
import app.feeditem.dialog.ThemedBottomSheetDialog;
import app.explore.list.FeedAdapter;
import app.feeditem.model.Constants.FeedDisplayType;
import app.feeditem.model.Constants.FeedViewMode;
import app.feeditem.parser.feed.AtomParser;
import app.feeditem.parser.feed.ParseResult;
import app.feeditem.parser.feed.RdfParser;
import app.feeditem.parser.feed.RssParser;
import app.feeditem.receiver.DownloadReceiver;
import app.feeditem.receiver.FeedListCallbacks;
import app.feeditem.record.FeedGroupRecord;
import app.feeditem.theme.ThemeUtils;
import app.task.BackgroundTask;
import app.feeditem.util.MenuIconUtils;
import app.feeditem.util.ModuleNames;
import app.json.parser.JsonParser;
import app.widget.sheet.menu.BottomSheetMenu;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.powerful.magic.spell.casting.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedItemListFragment extends Fragment implements FeedListCallbacks, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, SearchView.OnSuggestionListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, ListActionCallbacks, PlaybackSpeedDialog.PlaybackSpeedListener {
    public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");
    /**
     * Bundle key under which onSaveInstanceState stores the layout manager state and
     * onViewStateRestored reads it back into listState.
     */
    private static final String LIST_STATE_KEY = "LIST_STATE_KEY";
    /**
     * Pending layout manager state. Whichever updateLayout branch next builds a manager restores
     * it and then sets it to null, so it is applied once. onPause, onSaveInstanceState,
     * onConfigurationChanged and onResume fill it before a manager may be replaced.
     */
    public Parcelable listState;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public Module module;
    /**
     * Feed item id to scroll back to after a layout rebuild. onConfigurationChanged records the
     * first fully visible item, and scrollToSavedItem clears it in its finally block whether or
     * not a match is found.
     */
    public Long scrollItemId;
    /**
     * Chosen in onActivityCreated from the DisplayType argument. It selects the query in LoadTask,
     * LoadMoreTask and DeleteMultipleTask, and Preview hides most menu entries and all syncing.
     */
    public FeedDisplayType displayType;
    public String searchTerm;
    public TextView searchBarView;
    public AppBarLayout appBar;
    /**
     * Endless scroll listener attached by setupScrollLoader. Each call to setupScrollLoader
     * replaces the instance, and LoadTask resets it before a full reload.
     */
    public EndlessScrollListener scrollLoader;
    /**
     * Rows in the first load: 50, or the current row count when that is larger. A rebuilt scroll
     * loader counts only the real (non-null) rows.
     */
    public long pageSize;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * The running RefreshChangesTask, or null once its onPostExecute has run. refreshItemChanges
     * starts no second one while this one is unfinished.
     */
    public RefreshChangesTask refreshTask;
    public ApplicationContext app;
    public SearchView searchView;
    public FeedAdapter adapter;
    public TextView emptyView;
    public DownloadReceiver downloadReceiver;
    public ObservableRecyclerView recyclerView;
    /**
     * Same guard for LoadTask: loadModules returns early while this task is not FINISHED, and
     * LoadTask.onPostExecute sets the field back to null, even after an exception.
     */
    public LoadTask loadTask;
    public FeedItemOpenListener openListener;
    /**
     * Feed id to Feed, filled by LoadTask. After each load the same table is published as
     * app.feedStore.feedsById, so the preview feed put there under id -1 also appears here.
     */
    public Hashtable<Long, Feed> feedMap;
    /**
     * Module id to Module, filled by LoadTask. Entries are added or overwritten on each load, and
     * the table is cleared only when getModules returns null.
     */
    public Hashtable<Long, Module> moduleMap;
    /**
     * Thumbnail size in pixels, set in onCreate from a tablet flag in resources.
     */
    public int thumbSize;
    public MultiSwipeRefreshLayout swipeRefresh;
    public MainActivity mainActivity;
    /**
     * Set from 0 dp in onCreate, so the width thresholds in updateLayout and applyPlaceholders
     * come out at 660 dp and 980 dp.
     */
    public int horizontalPadding;
    public int itemSpacing;
    /**
     * Main-thread handler that onRefresh uses to stop the swipe spinner one second after a pull.
     */
    public final Handler handler = new Handler();
    /**
     * Module whose items are listed, or null for the combined list. onActivityCreated reads it
     * with Bundle.getLong, which returns 0 when the ModuleId key is absent, so any fragment given
     * a DisplayType argument ends up with a non-null id.
     */
    public Long moduleId = null;
    public MenuItem searchMenuItem = null;
    /**
     * pauseOnScroll and pauseOnFling are only written to the saved state in onSaveInstanceState
     * and read back in onActivityCreated.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Count of background operations that asked for the spinner. showRefreshingDelayed increments
     * it and clearPendingRefresh sets it straight to 0, so the first operation to finish hides the
     * spinner for all of them.
     */
    public int pendingCount = 0;
    /**
     * Item count from the latest load. LoadTask stores the size before placeholders are added;
     * LoadMoreTask stores the adapter's full count after appending, placeholders included.
     */
    public int loadedCount = 0;
    /**
     * Last orientation seen, -1 until onActivityCreated reads the configuration.
     * onConfigurationChanged and onResume compare against it to decide whether to save state and
     * re-lay out.
     */
    public int orientation = -1;
    public LoadMoreTask loadMoreTask = null;
    /**
     * When true, onActivityCreated asks the activity to hide its toolbar. It defaults to true when
     * the argument is missing.
     */
    public boolean hideTabStrip = true;
    /**
     * Load-more pages fetched since the last full load or scroll-loader rebuild.
     */
    public int pageIndex = 0;
    /**
     * Set when a load-more page comes back empty or short; LoadMoreTask then skips its query.
     * onCreate and LoadTask.onPreExecute clear it.
     */
    public boolean endReached = true;
    /**
     * Set in onPause. The next onResume sees it, runs refreshItemChanges to pick up changes made
     * while away, and clears it.
     */
    public boolean paused = false;
    /**
     * Handler that holds the first download-state poll posted in onResume; onPause drops all of
     * its callbacks and messages.
     */
    public Handler delayHandler = new Handler();
    /**
     * Posted to delayHandler from onResume. After that, updateDownloadStates re-posts this same
     * runnable on the fragment's view.
     */
    public final Runnable downloadStateRunnable = new Runnable() {
        @Override
        public void run() {
            updateDownloadStates();
        }
    };
    /**
     * Registered on the activity's bottom sheet in onResume and removed in onPause. When the sheet
     * becomes hidden or collapsed the list is reloaded through loadModules; other states do
     * nothing.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadModules();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadModules();
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Turns the swipe spinner off only when it is showing. It is the delayed step of
     * clearPendingRefresh.
     */
    private void stopRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Click handler installed by setupItemListeners. The adapter position goes unchanged to
     * openFeedItem, because the activity receives the same list, placeholders included.
     */
    private void onItemClick(RecyclerView parent, int position, View v) {
        openFeedItem(position);
    }

    /**
     * A long press opens the bottom-sheet item menu. Returning true consumes the event.
     */
    private boolean onItemLongClick(RecyclerView parent, int position, View v) {
        showItemMenu(position);
        return true;
    }

    /**
     * Configures the action-bar SearchView created in onCreateOptionsMenu. The searchable
     * configuration comes from the hosting activity's component, and this fragment receives the
     * submit, close and suggestion events.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Shows the swipe spinner only if an operation is still pending 500 ms later, so quick
     * operations finish without a flash. Example: a toggle that completes in 200 ms calls
     * clearPendingRefresh, pendingCount is 0 when the runnable fires, and nothing is shown.
     */
    public final void showRefreshingDelayed() {
        pendingCount++;
        swipeRefresh.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (pendingCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * Single-choice dialog over the sort entries, with the stored sort order index preselected.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] choices = getResources().getTextArray(R.array.sortarticleby_entries);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(choices, app.settings.getSortOrder(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    app.settings.setSortOrder(which);
                    // Dropping both the field and the recycler's adapter makes
                    // LoadTask.onPostExecute take the updateLayout path and build a new adapter
                    // for the re-sorted items instead of calling setItems on the old one.
                    adapter = null;
                    recyclerView.setAdapter(null);
                    loadModules();
                    dialog.dismiss();
                }
            }).show();

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Starts a sync of this module only, by moduleId. onRefresh uses it for Feed modules.
     */
    public final void syncModule() {
        app.syncManager.syncFeed(moduleId, true);
    }

    /**
     * togglePlayed, toggleRead and toggleStar each start their task for an adapter position. The
     * task reads the item on the main thread in onPreExecute and writes it to the database in the
     * background.
     */
    public final void togglePlayed(int position) {
        try {
            TogglePlayedTask task = new TogglePlayedTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    public final void toggleRead(int position) {
        try {
            ToggleReadTask task = new ToggleReadTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    public final void toggleStar(int position) {
        try {
            ToggleStarTask task = new ToggleStarTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Pairs with registerDownloadReceiver in onResume. The platform throws
     * IllegalArgumentException when unregistering a receiver that is not registered, so the two
     * calls must stay balanced across the pause and resume cycle.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Asks for a warning-style confirmation before running UnsubscribeTask. Cancel, or a tap
     * outside, only dismisses the dialog.
     */
    public final void confirmUnsubscribe() {
        try {

            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(com.just.agentweb.filechooser.R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    UnsubscribeTask task = new UnsubscribeTask();
                    task.execute();
                    sDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(com.just.agentweb.filechooser.R.string.cancel),
                    new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    // Polls the download and playback state of the visible items and re-posts itself every second
    public final void updateDownloadStates() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            int first, last;
            // Only rows between the first and last visible positions are checked on each run, so
            // the per-second work stays proportional to what is on screen.
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (manager == null)
                return;

            first = manager.findFirstVisibleItemPosition();
            last = manager.findLastVisibleItemPosition();
            for (int i = first; i <= last; i++) {
                FeedItem feedItem = adapter.getItem(i);
                // Null placeholder rows and items with negative ids are skipped.
                if (feedItem != null && feedItem.getFeedItemId() != null && feedItem.getFeedItemId() >= 0) {
                    if (feedItem.getEnclosureLink() != null && downloadTracker != null) {
                        // Downloads are keyed by the item's media URL, the same key that
                        // downloadItem and showItemMenu use.
                        Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
                        if (download != null) {
                            // A row is redrawn only when the tracker's state or percentage differs
                            // from what the item last stored. The item then keeps the new values,
                            // so the next poll compares against them.
                            if (feedItem.DownloadState != download.state || feedItem.PercentDownloaded != download.getPercentDownloaded()) {
                                feedItem.DownloadState = download.state;
                                feedItem.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, feedItem);
                                ErrorLogger.logDebug("mAdapter: " + i);
                            }
                        } else {
                            // With no tracked download, any stored state other than -1 or -2 is
                            // set to -1 and the row is redrawn once; later polls see -1 and skip
                            // the row.
                            if (feedItem.DownloadState != -2 && feedItem.DownloadState != -1) {
                                feedItem.DownloadState = -1;
                                adapter.notifyItemChanged(i, feedItem);
                                ErrorLogger.logDebug("mAdapter: " + i);
                            }
                        }
                    }
                    // Redraws a row whose isPlaying flag disagrees with whether it is
                    // app.playingId. This method does not change isPlaying itself.
                    if ((feedItem.isPlaying == false && feedItem.getFeedItemId().equals(app.playingId)) || (feedItem.isPlaying && !feedItem.getFeedItemId().equals(app.playingId))) {
                        adapter.notifyItemChanged(i, feedItem);
                        ErrorLogger.logDebug("mAdapter: " + i);
                    }
                    // For the item that is playing, a difference between its playState and
                    // app.playState also triggers a redraw.
                    if (feedItem.isPlaying && feedItem.getFeedItemId().equals(app.playingId)
                            && feedItem.playState != app.playState) {
                        adapter.notifyItemChanged(i, feedItem);
                        ErrorLogger.logDebug("mAdapter: " + i);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }

        // The runnable is re-posted on the view after every run, including a run that threw, and
        // stops only once getView() returns null.
        if (getView() != null)
            getView().postDelayed(downloadStateRunnable, 1000);
    }

    /**
     * Attaches an endless scroll listener to the recycler. It needs a GridLayoutManager already
     * set, which is why updateLayout calls it right after setLayoutManager.
     */
    public final void setupScrollLoader() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // The first creation keeps pageIndex and pageSize as LoadTask set them; only a later
            // rebuild resets them below.
            if (scrollLoader == null) {
                scrollLoader = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A new LoadMoreTask starts only when none exists or the previous one is
                        // PENDING or FINISHED, so a page request during a running load is dropped.
                        // The page argument is not used; LoadMoreTask keeps its own pageIndex.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

            } else {
                scrollLoader = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // On a rebuild, paging restarts at page 0 and pageSize grows to the count of real
                // rows shown (null rows left out) once the row count passes 50, so load-more
                // offsets start after every item already shown. Example: 130 items gives pageSize
                // 130, and the next page is read at offset 130.
                pageIndex = 0;
                if (adapter != null && adapter.getItemCount() > 50) {
                    pageSize = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                } else {
                    pageSize = 50;
                }
            }
        }
        // Every other scroll listener is removed before adding this one, so only the newest loader
        // is attached.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollLoader);
    }

    /**
     * Removes decorations one at a time from index 0 until none remain.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Picks the row layout, span count and adapter from module.getLayout() and the screen width.
     * rebuildAdapter true builds a new adapter from items. The layout manager is replaced only when none
     * is set or force is true, so a layout switch needs force or a cleared manager. Each
     * recognised layout returns early; anything else, including a null module, falls through to
     * the card list at the end.
     */
    public final void updateLayout(boolean rebuildAdapter, List<FeedItem> items, boolean scroll, boolean force) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // The screen width in dp decides the base column count. Example: a 411 dp phone stays at 1
        // column; an 800 dp screen passes the 660 dp threshold and gets 2.
        float dpWidth = outMetrics.widthPixels / density;
        int columns;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            columns = 1;
        } else {

            columns = 1;
            if (dpWidth >= (640 + (horizontalPadding * 2) + 20))
                columns = 2;

            if (dpWidth >= (960 + (horizontalPadding * 2) + 20))
                columns = 2;
        }

        if (module != null) {
            // An empty layout name is replaced with the default layout setting and stored on the
            // module, so later calls and applyPlaceholders see the same name.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(app.settings.getDefaultLayout());
            }
            // grid layout
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Grid layouts triple the base columns. Example: base 1 gives 3 spans; base 2
                // gives 6.
                columns = columns * 3;
                int resid;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    resid = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    // TILE uses integer math on the tripled value: 3 / 3 * 2 gives 2 spans, and 6
                    // / 3 * 2 gives 4.
                    columns = columns / 3 * 2;
                    resid = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    resid = R.layout.feeditem_grid_item_classic_simple;
                }
                // With rebuildAdapter false the current adapter and its items stay; only the
                // background and, when allowed, the layout manager change.
                if (rebuildAdapter) {
                    adapter = new FeedAdapter(app, items, module, feedMap, moduleMap, resid, -1, DimenUtils.dpToPx(app, 6.0F), true, false, module.getLayout(), mainActivity.getFeedStyle(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                // An existing manager is kept unless force is true. Callers that change the span
                // count therefore detach it first, as onConfigurationChanged does, or pass force,
                // as onLayoutChanged does.
                if (recyclerView.getLayoutManager() == null || force) {

                    GridLayoutManager manager = new GridLayoutManager(app, columns);
                    final int paddedColumns = columns;
                    // View types -1, -2 and 0 take a whole row; any other type takes one span. The
                    // lookup reads the adapter field at call time, so a replaced adapter is picked
                    // up without a new manager.
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -1:
                                    return paddedColumns;
                                case -2:
                                    return paddedColumns;
                                case 0:
                                    return paddedColumns;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // Restoring before setLayoutManager lets the new manager start at the saved
                    // position. Clearing listState keeps a later rebuild from jumping back to it.
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    // Scroll loader, decorations and click listeners are set up again with each
                    // new manager, in this order.
                    setupScrollLoader();
                    clearItemDecorations();
                    setupItemListeners();
                    // scrollToSavedItem subtracts this offset from the found position: the grid
                    // passes its span count, the list branch 0 and the card branches 1.
                    if (scroll) {
                        scrollToSavedItem(paddedColumns);
                    }
                }
                return;
            }

            // list layout
            if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                // set background
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                final int paddedColumns = columns;
                if (rebuildAdapter) {
                    adapter = new FeedAdapter(app, items, module, feedMap, moduleMap, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DimenUtils.dpToPx(app, 4.0F), false, true, module.getLayout(), mainActivity.getFeedStyle(), paddedColumns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || force) {

                    GridLayoutManager manager = new GridLayoutManager(app, paddedColumns);
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -1:
                                    return paddedColumns;
                                case -2:
                                    return paddedColumns;
                                case 0:
                                    return paddedColumns;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupScrollLoader();
                    clearItemDecorations();
                    setupItemListeners();
                    if (scroll) {
                        scrollToSavedItem(0);

                    }
                }
                return;
            }

            // magazine cards
            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);

                } else {
                    getView().setBackgroundResource(R.color.main_background_light);

                }
                int cardLayout;
                int articleCardLayout;
                // FLAT and non-FLAT magazine layouts differ only in their resources. X2 doubles
                // and X3 triples the base columns, and the card and article layouts are the same
                // resource in each case. Example: CARD_MAGAZINE_X3 on a phone gives 3 spans.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns = columns * 2;
                        cardLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        articleCardLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns = columns * 3;
                        cardLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        articleCardLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        cardLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        articleCardLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns = columns * 2;
                        cardLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                        articleCardLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns = columns * 3;
                        cardLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        articleCardLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        cardLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                        articleCardLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }
                final int paddedColumns = columns;

                if (rebuildAdapter) {
                    adapter = new FeedAdapter(app, items, module, feedMap, moduleMap, cardLayout, articleCardLayout, DimenUtils.dpToPx(app, 4.0F), false, false, module.getLayout(), mainActivity.getFeedStyle(), paddedColumns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || force) {

                    GridLayoutManager manager = new GridLayoutManager(app, paddedColumns);
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -1:
                                    return paddedColumns;
                                case -2:
                                    return paddedColumns;
                                case 0:
                                    return paddedColumns;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupScrollLoader();
                    clearItemDecorations();
                    setupItemListeners();
                    if (scroll) {
                        scrollToSavedItem(1);
                    }
                }
                return;
            }
            // cards
            if (module.getLayout().equals("CARD_FLAT")) {
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (rebuildAdapter) {
                    adapter = new FeedAdapter(app, items, module, feedMap, moduleMap, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DimenUtils.dpToPx(app, 4.0F), false, false, module.getLayout(), mainActivity.getFeedStyle(), columns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || force) {

                    GridLayoutManager manager = new GridLayoutManager(app, columns);
                    final int paddedColumns = columns;
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -1:
                                    return paddedColumns;
                                case -2:
                                    return paddedColumns;
                                case 0:
                                    return paddedColumns;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupScrollLoader();
                    clearItemDecorations();
                    setupItemListeners();
                    if (scroll) {
                        scrollToSavedItem(1);
                    }
                }
                return;
            }
        }


        if (app.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }
        if (rebuildAdapter) {
            // Fallback for any layout name not matched above and for a null module. With no module
            // the adapter is told the layout is LIST.
            adapter = new FeedAdapter(app, items, module, feedMap, moduleMap, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DimenUtils.dpToPx(app, 4.0F), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getFeedStyle(), columns + 1);
            adapter.setHasStableIds(false);
        }
        if (recyclerView.getLayoutManager() == null || force) {

            GridLayoutManager manager = new GridLayoutManager(app, columns);
            final int paddedColumns = columns;
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null)
                        return 1;
                    int type = adapter.getItemViewType(position);
                    switch (type) {
                        case -1:
                            return paddedColumns;
                        case -2:
                            return paddedColumns;
                        case 0:
                            return paddedColumns;
                        default:
                            return 1;
                    }
                }
            });
            if (listState != null) {
                manager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(manager);
            setupScrollLoader();
            clearItemDecorations();
            setupItemListeners();
            if (scroll) {
                scrollToSavedItem(1);
            }
        }
    }

    /**
     * Confirmation, then DeleteMultipleTask with no item list, so the task gathers the deletable
     * items itself; onlyRead limits it to read items.
     */
    public void confirmDelete(final boolean onlyRead) {
        try {

            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(com.just.agentweb.filechooser.R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    DeleteMultipleTask task = new DeleteMultipleTask(null, true, onlyRead);
                    task.execute();
                    sDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(com.just.agentweb.filechooser.R.string.cancel),
                    new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            pDialog.show();

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    public void deleteItem(int position) {
        final FeedItem feedItem = getFeedItem(position);
        if (feedItem == null)
            return;
        // Marking the item deleted in memory before the task starts makes a second request for the
        // same object do nothing.
        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            DeleteItemTask task = new DeleteItemTask(feedItem, true);
            task.execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for this media URL; an existing download is
     * left alone. The download id is the feed item id as a string, which collectDownloadIds later
     * parses back to a Long.
     */
    public void downloadItem(int position) {
        final FeedItem feedItem = getFeedItem(position);
        if (feedItem == null)
            return;
        if (ExoDownLoadManger.getSingle() == null)
            return;
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
        if (download == null) {
            downloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(),
                    feedItem.getTitle(),
                    feedItem.getMediaUrl(),
                    "mp4",
                    new DefaultRenderersFactory(getContext()));
            // Shows a snackbar for 6000 ms on the activity's coordinator layout, then the activity
            // refreshes its bar.
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                    getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(),
                    6000);
            app.themeManager.applySnackbarTheme(snackbar);
            snackbar.show();
            mainActivity.refreshBar();
        }
    }

    /**
     * Height of the header above the list, which onResume uses to push the swipe spinner below it.
     * Landscape gives 94 dp inside a parent fragment and 48 dp without one; portrait gives 102 dp
     * and 56 dp.
     */
    public int getHeaderOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimenUtils.dpToPx(app, 94.0F);
            }
            return DimenUtils.dpToPx(app, 48.0F);
        }
        if (getParentFragment() != null) {
            return DimenUtils.dpToPx(app, 102.0F);
        }
        return DimenUtils.dpToPx(app, 56.0F);
    }

    /**
     * Direct adapter lookup. Callers treat a null result as nothing to act on.
     */
    public final FeedItem getFeedItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Collects the ids of every download the tracker knows, in any state, for the Download display
     * type queries. Long.valueOf throws NumberFormatException for a non-numeric id; downloads
     * started by downloadItem use the numeric feed item id.
     */
    public final List<Long> collectDownloadIds() {
        List<Long> itemIds = new ArrayList<Long>();
        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    itemIds.add(Long.valueOf(request.id));
                }
            }
        }
        return itemIds;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Saves the query under authority packageName + ".suggestion.provider" in query mode. The
        // suggestions provider must be declared with the same authority and mode.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);
        // Search results open as a new instance of this fragment in the main content frame. It
        // goes on the back stack, so Back returns to this list.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        FeedItemListFragment feedItemListFragment = new FeedItemListFragment();
        Bundle feedItemArgs = new Bundle();
        feedItemArgs.putString("DisplayType", "Search");
        // putLong takes a primitive, so a null moduleId (the All list) is left out.
        if (moduleId != null) feedItemArgs.putLong("ModuleId", moduleId);
        feedItemArgs.putString("SearchTerm", query);
        feedItemArgs.putBoolean("HideTabStrip", true);
        feedItemListFragment.setArguments(feedItemArgs);
        // A retained instance keeps fields such as adapter across configuration changes, which is
        // what lets onActivityCreated reuse the adapter instead of reloading.
        feedItemListFragment.setRetainInstance(true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, feedItemListFragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        transaction.commit();
        // Collapses the search action view after a submit.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public void refreshAll() {
        // Asks the activity to rebuild its options menu; the list itself is not reloaded here.
        mainActivity.invalidateMenu();
    }

    /**
     * Reads the first text column of the suggestion cursor row at the given position. The cursor
     * comes from the suggestions adapter that setSearchableInfo installed.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    public final void gotoChannel(int position) {
        GotoChannelTask task = new GotoChannelTask(position);
        task.execute();
    }

    @Override
    public boolean onSuggestionClick(int position) {
        String text = getSuggestionText(position);
        // setQuery with submit true goes through onQueryTextSubmit, so a picked suggestion opens
        // the same results fragment as a typed query.
        searchView.setQuery(text, true);
        return true;
    }

    /**
     * Zeroes the pending counter at once, then hides the spinner after 500 ms. A
     * showRefreshingDelayed runnable firing in between sees 0 and shows nothing.
     */
    public final void clearPendingRefresh() {
        pendingCount = 0;
        swipeRefresh.postDelayed(() -> stopRefreshing(), 500);
    }

    @Override
    public void onRefresh() {
        // The spinner is hidden one second after the pull, however long the sync takes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        // The list reloads from the database first. Preview never syncs. A Feed module syncs only
        // itself. Anything else starts a full sync only when app.getSyncStatus() is 0.
        loadModules();
        if (displayType != FeedDisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else {
                // The same toast appears whether or not a full sync actually starts.
                if (app.getSyncStatus() == 0) {
                    Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
                    app.syncManager.syncAll(true);
                } else {
                    Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Wires views and reads arguments before the first load. Some views come from the activity,
     * such as the app bar and tabs, and some from this fragment's layout, so this has to run after
     * the activity's views exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {

            View mainView = getView();

            appBar = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = mainView.findViewById(R.id.empty);
            if (app.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = mainView.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The recycler uses the application-wide view pool, so item views can be reused
            // between lists.
            recyclerView.setRecycledViewPool(app.sharedPool);
            swipeRefresh = mainView.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // A pull to refresh can start from the list, the empty container or the empty text.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("DisplayType")) {
                String displayTypeStr = arguments.getString("DisplayType");
                // Feed is handled like Module. An unknown DisplayType string leaves displayType
                // unchanged, and a missing argument means the combined All list.
                moduleId = arguments.getLong("ModuleId");
                if (displayTypeStr.equals("Module")) {
                    this.displayType = FeedDisplayType.Module;
                } else if (displayTypeStr.equals("Search")) {
                    this.displayType = FeedDisplayType.Search;
                    this.searchTerm = arguments.getString("SearchTerm");
                } else if (displayTypeStr.equals("FeedQuery")) {
                    this.displayType = FeedDisplayType.FeedQuery;
                } else if (displayTypeStr.equals("Feed")) {
                    this.displayType = FeedDisplayType.Module;
                } else if (displayTypeStr.equals("FeedGroup")) {
                    this.displayType = FeedDisplayType.FeedGroup;
                } else if (displayTypeStr.equals("Preview")) {
                    this.displayType = FeedDisplayType.Preview;
                    this.previewLink = arguments.getString("PreviewLink");
                    this.previewTitle = arguments.getString("PreviewTitle");
                    this.previewImages = arguments.getStringArrayList("PreviewImages");
                } else if (displayTypeStr.equals("Download")) {
                    this.displayType = FeedDisplayType.Download;
                } else if (displayTypeStr.equals("Media")) {
                    this.displayType = FeedDisplayType.Media;
                }
            } else {
                this.displayType = FeedDisplayType.All;
            }
            if (arguments != null && arguments.containsKey("HideTabStrip")) {
                this.hideTabStrip = arguments.getBoolean("HideTabStrip");
            } else {
                this.hideTabStrip = true;
            }

            if (this.hideTabStrip) {
                mainActivity.setToolbarVisibility(View.GONE);
            }
            // showTabs is skipped only when this list is hosted inside TabHostFragment.
            if (!(getParentFragment() instanceof TabHostFragment)) {
                mainActivity.showTabs();
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            app.analytics.trackScreen("FeedArticleList");
            orientation = getActivity().getResources().getConfiguration().orientation;
            // A retained adapter is reused with its current items, so rotation does not reload
            // from the database; only a fragment without an adapter loads through loadModules.
            if (adapter == null) {
                loadModules();
            } else {
                updateLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Casts the activity to FeedItemOpenListener. An activity that does not implement it fails
     * here with a ClassCastException carrying the given message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            openListener = (FeedItemOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Reapplies the theme and records the first fully visible item in scrollItemId. On an
     * orientation change it also rebuilds the grid.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ThemeUtils.applyTheme(getActivity());
            if (recyclerView.getLayoutManager() != null) {
                if (adapter != null) {
                    GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
                    // Only a non-null item at the first fully visible position updates
                    // scrollItemId; otherwise the previous value stays.
                    int index = manager.findFirstCompletelyVisibleItemPosition();
                    FeedItem feedItem = adapter.getItem(index);
                    if (feedItem != null)
                        scrollItemId = feedItem.getFeedItemId();
                }
            }
            // On an orientation change: save the scroll state, detach the manager so updateLayout
            // builds one with the new column count, and re-space placeholders. stripExisting true strips
            // every null, including the leading row, so one is re-added at 0.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                if (adapter != null) {
                    if (adapter.getItems() != null) {
                        // Placeholders are re-spaced only when ads are disabled; with ads the list
                        // is left as it is.
                        if (!app.adsEnabled) {
                            applyPlaceholders(adapter.getItems(), true, false);
                            adapter.getItems().add(0, null);
                        }
                    }
                }

            }
            // Runs on every configuration change. Without an orientation change the existing
            // manager is kept and only the background is applied again.
            updateLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Handles the context menu for the item at the menu info's position. Unknown entries, or an
     * exception, fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = toPosition(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Runs before any view exists. It caches the application and activity, resets paging, enables
     * the options menu and loads settings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        pageIndex = 0;
        endReached = false;
        scrollItemId = null;

        setHasOptionsMenu(true);
        app.settings.loadSettings();
        // Thumbnail size in pixels: 150 dp on tablets and 130 dp otherwise, converted with the
        // current density. Example: 130 dp at density 2.0 is 260 px.
        thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, app.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet) ? 150 : 130, app.getResources().getDisplayMetrics());
        horizontalPadding = DimenUtils.dpToPx(app, 0.0F);
        itemSpacing = DimenUtils.dpToPx(app, 2.0F);

    }

    /**
     * The context menu's delete entry is shown unless the item's feed metadata forbids deletion; a
     * feed without metadata keeps it.
     */
    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = toPosition(info.position);
            FeedItem feedItem = getFeedItem(position);
            if (feedItem == null)
                return;

            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }

            // feedMetadata is keyed by feed id and filled by LoadTask, so it is only populated
            // after a completed load.
            MetadataModuleFeed moduleFeed = app.feedStore.feedMetadata.get(feedItem.getFeed().getFeedId());
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem item = menu.findItem(R.id.feeditem_context_menu_delete);
            if (moduleFeed != null) {
                item.setVisible(moduleFeed.IsAllowDelete);
            } else {
                item.setVisible(true);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Inflates the list menu and shows the search entry when search mode is 1. The search icon is
     * tinted white when white contrasts with the action bar color, otherwise grey.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (app.moduleManager.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();
            if (ColorUtils.getContrastColor(app.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintIcon(app, searchMenuItem, com.just.agentweb.R.color.white);
            } else {

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintIcon(app, searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root layout parameters in the XML are not applied.
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Detaching the adapter on destroy lets the recycler release its item views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null)
                recyclerView.setAdapter(null);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onLowMemory() {
        // Clears application caches before the default handling.
        app.clearCaches();
        super.onLowMemory();
    }

    /**
     * Each case breaks, and the method returns the superclass result rather than true.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
                confirmDelete(false);
                break;
            case R.id.menu_deleteallread:
                confirmDelete(true);
                break;
            case R.id.menu_hide_read:
                app.settings.setHideRead(true);
                loadModules();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                app.settings.setHideRead(false);
                loadModules();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes what onResume set up: select mode off, receiver unregistered, search collapsed,
     * scroll state saved, queued polls dropped and the bottom sheet callback removed. The paused
     * flag tells the next onResume to refresh item changes.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null)
            adapter.setSelectMode(false);
        unregisterDownloadReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        delayHandler.removeCallbacksAndMessages(null);
        final BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem showRead = menu.findItem(R.id.menu_show_read);
        MenuItem hideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markAllread = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortBy = menu.findItem(R.id.menu_sortby);
        MenuItem layout = menu.findItem(R.id.menu_layout);
        // In a preview, every entry except layout is hidden. Otherwise the read toggles follow the
        // hide-read setting and the metadata flags, unsubscribe is always hidden, and layout
        // appears only for a non-null moduleId when switching is allowed.
        if (displayType == FeedDisplayType.Preview) {
            showRead.setVisible(false);
            hideRead.setVisible(false);
            search.setVisible(false);
            markAllread.setVisible(false);
            deleteAll.setVisible(false);
            deleteAllRead.setVisible(false);
            sortBy.setVisible(false);
            unsubscribe.setVisible(false);
        } else {
            showRead.setEnabled(true);
            hideRead.setEnabled(true);
            if (app.settings.isHideRead()) {
                showRead.setVisible(true);
                hideRead.setVisible(false);
            } else {
                showRead.setVisible(false);
                hideRead.setVisible(true);
            }

            if (!app.metadata.MetadataSetting.IsAllowHideRead) {
                showRead.setVisible(false);
                hideRead.setVisible(false);
            }
            if (!app.metadata.MetadataSetting.IsAllowDelete) {
                deleteAll.setVisible(false);
                deleteAllRead.setVisible(false);
            }

            unsubscribe.setVisible(false);
            layout.setVisible(moduleId != null);
            if (!app.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layout.setVisible(false);
            }

        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registers with the activity and restores select mode. It sets up the search bar, download
     * receiver, bottom sheet callback and first download poll. A set paused flag triggers
     * refreshItemChanges.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity.registerFragment(this);
        if (adapter != null)
            adapter.setSelectMode(true);

        // A hint toast appears each time the list resumes with read items hidden.
        if (app.settings.isHideRead()) {
            Toast.makeText(app, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);
        appBar.setExpanded(true);
        if (mainActivity.isBottomSheetShown()) {
            mainActivity.showBottomSheet(null, false);
        }
        searchBarView = getActivity().findViewById(R.id.app_bar_search);
        // The search bar is hidden inside search results and previews. Elsewhere it is shown only
        // when search mode is 2, and tapping it expands the search action view from the options
        // menu.
        if (getParentFragment() instanceof SearchResultsFragment || displayType == FeedDisplayType.Preview) {
            searchBarView.setVisibility(View.GONE);

        } else {
            if (searchBarView != null) {
                searchBarView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (app.moduleManager.getSearchMode() == 2) {
                    searchBarView.setVisibility(View.VISIBLE);
                } else {
                    searchBarView.setVisibility(View.GONE);
                }
            }
        }

        // Registered on every resume, matching the unregister in onPause.
        registerDownloadReceiver();
        app.viewTracker.trackView(FeedViewMode.FeedArticleView);
        // A change of orientation while paused saves the scroll state and re-runs updateLayout.
        // The orientation is then recorded, so the next comparison uses the current value.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            updateLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }
        updateTitle();
        if (paused) {
            refreshItemChanges();
            paused = false;
        }
        final BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx)
                BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.addBottomSheetCallback(bottomSheetCallback);

        // First download-state poll, one second after resuming; updateDownloadStates keeps it
        // going afterwards.
        delayHandler.postDelayed(downloadStateRunnable, 1000);

        // Adjust progress indicator view offset based on the header height
        final int progressBarStartMargin = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_start_margin);
        final int progressBarEndMargin = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_end_margin);
        // Both spinner offsets include the header height. Example: a 56 dp header moves the start
        // offset to the start margin plus 56 dp and the end offset to the end margin plus 56 dp.
        final int toolbarHeight = getHeaderOffset();
        swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + toolbarHeight,
                toolbarHeight + progressBarEndMargin);
        if (!app.adsEnabled) {
            mainActivity.refreshBar();
        }
    }

    /**
     * Saves the pause flags and the manager state under LIST_STATE_KEY; onViewStateRestored reads
     * the state back into listState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the player and the download bar when the player is shown; scrolling
        // down shows them when it is hidden.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isPlayerShown()) {
                mainActivity.hidePlayer(null);
                app.downloads.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isPlayerShown()) {
                mainActivity.showPlayer(null);
                app.downloads.show();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only a restored bundle overwrites listState, so a state kept in a retained instance
        // survives a fresh start.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    public void markAllRead() {
        try {
            // mark read
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            MarkAllReadTask task = new MarkAllReadTask();
                            task.execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            // Asks for confirmation only when the setting requires it. BUTTON_POSITIVE runs
            // MarkAllReadTask; the negative button does nothing.
            if (app.settings.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message).setPositiveButton(getString(com.just.agentweb.filechooser.R.string.ok), listener).setNegativeButton(getString(com.just.agentweb.filechooser.R.string.cancel), listener).show();
            } else {
                MarkAllReadTask task = new MarkAllReadTask();
                task.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Applies a layout picked in the layout dialog. When ads are disabled, placeholders are
     * re-spaced for the new layout and the leading null row restored. Then the adapter and manager
     * are detached and rebuilt with force true.
     */
    @Override
    public void onLayoutChanged(String layout) {
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();
        if (!app.adsEnabled) {
            applyPlaceholders(items, true, false);
            items.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        updateLayout(true, items, false, true);
        // Empty here means no rows at all, so a list holding only the leading null still shows the
        // recycler.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear scan for scrollItemId. Every match scrolls, so with duplicates the last match wins.
     * Example: an item at position 10 in a 3-span grid scrolls to position 7.
     */
    public final void scrollToSavedItem(int paddedColumns) {
        try {
            if (scrollItemId != null) {
                if (adapter != null) {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        FeedItem feedItem = adapter.getItem(i);
                        if (feedItem != null) {
                            if (feedItem.getFeedItemId().equals(scrollItemId)) {
                                recyclerView.getLayoutManager().scrollToPosition(i - paddedColumns);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        } finally {
            // Clearing the target in finally makes each saved target one-shot, even after an
            // exception.
            scrollItemId = null;
        }
    }

    /**
     * Called by the download receiver that registerDownloadReceiver builds with this fragment.
     * Only a visible list reloads.
     */
    @Override
    public void onIntentReceived(Intent intent) {
        try {
            if (isVisible())
                loadModules();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Hands the activity the full adapter list, placeholders included, together with pageIndex,
     * endReached and the tapped position.
     */
    public final void openFeedItem(int position) {
        openListener.openFeedItems(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * Builds a bottom-sheet menu for one item and hides the entries that do not apply. Nothing is
     * shown without a module, in a preview, for a null row, or for an item with an enclosure when
     * the download manager is unavailable.
     */
    public final void showItemMenu(int index) {
        if (module == null)
            return;
        if (displayType == FeedDisplayType.Preview)
            return;
        final int position = toPosition(index);
        final FeedItem feedItem = getFeedItem(position);
        if (feedItem == null)
            return;

        MetadataModuleFeed moduleFeed = app.feedStore.feedMetadata.get(feedItem.getFeed().getFeedId());
        int menuStyle = app.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;

        final ThemedBottomSheetDialog sheet = new ThemedBottomSheetDialog(getActivity(), menuStyle);
        final BottomSheetMenu sheetMenu = new BottomSheetMenu(getActivity(), BottomSheetMenu.Style.LIST, null, new BottomSheetMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Every choice dismisses the sheet before acting, and every path returns true.
                if (sheet.isShowing())
                    sheet.dismiss();
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    gotoChannel(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    // Download actions redraw the row right away through updateItem.
                    app.downloads.cancelDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    app.downloads.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    app.downloads.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);
                }
                return true;
            }
        }, app.themeManager.isDarkTheme());
        List<Integer> hiddenMenuIds = new ArrayList<>();
        if (moduleFeed != null) {
            // Delete is hidden when either the feed metadata or the global setting forbids it, but
            // both are checked only when the item's feed has metadata.
            if (!moduleFeed.IsAllowDelete || !app.metadata.MetadataSetting.IsAllowDelete) {
                hiddenMenuIds.add(R.id.feeditem_context_menu_delete);
            }
        }
        // Go to channel is offered only for FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hiddenMenuIds.add(R.id.feeditem_context_menu_goto_channel);
        }

        // Download entries follow the tracker state for the item's media URL. No download offers
        // only download; downloading hides resume; failed, stopped or queued hide pause; completed
        // hides both. Items without an enclosure also lose toggle played.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (download == null) {
                hiddenMenuIds.add(R.id.menu_resume);
                hiddenMenuIds.add(R.id.menu_pause);
                hiddenMenuIds.add(R.id.menu_delete);
            } else {
                hiddenMenuIds.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    hiddenMenuIds.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    hiddenMenuIds.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    hiddenMenuIds.add(R.id.menu_resume);
                    hiddenMenuIds.add(R.id.menu_pause);
                }
            }
        } else {
            hiddenMenuIds.add(R.id.menu_resume);
            hiddenMenuIds.add(R.id.menu_pause);
            hiddenMenuIds.add(R.id.menu_delete);
            hiddenMenuIds.add(R.id.menu_media_download);
            hiddenMenuIds.add(R.id.feeditem_context_menu_toggle_played);
        }
        // The separate download entry is hidden for items without an enclosure and for items the
        // tracker already knows.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null)
                return;
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            if (download != null) {
                hiddenMenuIds.add(R.id.menu_download);
            }
        } else {
            hiddenMenuIds.add(R.id.menu_download);
        }
        // The global podcast download switch hides download, resume, pause and delete whatever the
        // state.
        if (!app.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hiddenMenuIds.add(R.id.menu_resume);
            hiddenMenuIds.add(R.id.menu_pause);
            hiddenMenuIds.add(R.id.menu_delete);
            hiddenMenuIds.add(R.id.menu_media_download);
        }

        sheetMenu.inflate(R.menu.feeditem_context_menu, hiddenMenuIds);
        if (app.themeManager.isDarkTheme()) {
            sheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            sheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        // Opens the sheet fully expanded and skips the collapsed state when it is dragged down.
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.just.agentweb.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        sheet.setContentView(sheetMenu);
        sheet.setCanceledOnTouchOutside(true);
        sheet.setCancelable(true);
        sheet.show();
    }

    /**
     * Shows the layout chooser with this module and moduleId. The dialog gets this fragment as its
     * listener, and onLayoutChanged applies a chosen layout.
     */
    public final void showLayoutDialog() {
        PlaybackSpeedDialog dialog = PlaybackSpeedDialog.newInstance();
        dialog.moduleId = moduleId;
        dialog.module = module;
        dialog.listener = this;
        dialog.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }

    // Inserts null placeholder rows into the list at a fixed interval that depends on the layout
    public final void applyPlaceholders(List<FeedItem> items, boolean stripExisting, boolean bottom) {
        // When stripExisting is true, every null already in the list is removed first. That includes the
        // leading null row LoadTask puts at index 0, so callers must add it back afterwards, as
        // onConfigurationChanged and onLayoutChanged do.
        if (stripExisting) {
            Iterator<FeedItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                FeedItem feedItem = iterator.next();
                if (feedItem == null)
                    iterator.remove();
            }
        }

        // interval is the number of real items between placeholders, and step the number before
        // the first one. List layouts use interval 10, with step 1 on phones and 2 on screens of
        // 660 dp or more.
        int interval = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        int columns = 1;
        int step;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (dpWidth >= (640 + (horizontalPadding * 2) + 20)) {
                columns = 2;
                step = 2;
            } else {
                step = 1;
            }
            if (dpWidth >= (960 + (horizontalPadding * 2) + 20)) {
                columns = 2;
                step = 2;
            }
        } else {
            step = 1;
        }
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(app.settings.getDefaultLayout());
            }
            // Grid uses step 3 per base column and an interval of five rows. Example: a phone
            // gives step 3 and interval 15, so nulls go at 3, 19, 35. TILE instead doubles the
            // base columns: step 2 and interval 10 on a phone.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                step = columns * 3;
                interval = step * 5;
                if (module.getLayout().equals("TILE")) {
                    columns *= 2;
                    interval = columns * 5;
                    step = columns;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns *= 2;
                        interval = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns *= 3;
                        interval = columns * 5;
                    }
                } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    columns *= 2;
                    interval = columns * 5;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    columns *= 3;
                    interval = columns * 5;
                }
                // Magazine layouts put the first placeholder after one row. Plain and FLAT keep
                // the base columns and interval 10; X2 and X3 multiply both. Example:
                // CARD_MAGAZINE_X2 on a phone gives step 2 and interval 10.
                step = columns;
            }
        }
        // When a page is appended, spacing continues from the adapter's row count. Example: a
        // phone list of 56 rows (leading null, 50 items, 5 placeholders) gives (56 - 1 - 2) % 11 =
        // 9. The first new null then goes at 10 - 9 = 1, giving ten real items since the previous
        // one.
        if (bottom && !stripExisting) {
            int index = (adapter.getItems().size() - step - 2) % (interval + 1);
            if (items != null) {
                for (int i = interval - index; i <= items.size(); i += (interval + 1)) {
                    items.add(i, null);
                }
            }
        } else if (items != null) {
            // For a fresh list, nulls go at step and then every interval + 1. Example: 20 items on
            // a phone list get nulls at 1 and 12. The bound uses the growing size, and i may equal
            // it, which appends a null at the end.
            for (int i = step; i <= items.size(); i += (interval + 1)) {
                items.add(i, null);
            }
        }
    }

    /**
     * Starts a full reload unless one is running; a call during a load is dropped, not queued.
     */
    public void loadModules() {
        try {
            if (loadTask != null && loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                return;
            }
            loadTask = new LoadTask();
            loadTask.execute();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    public void refreshItemChanges() {
        try {
            // Same single-instance rule for the change refresh: a call while one is running is
            // dropped.
            if (refreshTask != null
                    && refreshTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                return;
            }
            refreshTask = new RefreshChangesTask();
            refreshTask.execute();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }

    }

    /**
     * Title precedence is the search term, then the preview title, then the module's display name.
     * Nothing changes while searchBarView is null, which it is until onResume has run. Exceptions
     * without a message are not logged.
     */
    public void updateTitle() {
        try {
            if (searchBarView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setActionBarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setActionBarTitle(previewTitle);
                } else if (module != null) {
                    String name = ModuleNames.getDisplayName(app, module.getName());
                    mainActivity.setActionBarTitle(name);
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                ErrorLogger.logError(ex);
        }

    }

    /**
     * A new receiver object is created on each call, built with this fragment and filtered on
     * app.syncStatusAction. The field keeps the latest one for unregisterDownloadReceiver.
     */
    public final void registerDownloadReceiver() {
        downloadReceiver = new DownloadReceiver(this);
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(app.syncStatusAction));
    }

    /**
     * Installs click and long-click handlers through ItemClickSupport. updateLayout calls this
     * after each new layout manager.
     */
    public final void setupItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((parent, position, view) -> onItemClick(parent, position, view));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((parent, position, view) -> onItemLongClick(parent, position, view));
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Returning false from these SearchView callbacks leaves the widget's default behaviour in
        // place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Returns the position unchanged, so menu positions and adapter positions are the same.
     */
    public final int toPosition(int position) {
        return position;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onSearchCloseRequested() {
        return false;
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Appends the next page of 50 items for the current display type. The offset is pageSize +
     * (pageIndex - 1) * 50, with pageIndex incremented first. Example: pageSize 50 reads offsets
     * 50, 100 and 150 on successive calls.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                // pageIndex advances even when endReached skips the query.
                pageIndex++;
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            items = app.database.getModuleItems(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedGroup: {
                            // A group with no feed ids leaves items null, which onPostExecute
                            // treats as the end.
                            FeedGroupRecord feedGroupRecord = new JsonParser().fromJson(module.getJsonData(), FeedGroupRecord.class);
                            if (feedGroupRecord != null) {
                                List<Long> feedIds = feedGroupRecord.feedIds;
                                if (feedIds != null && feedIds.size() > 0) {
                                    items = app.database.getGroupItems(feedGroupRecord, 50L, pageSize + (pageIndex - 1) * 50L);
                                }
                            }
                            break;
                        }
                        case All:
                            items = app.database.getAllItems(50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Search:
                            items = app.database.searchItems(searchTerm, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = app.feedStore.queryItems(module, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Download:
                            items = app.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50L,
                                    pageSize + (pageIndex - 1) * 50L);
                            break;
                        default:
                            break;
                    }
                }
                // Placeholders are added in bottom mode so the spacing continues from the
                // adapter's last rows. items may be null here; the bottom branch of
                // applyPlaceholders checks for that.
                if (!app.adsEnabled) {
                    applyPlaceholders(items, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // An empty or null result ends paging. Otherwise the page is appended, and a page
                // of under 50 rows also ends paging; that size includes the placeholders added in
                // the background.
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    adapter.appendItems(items);
                    loadedCount = adapter.getItemCount();
                    if (items.size() < 50L) {
                        endReached = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

    }

    /**
     * Flips the star on the item that onPreExecute read from the adapter. Starring also marks the
     * item unread when the setting asks for it. The object and the database are changed together,
     * then the row is redrawn.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem feedItem;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The delayed spinner is requested before the item lookup, so clearPendingRefresh in
            // onPostExecute always has a matching request.
            showRefreshingDelayed();
            try {
                this.feedItem = getFeedItem(position);
                if (feedItem == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                if (feedItem == null)
                    return null;
                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    app.database.setStarred(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    app.database.setStarred(feedItem.getFeedItemId(), true);
                    if (app.settings.isUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        app.database.setRead(feedItem, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            clearPendingRefresh();
            adapter.updateItem(feedItem);
        }

    }

    /**
     * Flips the read flag in memory and in the database, redraws the row and asks the activity to
     * reload its feeds.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshingDelayed();
            try {
                this.feedItem = getFeedItem(position);
                if (feedItem == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    app.database.setRead(feedItem, false);
                } else {
                    feedItem.setIsRead(true);
                    app.database.setRead(feedItem, true);

                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            clearPendingRefresh();
            adapter.updateItem(feedItem);
            mainActivity.reloadFeeds();
        }
    }

    /**
     * Toggles an enclosure between fully played and not played, keeping the read flag in step,
     * then saves the play position.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshingDelayed();
            try {
                this.feedItem = getFeedItem(position);
                if (feedItem == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                // When the position equals a positive duration, the item counts as fully played:
                // it rewinds to 0, becomes unread if it was read, and position 0 is stored.
                // Example: duration 3600 and position 3600 give position 0 and unread.
                if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() > 0 && feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        app.database.setRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    app.database.setPlayPosition(feedItem.getFeedItemId(), 0);
                } else {
                    // With a known nonzero duration, the position jumps to the duration and the
                    // item becomes read. Without one, a positive position resets to 0 and unread,
                    // and a missing or zero position becomes 1 and read. Example: duration 3600
                    // and position 100 give 3600 and read.
                    if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            app.database.setRead(feedItem, true);
                        }
                    } else if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
                        feedItem.setEnclosureCurrentPosition(0);
                        if (feedItem.getIsRead()) {
                            feedItem.setIsRead(false);
                            app.database.setRead(feedItem, false);
                        }
                    } else {
                        feedItem.setEnclosureCurrentPosition(1);
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            app.database.setRead(feedItem, true);
                        }
                    }
                    // Stores whichever position the branches above chose.
                    app.database.setPlayPosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            clearPendingRefresh();
            adapter.updateItem(feedItem);
            mainActivity.reloadFeeds();
        }
    }

    /**
     * Full reload. It refreshes the module and feed lookups, queries the first page for the
     * display type, adds placeholders and a leading null row, then hands the list to the adapter
     * on the main thread.
     */
    public class LoadTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshingDelayed();
            // Paging restarts here. When more than 50 rows are already shown, the first query asks
            // for that many so the reload keeps the current length. Example: 80 rows give pageSize
            // 80 and one query of 80 items at offset 0.
            pageIndex = 0;
            endReached = false;
            if (scrollLoader != null) {
                scrollLoader.reset();
            }
            if (adapter != null && adapter.getItemCount() > 50L) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50L;
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                List<Module> modules = app.database.getModules();
                if (moduleMap == null) {
                    moduleMap = new Hashtable<>();
                }
                if (modules != null) {
                    for (Module loadedModule : modules) {
                        moduleMap.put(loadedModule.getModuleId(), loadedModule);
                    }
                } else {
                    moduleMap.clear();
                }
                // A missing moduleId, or one not among the loaded modules, leaves module null.
                if (moduleId != null) {
                    module = moduleMap.get(moduleId);
                } else {
                    module = null;
                }
                List<Feed> feeds = app.database.getFeeds();
                app.feedStore.feeds = feeds;
                if (feedMap == null) {
                    feedMap = new Hashtable<>();
                }
                if (app.feedStore.feedMetadata == null) {
                    app.feedStore.feedMetadata = new Hashtable<>();
                } else {
                    app.feedStore.feedMetadata.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedMap.put(feed.getFeedId(), feed);
                        // Each feed is linked to the first metadata entry with the same Guid,
                        // which gives feedMetadata its per-feed delete permissions.
                        for (MetadataModuleFeed moduleFeed : app.metadata.MetadataModuleFeeds) {
                            if (moduleFeed.Guid.equals(feed.getGuid())) {
                                app.feedStore.feedMetadata.put(feed.getFeedId(), moduleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedMap.clear();
                }
                // Publishes feedMap as the shared feed lookup; the preview branch below writes
                // into it.
                app.feedStore.feedsById = feedMap;
                long previewItemId = 0L;
                switch (displayType) {
                    case Media:
                    case Module:
                        // pageIndex is 0 after onPreExecute, so each query asks for pageSize rows
                        // from offset 0.
                        items = app.database.getModuleItems(moduleId, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedGroup: {
                        FeedGroupRecord feedGroupRecord = new JsonParser().fromJson(module.getJsonData(), FeedGroupRecord.class);
                        if (feedGroupRecord != null) {
                            List<Long> feedIds = feedGroupRecord.feedIds;
                            if (feedIds != null && feedIds.size() > 0) {
                                items = app.database.getGroupItems(feedGroupRecord, (pageIndex + 1) * pageSize, 0L);
                            }
                        }
                        break;
                    }
                    case All:
                        items = app.database.getAllItems(pageSize * (pageIndex + 1), 0L);
                        break;
                    case Search:
                        items = app.database.searchItems(searchTerm, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedQuery:
                        items = app.feedStore.queryItems(module, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Download:
                        items = app.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(),
                                (pageIndex + 1) * pageSize, 0L);
                        break;
                    // A preview parses the link directly: RSS first, then Atom, then RDF. Each
                    // parser is tried only when the previous result is missing or Failed, and a
                    // successful parser records its type on the feed.
                    case Preview: {
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {
                            ParseResult result = new RssParser(app).parse(feed);
                            if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new AtomParser(app).parse(feed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new RdfParser(app).parse(feed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            if (result != null && result.getStatus() != ParseResult.Status.Failed && result.getFeed() != null
                                    && result.getFeed().getFeedItems() != null) {
                                // NoChange ends the background step with items unset. Any other
                                // result that is not Failed and has items is shown.
                                if (result.getStatus() == ParseResult.Status.NoChange) {
                                    return null;
                                }
                                items = result.getFeed().getFeedItems();
                                module = new Module();
                                Feed previewFeed = new Feed();
                                // Preview items get a feed with id -1 and item ids counting from
                                // 0, so the id >= 0 checks elsewhere treat them as real rows. The
                                // synthetic feed is registered in feedsById.
                                previewFeed.setFeedId(-1L);
                                previewFeed.setLink(previewLink);
                                previewFeed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    previewFeed.setImageLink(previewImages.get(0));
                                }
                                app.feedStore.feedsById.put(previewFeed.getFeedId(), previewFeed);
                                for (FeedItem item : items) {
                                    item.setFeed(previewFeed);
                                    item.setFeedItemId(previewItemId);
                                    app.syncManager.prepareFeedItem(previewFeed, item);
                                    previewItemId += 1L;
                                }
                                app.syncManager.processFeedItems(items, false);
                                break;
                            }
                            // A failed or empty parse returns without items; a parse exception is
                            // logged and leaves the switch with none.
                            return null;
                        } catch (Exception ex) {
                            ErrorLogger.logError(ex);
                            break;
                        }
                    }
                    default:
                        break;
                }
                if (items == null) {
                    items = new ArrayList<>();
                }
                // loadedCount counts real items only. Flags are reset before placeholders are
                // inserted, so no element here is null.
                loadedCount = items.size();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }
                if (!app.adsEnabled) {
                    applyPlaceholders(items, false, false);
                }
                // The leading null row is always added, which is why onPostExecute treats a count
                // of 1 as empty.
                items.add(0, null);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                clearPendingRefresh();
                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }
                // An adapter already attached to the recycler receives the new list. Otherwise
                // updateLayout builds a new adapter and, when none is set, a manager.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    updateLayout(true, items, false, false);
                }
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            // Cleared even after an exception, so loadModules can start the next load.
            loadTask = null;
        }
    }

    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshingDelayed();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                // The All list marks every item. Feed, Media and FeedGroup modules are marked
                // through moduleId. FeedQuery runs markQueryRead with the SQL of the first metadata
                // entry whose module has the same Guid. Other types, and a search without a module,
                // mark only the rows currently in the adapter, null rows included.
                if (displayType == FeedDisplayType.All) {
                    app.database.markAllRead();
                } else if (module == null || !module.getType().equals("Feed") && !module.getType().equals("Media") && !module.getType().equals("FeedGroup")) {
                    if (module != null && module.getType().equals("FeedQuery")) {
                        for (MetadataModuleFeedSql metadata : app.metadata.MetadataModuleFeedSqls) {
                            for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                                if (metadataModule.Id == metadata.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                    app.database.markQueryRead(metadata.Query);
                                    return null;
                                }
                            }
                        }
                    } else {
                        List<FeedItem> items = adapter.getItems();
                        app.database.markItemsRead(items);
                    }
                } else {
                    app.database.markModuleRead(moduleId);
                }

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // Reloads the list and then the activity's feeds, so read markers update in both
            // places.
            loadModules();

            clearPendingRefresh();
            mainActivity.reloadFeeds();

        }
    }

    /**
     * Sets or clears the deleted flag of one item. With deleteFlag true the item leaves the list
     * and a snackbar offers undo; with false, the undo path, the list reloads after 500 ms.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public final boolean deleteFlag;

        public DeleteItemTask(FeedItem feedItem, boolean deleteFlag) {
            this.feedItem = feedItem;
            this.deleteFlag = deleteFlag;
        }

        private void undoDelete(View view) {
            DeleteItemTask task = new DeleteItemTask(feedItem, false);
            task.execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshingDelayed();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                MetadataModuleFeed moduleFeed = app.feedStore.feedMetadata.get(feedItem.getFeed().getFeedId());
                // The database changes only when the feed has no metadata or its metadata allows
                // deletion; the list update in onPostExecute runs either way.
                if (moduleFeed == null || moduleFeed.IsAllowDelete) {
                    app.database.setDeleted(feedItem, deleteFlag);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            if (deleteFlag) {
                // The item is removed through the adapter and also from the list the adapter
                // returns; List.remove does nothing when it is already gone.
                adapter.removeItem(feedItem);
                List<FeedItem> items = adapter.getItems();
                if (app.feedStore != null) {
                    if (items != null) {
                        items.remove(feedItem);
                    }
                }

                Snackbar snackbar;
                snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                        "1 " + getResources().getString(R.string.deleted),
                        6000);
                app.themeManager.applySnackbarTheme(snackbar);
                // Undo runs a new task with deleteFlag false on the same item.
                snackbar.setAction(R.string.undo, view -> undoDelete(view));
                snackbar.show();

                mainActivity.refreshBar();
            } else {

                // A new Handler created on the main thread delays the reload by 500 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadModules();
                    }
                }, 500);

            }
            clearPendingRefresh();
            mainActivity.reloadFeeds();
        }

    }

    /**
     * Deletes a set of items and offers undo. Without an initial list it collects up to 50000
     * items for the display type. Undo passes the collected list back with showSnackbar false.
     */
    public class DeleteMultipleTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> loadedItems;
        public int count = 0;
        public final boolean showSnackbar;
        public List<FeedItem> items;
        public boolean onlyRead;
        public boolean hasInitialItems;

        public DeleteMultipleTask(List<FeedItem> items, boolean
                showSnackbar, boolean onlyRead) {
            this.showSnackbar = showSnackbar;
            if (items == null) {
                this.items = new ArrayList<>();
                this.onlyRead = onlyRead;
                hasInitialItems = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                hasInitialItems = true;
            }
        }

        private void undoDelete(View view) {
            DeleteMultipleTask task = new DeleteMultipleTask(items, false, onlyRead);
            task.execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshingDelayed();
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                if (!hasInitialItems) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            loadedItems = app.database.getModuleItems(moduleId, 50000L, 0L);
                            break;
                        case FeedGroup: {
                            FeedGroupRecord feedGroupRecord = new JsonParser().fromJson(module.getJsonData(), FeedGroupRecord.class);
                            if (feedGroupRecord != null) {
                                List<Long> feedIds = feedGroupRecord.feedIds;
                                if (feedIds != null && feedIds.size() > 0) {
                                    loadedItems = app.database.getGroupItems(feedGroupRecord, 50000L, 0L);
                                }
                            }
                            break;
                        }
                        case All:
                            loadedItems = app.database.getAllItems(50000L, 0L);
                            break;
                        case Search:
                            loadedItems = app.database.searchItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            loadedItems = app.feedStore.queryItems(module, 50000L, 0L);
                            break;
                        case Download:
                            loadedItems = app.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000L, 0L);
                            break;
                        default:
                            break;
                    }
                    for (FeedItem item : loadedItems) {
                        // Operator precedence makes this (onlyRead and unread) or starred: starred
                        // items are never deleted, and unread ones are kept when onlyRead is set.
                        if (onlyRead && !item.getIsRead() || item.getIsStar()) {
                            continue;
                        }
                        MetadataModuleFeed moduleFeed = app.feedStore.feedMetadata.get(item.getFeed().getFeedId());
                        // Items from feeds whose metadata forbids deletion are skipped.
                        if (moduleFeed != null && !moduleFeed.IsAllowDelete) {
                            continue;
                        }
                        items.add(item);
                    }
                }
                if (items != null) {
                    // showSnackbar is also the flag passed to markDeleted, so the undo run calls
                    // it with false on the same items. The returned count goes into the snackbar
                    // text.
                    count = app.database.markDeleted(items, showSnackbar);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // Only the first run shows the snackbar with an undo action; the undo run just
                // reloads.
                if (showSnackbar) {
                    loadModules();
                    clearPendingRefresh();
                    mainActivity.reloadFeeds();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                            count + " " + getResources().getString(R.string.deleted),
                            6000);
                    app.themeManager.applySnackbarTheme(snackbar);
                    snackbar.setAction(R.string.undo, view -> undoDelete(view));
                    snackbar.show();
                    mainActivity.refreshBar();
                } else {
                    loadModules();
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

        }
    }

    /**
     * interface to be implemented by any container activity
     */
    public interface FeedItemOpenListener {
        /**
         * Receives the list the adapter shows, placeholders included, so position indexes straight
         * into it.
         */
        void openFeedItems(List<FeedItem> items, Module module, FeedDisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId);
    }

    /**
     * Finds the module that owns the item's feed in the background and opens it on the main
     * thread. Nothing opens when the row, feed or module is missing.
     */
    public class GotoChannelTask extends BackgroundTask<Void, Void, Void> {
        public Module channelModule;
        public final int position;

        public GotoChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshingDelayed();
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                FeedItem item = adapter.getItem(position);
                if (item != null) {
                    if (item.getFeed() != null) {

                        Feed feed = feedMap.get(item.getFeed().getFeedId());
                        if (feed != null) {
                            channelModule = app.database.getModule(feed.getModuleId());
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                if (channelModule != null)
                    mainActivity.openModule(channelModule.getType(), channelModule.getModuleId(), channelModule.getGuid(), true, true);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

        }
    }

    /**
     * Re-reads the shown items from the database and copies any differences into the existing
     * objects, redrawing only when something changed.
     */
    public class RefreshChangesTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemMap;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshingDelayed();
        }


        @Override
        public Void doInBackground(Void... arg0) {
            try {
                // Fresh rows are keyed by id. Placeholders and negative ids in the adapter are not
                // looked up.
                items = app.database.refreshItems(adapter.getItems());
                itemMap = new Hashtable<Long, FeedItem>();
                for (FeedItem feedItem : items) {
                    itemMap.put(feedItem.getFeedItemId(), feedItem);
                }
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem feedItem = adapter.getItem(i);
                    if (feedItem != null && feedItem.getFeedItemId() != null && feedItem.getFeedItemId() >= 0) {
                        FeedItem updatedItem = itemMap.get(feedItem.getFeedItemId());
                        // compare returning false means the stored row differs. applyChange then
                        // updates the shown item in place, so positions stay the same.
                        if (updatedItem != null && !updatedItem.compare(feedItem, app)) {
                            feedItem.applyChange(updatedItem);
                            changed = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                clearPendingRefresh();
                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }
                if (adapter != null)
                    if (recyclerView.getAdapter() != null)
                        if (changed) {
                            adapter.notifyDataSetChanged();

                        }
                // A count of 1 is only the leading null row, so the empty view is shown.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // With force false the current manager is kept; only the background is applied
                // again, and a manager is built when none is set.
                updateLayout(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            refreshTask = null;
        }
    }

    /**
     * Calls setModuleRead with false for the module, then cleanUpFeeds, and leaves this screen by
     * popping the back stack.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }

        @Override
        public Void doInBackground(Void... arg0) {
            app.database.setModuleRead(moduleId, false);
            app.database.cleanUpFeeds();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            // Popping the back stack returns to the previous screen once the database work is
            // done.
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }
}
