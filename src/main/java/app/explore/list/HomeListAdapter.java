/*
 * Drives a home-screen RecyclerView built from HomeItem entries whose type string picks one of
 * four row kinds: a header, a group title, a search box, or an ordinary item with title, optional
 * subtitle, badge and thumbnail. getItemViewType maps each type to a number, and
 * onCreateViewHolder inflates the matching holder for that number. onBindViewHolder then casts the
 * holder back by checking the same type strings, so all three must agree. The theme flag and
 * tab-bar choice are given at construction. The search row calls back into the HomeSource, while
 * setItems and refreshItem push list changes through RecyclerView's change notifications.
 */
package app.explore.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import app.util.ErrorLogger;
import app.explore.HomeSource;
import app.explore.HomeSource.HomeItem;
import app.util.DimenUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    /**
     * Used without a null check by getItem, getItemViewType, onBindViewHolder and setItems, so it
     * must be non-null whenever rows are bound or replaced. Only getItemCount tolerates null.
     */
    public List<HomeItem> items;
    public int itemLayout;
    public ResizeOptions resizeOptions;
    /**
     * Title size in dp, applied on every item bind.
     */
    public int textSize;
    /**
     * Receives search queries from the search row: the submitted trimmed text, or null when the
     * field is cleared.
     */
    public HomeSource source;
    /**
     * Chooses which header layout onCreateViewHolder inflates.
     */
    public boolean withTabBar;
    /**
     * Read on every bind, so a change takes effect only for rows bound afterwards.
     */
    public boolean darkTheme;

    public HomeListAdapter(ApplicationContext context, HomeSource source, List<HomeItem> items, int itemLayout, boolean withTabBar, boolean darkTheme) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.darkTheme = darkTheme;
        this.source = source;
        this.withTabBar = withTabBar;
        int maxWidth = DimenUtils.dpToPx(context, 150);
        this.resizeOptions = new ResizeOptions(maxWidth, maxWidth);
        // On tablets the int is multiplied by 1.2 and truncated by the compound assignment, so 13
        // becomes 15.6 and is stored as 15.
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            // larger titles on tablets
            textSize *= 1.2f;
        }
    }

    public HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Finds the item with equals and passes it as the change payload. No payload-aware bind is
     * overridden, so RecyclerView rebinds the whole row through onBindViewHolder.
     */
    public void refreshItem(HomeItem item) {
        if (items != null && item != null) {
            int index = items.indexOf(item);
            if (index >= 0) {
                notifyItemChanged(index, item);
            }
        }
    }

    public void setItems(List<HomeItem> newItems) {
        // The diff between newItems and the current items is dispatched first. Then the same list
        // object is cleared and refilled, so the reference supplied to the constructor stays
        // shared.
        DiffUtil.calculateDiff(new HomeItemDiffCallback(newItems, items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Types are compared as exact strings: "_HEADER" gives 0, "_GROUP" 2, "_SEARCH" 3, and any
        // other or null type 1, the ordinary item. onCreateViewHolder branches on these numbers,
        // so a new type needs a number here and a branch there.
        HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER"))
            return 0;
        else if (item.type != null && item.type.equals("_GROUP"))
            return 2;
        else if (item.type != null && item.type.equals("_SEARCH"))
            return 3;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            // nothing to bind for the header
        } else if (item.type != null && item.type.equals("_GROUP")) {
            // The cast holds only while getItemViewType and this branch agree on the type string.
            final GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.titleView.setText(item.title);

            if (darkTheme) {
                groupViewHolder.titleView.setTextColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_dark_title));
            } else {
                groupViewHolder.titleView.setTextColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_light_title));
            }
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder searchViewHolder = (SearchViewHolder) holder;
            // In right-to-left layouts the clear icon moves to the left edge, the end of the text
            // in that direction.
            if (context.isRtl()) {
                searchViewHolder.searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                searchViewHolder.searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // A fresh listener per bind captures this holder. Only the keyboard's search action is
            // handled: the trimmed text goes to source.search, the soft keyboard is hidden, and
            // returning true consumes the event. Other actions return false so default handling
            // runs.
            searchViewHolder.searchView.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    source.search(textView.getText().toString().trim());
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchViewHolder.searchView.getWindowToken(), 0);
                    return true;
                }
                return false;
            });
            searchViewHolder.searchView.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    // Clearing the field sends null rather than an empty string to the source.
                    source.search(null);
                }
            });

            if (darkTheme) {
                searchViewHolder.searchView.setTextColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_dark_title));
            } else {
                searchViewHolder.searchView.setTextColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_light_title));
            }
        } else {
            // Every type other than the three special ones lands here, matching view type 1 and
            // the ItemViewHolder built for it.
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.titleView.setText(item.title);
            if (darkTheme) {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_dark_title));
                itemViewHolder.subtitleView.setTextColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_dark_footer));
            } else {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_light_title));
                itemViewHolder.subtitleView.setTextColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_light_footer));
            }
            // The size is set in dp units on each bind, so the tablet scaling from the constructor
            // reaches every item row.
            itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                // Tablets also get bold titles.
                itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }
            // An empty or null subtitle collapses the view with GONE so the title takes its space.
            // A recycled holder is made visible again when the next item has a subtitle.
            if (TextUtils.isEmpty(item.subtitle)) {
                itemViewHolder.subtitleView.setVisibility(View.GONE);
            } else {
                itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
                itemViewHolder.subtitleView.setText(item.subtitle);
            }

            // badge
            if (item.badgeText == null)
                itemViewHolder.badge.hide(false);
            else
                itemViewHolder.badge.setBadgeText(item.badgeText);

            // selected
            if (item.selected) {
                // This block runs after the badgeText handling and sets the badge in both branches,
                // so it decides the badge's final state on every bind. A selected item shows "√",
                // any other its own badge text.
                itemViewHolder.badge.setBadgeText("√");
                // The background is set in both branches, so a recycled row never keeps the
                // selected colour from an earlier item.
                itemViewHolder.rootView.setBackgroundColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.home_item_background_selected));
            } else {
                itemViewHolder.badge.setBadgeText(item.badgeText);
                itemViewHolder.rootView.setBackgroundColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.home_item_background));
            }

            List<ImageRequest> requests = new ArrayList<>();
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                // Each URL is parsed and turned into a resized request on its own. One that throws
                // is logged and skipped, so three URLs with one bad one give two requests.
                for (String imageUrl : item.imageUrls) {
                    try {
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(resizeOptions).build();
                        requests.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);
            // When no request could be built, a recycled thumbView hides the previous item's image.
            if (imageRequests.length > 0) {
                // Fresco shows the first request in the array that can be fetched, and the false
                // flag skips a cache-only pass over the requests. The old controller is passed so
                // the holder's previous one can be reused.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(imageRequests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(itemViewHolder.thumbView.getController())
                        .build();
                itemViewHolder.thumbView.setController(controller);
                // Visibility is restored here because the branch below may have hidden this
                // recycled view for an earlier item.
                itemViewHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            // The header has nothing to bind, so its content comes from the layout alone, picked
            // here by whether a tab bar is shown.
            int layoutId = withTabBar ? com.powerful.magic.spell.casting.R.layout.home_list_header_footer : com.powerful.magic.spell.casting.R.layout.home_list_header_footer_notabbar;
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            viewHolder = new HeaderViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(com.powerful.magic.spell.casting.R.layout.explore_home_list_group, parent, false);
            // The group tag is tinted once per holder with the theme's primary colour. Binds don't
            // touch it, so a later primary-colour change reaches only newly created holders.
            v.findViewById(com.powerful.magic.spell.casting.R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            viewHolder = new GroupViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(com.powerful.magic.spell.casting.R.layout.explore_home_list_search, parent, false);
            viewHolder = new SearchViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            ItemViewHolder itemViewHolder = new ItemViewHolder(v);
            // Runs once per holder, after the constructor's own colour calls, this time with
            // themeManager colours instead of resource colours.
            itemViewHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            itemViewHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            viewHolder = itemViewHolder;
        }
        return viewHolder;
    }

    public static class SearchViewHolder
            extends RecyclerView.ViewHolder {

        public ClearableEditText searchView;

        public SearchViewHolder(View view) {
            super(view);

            searchView = view.findViewById(com.powerful.magic.spell.casting.R.id.search_edittext);
        }
    }

    public static class GroupViewHolder
            extends RecyclerView.ViewHolder {

        public TextView titleView;

        public GroupViewHolder(View view) {
            super(view);

            titleView = view.findViewById(com.powerful.magic.spell.casting.R.id.group_title);
        }
    }

    /**
     * Holds no view references, since binding a header does nothing.
     */
    public static class HeaderViewHolder
            extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    public static class ItemViewHolder
            extends RecyclerView.ViewHolder {

        public RelativeLayout rootView;
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public Badge badge;

        public ItemViewHolder(View view) {
            super(view);

            rootView = view.findViewById(com.powerful.magic.spell.casting.R.id.home_item_root);
            cardView = view.findViewById(com.powerful.magic.spell.casting.R.id.card_view);
            titleView = view.findViewById(com.powerful.magic.spell.casting.R.id.home_item_title);
            subtitleView = view.findViewById(com.powerful.magic.spell.casting.R.id.home_item_subtitle);
            thumbView = view.findViewById(com.powerful.magic.spell.casting.R.id.home_item_thumb);
            thumbWrap = view.findViewById(com.powerful.magic.spell.casting.R.id.home_item_thumb_wrap);

            // badge
            badge = new QBadgeView(view.getContext())
                    .setBadgePadding(0, true)
                    .setBadgeTextSize(17, true)
                    .setBadgeTextColor(view.getContext().getResources().getColor(com.powerful.magic.spell.casting.R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(view.getContext().getResources().getColor(com.powerful.magic.spell.casting.R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(thumbWrap);
        }
    }
}
