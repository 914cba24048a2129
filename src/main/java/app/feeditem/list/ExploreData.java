package app.feeditem.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.powerful.magic.spell.casting.R;

import app.explore.list.HomeGridAdapter;

import app.feeditem.dialog.ThemedBottomSheetDialog;
import app.feeditem.image.ListStyle;
import app.feeditem.record.FeedGroupRecord;
import app.util.ColorUtils;
import app.util.DimenUtils;
import app.util.ErrorLogger;
import app.feeditem.theme.ThemeUtils;
import app.feeditem.receiver.DownloadReceiver;
import app.feeditem.receiver.FeedListCallbacks;
import app.task.BackgroundTask;
import app.feeditem.util.MenuIconUtils;
import app.feeditem.util.ModuleNames;
import app.widget.sheet.menu.BottomSheetMenu;
import app.json.parser.JsonParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ExploreData extends Fragment
        implements ObservableScrollViewCallbacks, SwipeRefreshLayout.OnRefreshListener, FeedListCallbacks,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener, SearchView.OnSuggestionListener {

    public static String identifier = "gsegn443gfeg543";
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public AppBarLayout appBarLayout;

    public MultiSwipeRefreshLayout swipeRefresh;
    public int pendingRefreshes;

    public DownloadReceiver receiver;
    public Long moduleId;

    public int loadGeneration = 0;
    public int orientation = -1;
    public boolean dirty = false;
    public boolean firstLoad = true;
    public TextView searchBar;
    public SearchView searchView;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Long> queryCounts;
    public List<Module> modules = null;
    public LoadModulesTask loadTask;
    public MetadataModule homeModule;
    public boolean busy = false;
    public boolean pendingReload;
    public final Handler handler = new Handler();
    public MenuItem searchMenuItem = null;
    public boolean isTablet;

    // Listing helpers
    public ObservableRecyclerView recyclerView;
    public HomeGridAdapter adapter;
    public List<ExploreItem> items;
    public Parcelable listState;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.recyclerView != null) {
            if (this.recyclerView.getLayoutManager() != null) {
                listState = this.recyclerView.getLayoutManager().onSaveInstanceState();
                outState.putParcelable("LIST_STATE_KEY", listState);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();

            moduleId = getArguments().getLong("ModuleId");
            orientation = getActivity().getResources().getConfiguration().orientation;

            appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);

            // RecyclerView
            recyclerView = view.findViewById(R.id.home_recycler);
            recyclerView.setHasFixedSize(true);
            setItemListeners();
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            if (appContext.themeManager.isDarkTheme() == true) {
                view.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.main_background_dark));
            } else {
                view.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.card_background_light));
            }

            // Swipe Refresh
            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            swipeRefresh.setSwipeableChildren(R.id.home_recycler);

            new LoadModulesTask().execute();
            pendingReload = false;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ThemeUtils.applyTheme(getActivity());

            int newOrientation = newConfig.orientation;
            if (orientation != newOrientation) {
                orientation = newOrientation;
                updateAdapter(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
        this.mainActivity = (MainActivity) getActivity();
        ThemeUtils.applyTheme(getActivity());
        homeModule = appContext.moduleManager.getModuleByType("Home");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            // search bar
            if (appContext.moduleManager.getSearchMode() == 1) { // icon
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // action bar background color
            if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintIcon(appContext, searchMenuItem, R.color.grey600);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintIcon(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_list, null);
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_layout:
                toggleLayout();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        pendingReload = true;
        unregisterStatusReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem layout = menu.findItem(R.id.menu_layout);
        if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
            layout.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        setMenuVisibility(true);

        // Show toolbar (forced)
        appBarLayout.setExpanded(true);

        // SearchView
        if (mainActivity.isSearchExpanded()) {
            mainActivity.collapseSearch(null, false);
        }

        // Search Bar
        searchBar = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (searchBar != null) {
            searchBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.moduleManager.getSearchMode() == 2) { // bar
                searchBar.setVisibility(View.VISIBLE);
            } else {
                searchBar.setVisibility(View.GONE);
            }
        }

        registerStatusReceiver();

        // rebuild the grid when the orientation changed while paused
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            updateAdapter(false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        // pending reload module
        if (pendingReload) {
            new LoadModulesTask().execute();
            pendingReload = false;
        }

        // Remember current moduleId
        appContext.preferences.setLastModuleId(moduleId);

        updateTitle();

        if (!appContext.startupPromptShown) {
            mainActivity.showStartupPrompt();
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.downloads.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.downloads.show();
            }
        }
    }

    @Override
    public void onIntentReceived(Intent intent) {
        try {
            boolean forced = false;
            if (intent.getExtras() != null) {
                forced = intent.getBooleanExtra("forced", false);
            }

            if (appContext.isInitialized) {
                if (appContext.syncManager.getUpdatedCount() > 0 || forced) {
                    try {
                        if (isVisible()) {
                            reloadModules();
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void stopRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    public final boolean isProtected(ExploreItem item) {
        if (item.createdByUser) {
            return true;
        }

        MetadataModule metadataModule = appContext.moduleManager.getModuleByGuid(item.guid);
        if (appContext.moduleManager.isExploreEnabled() && appContext.metadata.MetadataSetting.IsAllowExploreFeed) {
            if (metadataModule == null || metadataModule.IsExplorable) {
                return true;
            }
        } else if (metadataModule == null) {
            return true;
        }

        return false;
    }

    /**
     * Handles a click on a home item
     *
     * @param parent   Parent for the item to be "clicked"
     * @param position Position of item clicked
     * @param v        View for the item to be "clicked"
     */
    private void onItemClick(RecyclerView parent, int position, View v) {
        openModule(position);
    }

    /**
     * Handles a long click on a home item
     *
     * @param parent   Parent for the item to be "clicked"
     * @param position Position of item clicked
     * @param v        View for the item to be "clicked"
     */
    private boolean onItemLongClick(RecyclerView parent, int position, View v) {
        showItemMenu(position);
        return true;
    }

    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    public final void updateGridLayout() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = displayMetrics.widthPixels / density;
        isTablet = dpWidth >= 600;
        final int spanCount = dpWidth >= 900 ? 6 : 4;
        GridLayoutManager manager = new GridLayoutManager(appContext, isTablet ? spanCount : 4);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
                    ExploreItem item = adapter.getItem(position);
                    if (item.isDivider) {
                        return isTablet ? spanCount : 4;
                    }
                }

                return 1;
            }
        });
        if (listState != null) {
            manager.onRestoreInstanceState(listState);
        }
        recyclerView.setLayoutManager(manager);
        clearItemDecorations();
    }

    public int getProgressOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mainActivity.isBannerVisible()) {
                return DimenUtils.dpToPx(appContext, 98f);
            } else {
                return DimenUtils.dpToPx(appContext, 48f);
            }
        } else {
            if (mainActivity.isBannerVisible()) {
                return DimenUtils.dpToPx(appContext, 106f);
            } else {
                return DimenUtils.dpToPx(appContext, 56f);
            }
        }
    }

    public final void resetRefreshState() {
        pendingRefreshes = 0;
        swipeRefresh.postDelayed(() -> stopRefreshing(), 500);
    }

    public final void toggleLayout() {
        if (appContext.preferences.getHomeLayout() == 0) { // Square
            appContext.preferences.setHomeLayout(1);
        } else {
            appContext.preferences.setHomeLayout(0);
        }

        adapter = null;
        recyclerView.setAdapter(null);
        new LoadModulesTask().execute();
    }

    public final void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkReadTask(null).execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setMessage(R.string.confirm_message)
                    .setPositiveButton(getString(com.just.agentweb.filechooser.R.string.ok), dialogClickListener)
                    .setNegativeButton(getString(com.just.agentweb.filechooser.R.string.cancel), dialogClickListener).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void setItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((parent, position, v) -> onItemClick(parent, position, v));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((parent, position, view) -> onItemLongClick(parent, position, view));
    }

    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    public final void registerStatusReceiver() {
        receiver = new DownloadReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.syncStatusAction);
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (items != null && !TextUtils.isEmpty(newText)) {
            List<ExploreItem> filteredItems = new ArrayList<ExploreItem>();
            for (int i = 0; i < items.size(); i++) {
                ExploreItem item = items.get(i);
                if (item.isDivider || TextUtils.isEmpty(newText) || item.title.toLowerCase().contains(newText.toLowerCase())) {
                    filteredItems.add(item);
                }
            }
            adapter.setItems(filteredItems);
        } else {
            if (items != null) {
                adapter.setItems(items);
            }
        }
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        return false;
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        startSync();
    }

    public void reloadModules() {
        try {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadModulesTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void beginRefreshing() {
        pendingRefreshes++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshes > 0) { // only show progress if there is still work to do
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 1000);
    }

    public final void showSortDialog() {
        try {
            final CharSequence[] items = getResources().getTextArray(R.array.sorthomeby_entries);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(items, appContext.preferences.getHomeSortBy(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appContext.preferences.setHomeSortBy(which);
                    new LoadModulesTask().execute();
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void startSync() {
        // start feed sync
        appContext.syncManager.startSync(null, true);
    }

    public final void markModuleRead(int position) {
        try {
            ExploreItem item = adapter.getItem(position);
            if (item != null) {
                if (item.type.equals("Feed")
                        || item.type.equals("FeedQuery")
                        || item.type.equals("FeedGroup")
                        || item.type.equals("Media")) {
                    new MarkReadTask(item).execute();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleStickyOnTop(int position) {
        try {
            new StickyToggleTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void openModule(int position) {
        ExploreItem item = adapter.getItem(position);
        ((MainActivity) getActivity()).openModule(item.type, item.moduleId, item.guid, true, true);
    }

    public final void unregisterStatusReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    public void updateTitle() {
        try {
            if (homeModule != null && searchBar != null) {
                String moduleName = ModuleNames.getDisplayName(appContext, homeModule.Name);
                mainActivity.setToolbarTitle(moduleName);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    public final void showUnsubscribeDialog(final int pos) {
        try {
            final ExploreItem item = adapter.getItem(pos);
            if (item != null) {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
                sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
                sweetAlertDialog.setCancelText(getResources().getString(com.just.agentweb.filechooser.R.string.cancel).toUpperCase());
                sweetAlertDialog.setCancelable(true);
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        new UnsubscribeTask(item).execute();
                        sweetAlertDialog.dismiss();
                    }
                });

                sweetAlertDialog.setCancelButton(getResources().getString(com.just.agentweb.filechooser.R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });

                sweetAlertDialog.show();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void showItemMenu(final int position) {
        final ExploreItem selectedItem = adapter.getItem(position);
        if (selectedItem.type == null) {
            return;
        }

        int style = R.style.BottomSheetDialogLight;
        if (appContext.themeManager.isDarkTheme()) {
            style = R.style.BottomSheetDialogDark;
        }

        final ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(getActivity(), style);
        BottomSheetMenu menu = new BottomSheetMenu(getActivity(), BottomSheetMenu.Style.LIST,
                null, new BottomSheetMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (item.getItemId() == R.id.home_context_menu_mark_all_read) {
                    markModuleRead(position);
                    return true;
                } else if (item.getItemId() == R.id.home_context_menu_sticky_on_top || item.getItemId() == R.id.home_context_menu_remove_from_top) {
                    toggleStickyOnTop(position);
                    return true;
                } else if (item.getItemId() == R.id.home_context_menu_unsubscribe) {
                    showUnsubscribeDialog(position);
                }

                return true;
            }
        }, appContext.themeManager.isDarkTheme());
        // Customize bottom sheet menu
        List<Integer> disableMenuItemIds = new ArrayList<>();
        if (selectedItem.stickyOnTop) {
            disableMenuItemIds.add(R.id.home_context_menu_sticky_on_top);
        } else {
            disableMenuItemIds.add(R.id.home_context_menu_remove_from_top);
        }
        if (TextUtils.isEmpty(selectedItem.statusLabel)) {
            disableMenuItemIds.add(R.id.home_context_menu_mark_all_read);
        }
        if (!isProtected(selectedItem)) {
            disableMenuItemIds.add(R.id.home_context_menu_unsubscribe);
        }
        menu.inflate(R.menu.home_context_menu, disableMenuItemIds);

        if (appContext.themeManager.isDarkTheme()) {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = d.findViewById(com.just.agentweb.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(menu);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    public final void updateAdapter(boolean forced) {
        if (getActivity() == null) {
            return;
        }

        if (forced && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        if (recyclerView.getLayoutManager() == null || forced) {
            updateGridLayout();
        }
        // adapter
        if (adapter == null || recyclerView.getAdapter() == null) {
            if (adapter == null) {
                adapter = new HomeGridAdapter(
                        appContext, new ArrayList<ExploreItem>(),
                        appContext.preferences.getHomeLayout() == 1 ? R.layout.home_list_item_circle : R.layout.home_list_item_square,
                        mainActivity.isBannerVisible());
                adapter.setHasStableIds(true);
            }
            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    public class StickyToggleTask extends BackgroundTask<Void, Void, Void> {

        public ExploreItem item;
        public Long moduleId;
        public int position;

        public StickyToggleTask(int pos) {
            this.position = pos;
            this.item = adapter.getItem(pos);
            this.moduleId = item.moduleId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                if (item.stickyOnTop) {
                    item.stickyOnTop = false;
                    appContext.database.setStickyOnTop(moduleId, false);
                } else {
                    item.stickyOnTop = true;
                    appContext.database.setStickyOnTop(moduleId, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            new LoadModulesTask().execute();
        }
    }

    public class MarkReadTask extends BackgroundTask<Void, Void, Void> {

        public ExploreItem item;

        public MarkReadTask(ExploreItem item) {
            this.item = item;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                if (item == null) {
                    appContext.database.markAllRead();
                } else {
                    if (item.type.equals("Feed")
                            || item.type.equals("Media")) {
                        appContext.database.markModuleRead(item.moduleId);
                    } else if (item.type.equals("FeedGroup")) {
                        appContext.database.markModuleRead(item.moduleId);
                    } else if (item.type.equals("FeedQuery")) {
                        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                            for (MetadataModule module : appContext.metadata.MetadataModules) {
                                if (module.Id == sql.ModuleId) {
                                    if (module.Guid.equals(item.guid)) {
                                        appContext.database.markQueryRead(sql.Query);
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            new LoadModulesTask().execute();
            mainActivity.refreshNavigation();
        }
    }

    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        public ExploreItem item;

        public UnsubscribeTask(ExploreItem item) {
            this.item = item;
        }

        @Override
        public void onPreExecute() {
            adapter.removeItem(item);
        }

        @Override
        public Void doInBackground(Void... arg0) {
            appContext.database.setModuleSubscribed(item.moduleId, false);
            if (item.type.equals("Feed")) {
                appContext.database.cleanUpFeeds();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            reloadModules();
        }
    }

    public class LoadModulesTask extends BackgroundTask<Void, Void, Void> {
        public ArrayList<ExploreItem> newItems;
        public boolean changed = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefreshing();

            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
                if (recyclerView.getLayoutManager() == null) {
                    updateGridLayout();
                }
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                boolean unreadFirst = appContext.preferences.getHomeSortBy() == 1;
                List<Module> moduleList = appContext.database.getModules();
                List<Feed> feedList = appContext.database.getFeeds();

                feedsById = (feedsById == null) ? new Hashtable<Long, Feed>() : feedsById;
                feedsById.clear();
                if (feedList != null) {
                    for (final Feed feed : feedList) {
                        feedsById.put(feed.getModuleId(), feed);
                    }
                }

                queryCounts = (queryCounts == null) ? new Hashtable<Long, Long>() : queryCounts;
                queryCounts.clear();
                for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                    for (MetadataModule module : appContext.metadata.MetadataModules) {
                        if (module.Id == sql.ModuleId) {
                            for (Module m : moduleList) {
                                if (module.Guid.equals(m.getGuid())) {
                                    queryCounts.put(m.getModuleId(), appContext.database.countUnreadByQuery(sql.Query));
                                    break;
                                }

                            }
                        }
                    }
                }


                if (moduleList != null && moduleList.size() > 0) {
                    for (int i = 0; i < moduleList.size(); i++) {
                        Module module = moduleList.get(i);
                        if (module.getType() != null) {
                            if (module.getType().equals("Feed") || module.getType().equals("Media")) {
                                int totalCount = 0;

                                // get feed unreadcount
                                Feed feed = feedsById.get(module.getModuleId());
                                if (feed != null) {
                                    totalCount += feed.getUnreadCount();
                                }

                                if (module.getStatusLabel() != null) {
                                    if (totalCount == 0) {
                                        module.setStatusLabel(null);
                                        changed = true;
                                    } else {
                                        if (!module.getStatusLabel().equals(String.valueOf(totalCount))) {
                                            module.setStatusLabel(String.valueOf(totalCount));
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (totalCount != 0) {
                                        module.setStatusLabel(String.valueOf(totalCount));
                                        changed = true;
                                    }
                                }
                            } else if (module.getType().equals("FeedQuery")) {
                                long totalCount = 0;
                                // get query unreadcount
                                Long count = queryCounts.get(module.getModuleId());
                                if (count != null && count > 0) {
                                    totalCount = count;
                                }

                                if (totalCount > 0) {
                                    module.setStatusLabel(String.valueOf(totalCount));
                                } else {
                                    module.setStatusLabel(null);
                                }
                                changed = true;
                            }
                        }
                    }
                }

                List<Module> otherModules = new ArrayList<Module>();
                List<Module> feedModules = new ArrayList<Module>();
                List<Module> unreadFeedModules = new ArrayList<Module>();
                List<Module> feedGroupModules = new ArrayList<Module>();
                List<Module> forumModules = new ArrayList<Module>();
                List<Module> stickyOnTopModules = new ArrayList<Module>();
                List<Module> moreModules = new ArrayList<Module>();
                for (Module module : moduleList) {
                    if (module.getType().equals("Feed") || module.getType().equals("Media")) {
                        if (unreadFirst) {
                            if (TextUtils.isEmpty(module.getStatusLabel())) {
                                feedModules.add(module);
                            } else {
                                unreadFeedModules.add(module);
                            }
                        } else {
                            feedModules.add(module);
                        }
                    } else if (module.getType().equals("FeedGroup")) {
                        feedGroupModules.add(module);
                    } else if (module.getType().equals("Forum")) {
                        forumModules.add(module);
                    } else {
                        otherModules.add(module);
                    }
                }
                for (Module feedGroupModule : feedGroupModules) {
                    FeedGroupRecord data = new JsonParser().fromJson(feedGroupModule.getJsonData(), FeedGroupRecord.class);
                    long totalCount = appContext.database.countUnreadByGroup(data.feedIds);
                    if (totalCount > 0) {
                        feedGroupModule.setStatusLabel(String.valueOf(totalCount));
                    }
                }

                // build modules
                modules = new ArrayList<Module>();
                for (Module module : otherModules) {
                    if (module.getType().equals("Placeholder")) {
                        if (appContext.metadata.MetadataSetting.ExploreFeedModuleGuid != null) {
                            if (module.getGuid().equals(appContext.metadata.MetadataSetting.ExploreFeedModuleGuid)) {
                                for (Module feedGroup : feedGroupModules) {
                                    feedGroup.setGroupName(module.getGroupName());
                                    modules.add(feedGroup);
                                }
                                feedGroupModules.clear();
                                if (unreadFirst) {
                                    for (Module unreadFeed : unreadFeedModules) {
                                        unreadFeed.setGroupName(module.getGroupName());
                                        modules.add(unreadFeed);
                                    }
                                    for (Module feed : feedModules) {
                                        feed.setGroupName(module.getGroupName());
                                        modules.add(feed);
                                    }
                                } else {
                                    for (Module feed : feedModules) {
                                        feed.setGroupName(module.getGroupName());
                                        modules.add(feed);
                                    }
                                }
                                feedModules.clear();
                                unreadFeedModules.clear();
                            }
                        }
                        if (appContext.metadata.MetadataSetting.ExploreForumModuleGuid != null) {
                            if (module.getGuid().equals(appContext.metadata.MetadataSetting.ExploreForumModuleGuid)) {
                                for (Module forum : forumModules) {
                                    forum.setGroupName(module.getGroupName());
                                    modules.add(forum);
                                }
                                forumModules.clear();
                            }
                        }
                    } else {
                        if (!module.getIsCreatedByUser()) {
                            modules.add(module);
                        }
                    }
                }

                // Move Feed Groups To Top
                if (feedGroupModules.size() > 0) {
                    modules.addAll(0, feedGroupModules);
                    feedGroupModules.clear();
                }

                // Move Feeds To Top
                if (unreadFirst) {
                    // Each addAll(0) goes before the last: the unread ones (unreadFeedModules) go in last to lead.
                    if (feedModules.size() > 0) {
                        modules.addAll(0, feedModules);
                        feedModules.clear();
                    }
                    if (unreadFeedModules.size() > 0) {
                        modules.addAll(0, unreadFeedModules);
                        unreadFeedModules.clear();
                    }
                } else {
                    if (feedModules.size() > 0) {
                        modules.addAll(0, feedModules);
                        feedModules.clear();
                    }
                }

                if (forumModules.size() > 0) {
                    modules.addAll(0, forumModules);
                    forumModules.clear();
                }

                for (Module module : modules) {
                    if (module.getIsStickyOnTop()) {
                        stickyOnTopModules.add(module);
                    } else {
                        moreModules.add(module);
                    }
                }
                modules.clear();
                modules.addAll(stickyOnTopModules);
                modules.addAll(moreModules);

                // build items
                this.newItems = new ArrayList<ExploreItem>();
                this.newItems.add(new ExploreItem("", null, null, Long.valueOf(-1), null, true, null, false, null, false));

                busy = false;
                if (!busy) {
                    if (modules != null) {
                        if (modules.size() > 0) {
                            ExploreItem lastItem = null;
                            for (int i = 0; i < modules.size(); i++) {
                                Module module = modules.get(i);
                                if (!module.getType().equals("GroupDivider") &&
                                        !module.getType().equals("Settings") &&
                                        !module.getType().equals("Downloads") &&
                                        !module.getType().equals("Themes") &&
                                        !module.getType().equals("Sync") &&
                                        !module.getType().equals("Home") &&
                                        // in tab mode only launcher-visible modules and the listed types are shown
                                        (!appContext.metadata.MetadataSetting.NavigationMode.equals("T") ||
                                                module.getType().equals("Settings") ||
                                                module.getType().equals("Downloads") ||
                                                module.getType().equals("Sync") ||
                                                module.getType().equals("Themes") ||
                                                module.getType().equals("Explore") ||
                                                module.getType().equals("GroupDivider") ||
                                                module.getType().equals("Placeholder") ||
                                                module.getType().equals("Home") ||
                                                module.getIsHomeLauncherVisible())) {
                                    if (module.getType().equals("Divider")) {
                                        newItems.add(new ExploreItem("", null, null, null, null, true, null, false, null, false));
                                    } else {
                                        Feed feed = feedsById.get(module.getModuleId());
                                        ArrayList<String> shortcuts = appContext.getModuleImages(module, feed, ListStyle.ThumbSize.Launcher);
                                        String name = ModuleNames.getDisplayName(appContext, module.getName());
                                        lastItem = new ExploreItem(name, module.getStatusLabel(), module.getType(), module.getModuleId(), module.getIcon(), false, module.getGuid(), module.getIsStickyOnTop(), shortcuts, module.getIsCreatedByUser());
                                        newItems.add(lastItem);
                                    }
                                }
                            }
                            if (lastItem != null) {
                                lastItem.isTrailing = true;
                            }
                        }
                    }
                    busy = true;
                }

                newItems.add(new ExploreItem("", null, null, Long.valueOf(-2), null, true, null, false, null, false));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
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
                resetRefreshState();

                items = newItems;

                updateAdapter(false);
                if (adapter != null) {
                    adapter.setItems(newItems);
                }

                updateTitle();

                loadTask = null;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
            int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
            final int progressOffset = getProgressOffset();
            swipeRefresh.setProgressViewOffset(false, startMargin + progressOffset, progressOffset + endMargin);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    public class ExploreItem {

        public String title;
        public String statusLabel;
        public boolean isDivider = false;
        public String icon;
        public String type;
        public Long moduleId;
        public boolean isTrailing = false;
        public String guid;
        public boolean stickyOnTop = false;
        public List<String> shortcuts;
        public boolean createdByUser;

        public ExploreItem(String title, String statusLabel, String type, Long moduleId, String icon, boolean divider, String guid, boolean stickyOnTop, List<String> shortcuts, boolean createdByUser) {
            this.title = title;
            this.statusLabel = statusLabel;
            this.isDivider = divider;
            this.icon = icon;
            this.shortcuts = shortcuts;
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            this.stickyOnTop = stickyOnTop;
            this.createdByUser = createdByUser;
        }
    }

}
