/*
 * Shows a home list of mixed rows in a RecyclerView: headers, group titles, a search box and image
 * cards. getItemViewType maps each row's type string to a view type, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder branches on the same string to fill it. Cards show a
 * title, a badge over the thumbnail that becomes a check mark when selected, a highlighted
 * background for selected rows, and the first loadable image from the row's URLs. The list is
 * shared with the caller and updated in place by setItems, while refreshItem redraws one row after
 * its fields change.
 */
package app.explore.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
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

import app.explore.HomeSource;

import app.util.ErrorLogger;

import app.util.DimenUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Live backing list, also returned by getItems; setItems mutates it in place, so it must be
     * mutable and non-null there.
     */
    public List<HomeSource.HomeItem> items;
    public int itemLayout;
    /**
     * Square decode bound for every thumbnail request, taken from the dpToPx result for 150.
     */
    public ResizeOptions imageSize;
    public HomeSource owner;
    public ApplicationContext context;
    /**
     * 13 dp, or 15 on tablets, since (int)(13 * 1.2f) truncates 15.6.
     */
    public int titleSize;


    /**
     * Card holder; rootLayout carries the selected or unselected background.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public Badge badge;

        public ItemHolder(View v) {
            super(v);

            cardView = v.findViewById(com.powerful.magic.spell.casting.R.id.card_view);
            rootLayout = v.findViewById(com.powerful.magic.spell.casting.R.id.home_item_root);
            titleView = v.findViewById(com.powerful.magic.spell.casting.R.id.home_item_title);
            subtitleView = v.findViewById(com.powerful.magic.spell.casting.R.id.home_item_subtitle);
            thumbView = v.findViewById(com.powerful.magic.spell.casting.R.id.home_item_thumb);
            thumbWrap = v.findViewById(com.powerful.magic.spell.casting.R.id.home_item_thumb_wrap);

            // The badge gets resource colours here, but onCreateViewHolder overwrites both with
            // theme manager values right after construction, so the theme values are what this
            // adapter's cards show.
            badge = new QBadgeView(v.getContext())
                    .setBadgePadding(0f, true)
                    .setBadgeTextSize(17f, true)
                    .setBadgeTextColor(v.getContext().getResources().getColor(com.powerful.magic.spell.casting.R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(v.getContext().getResources().getColor(com.powerful.magic.spell.casting.R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0,0,true)
                    .bindTarget(thumbWrap);
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View v) {
            super(v);
        }
    }

    /**
     * Group title row; its coloured tag is tinted once in onCreateViewHolder.
     */
    public static class GroupHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public GroupHolder(View v) {
            super(v);

            title = v.findViewById(com.powerful.magic.spell.casting.R.id.group_title);
        }
    }

    /**
     * Holds the search field; its listeners are attached on each bind.
     */
    public static class SearchHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEdit;

        public SearchHolder(View v) {
            super(v);

            searchEdit = v.findViewById(com.powerful.magic.spell.casting.R.id.search_edittext);
        }
    }

    public HomeListAdapter2(ApplicationContext context, HomeSource owner, List<HomeSource.HomeItem> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.owner = owner;

        int width = DimenUtils.dpToPx(context, 150);
        imageSize = new ResizeOptions(width, width);

        titleSize = 13;

        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            titleSize = (int) (titleSize * 1.2f);
        }
    }

    public HomeSource.HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live list, not a copy. Changing it directly sends no notifications, so the
     * adapter must be notified separately, for example through refreshItem or setItems.
     */
    public List<HomeSource.HomeItem> getItems() {
        return items;
    }

    /**
     * Finds the row by equals; a null or unknown item is ignored. The item is passed as a payload,
     * but only the two-argument onBindViewHolder is overridden, so RecyclerView's default forwards
     * to it and the whole row is rebound.
     */
    public void refreshItem(HomeSource.HomeItem item) {
        if (items == null || item == null)
            return;

        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position, item);
        }
    }

    /**
     * Diffs the current contents against newItems before overwriting them, then refills the same
     * list object, so references held by callers or obtained from getItems see the new rows.
     */
    public void setItems(List<HomeSource.HomeItem> newItems) {
        // Calculate the difference between the two lists
        DiffUtil.calculateDiff(new HomeItemDiffCallback(newItems, items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Maps type strings to view types: _HEADER to 0, _GROUP to 2, _SEARCH to 3, and anything else,
     * including a null type, to 1 for a card. onBindViewHolder repeats these string tests, so the
     * two must change together.
     */
    @Override
    public int getItemViewType(int position) {
        HomeSource.HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        }else {
            return 1;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final HomeSource.HomeItem item = items.get(position);
        // Header rows have nothing to bind.
        if (item.type != null && item.type.equals("_HEADER")) {
        } else if (item.type != null && item.type.equals("_GROUP")) {
            ((GroupHolder) viewHolder).title.setText(item.title);
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchHolder searchHolder = ((SearchHolder) viewHolder);
            // The clear icon goes on the left in right-to-left layouts and on the right otherwise;
            // it is set on each bind so a recycled field follows the current direction.
            if (context.isRtl())
                searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            else
                searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);

            // Replaces any earlier listener on this field. The search action hides the soft
            // keyboard and returns true to mark the action handled; other actions return false so
            // default handling still runs.
            searchHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        //Hide keyboard
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchHolder.searchEdit.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
            // Clearing the text triggers nothing in this adapter.
            searchHolder.searchEdit.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                }
            });
        } else {
            final ItemHolder holder = ((ItemHolder) viewHolder);

            holder.titleView.setText(item.title);

            if (context.themeManager.isDarkTheme()) {
                holder.titleView.setTextColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_dark_title));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_light_title));
            }

            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                holder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // A null badgeText hides the badge so a recycled card does not keep an older item's
            // text.
            if (item.badgeText == null) {
                holder.badge.hide(false);
            } else {
                holder.badge.setBadgeText(item.badgeText);
            }

            // This runs after the badgeText branch: a selected item shows a check mark, any other
            // its own badge text.
            if (item.selected) {
                holder.badge.setBadgeText("√");
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.home_item_background_selected));
            } else {
                holder.badge.setBadgeText(item.badgeText);
                // Resetting the normal background matters for recycled holders: a card last bound
                // to a selected item would otherwise keep the highlight.
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.home_item_background));
            }

            List<ImageRequest> requests = new ArrayList<>();
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                // Each URL becomes one request resized to imageSize; one that throws while being
                // parsed or built is logged and skipped.
                for (String imageUrl : item.imageUrls) {
                    try {
                        Uri uri = Uri.parse(imageUrl);
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                                .setLocalThumbnailPreviewsEnabled(false).setResizeOptions(imageSize).build();
                        requests.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            final ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);
            // Fresco displays the first request in array order that loads and reuses the recycled
            // view's previous controller; with no usable URL, the thumbnail is set to GONE.
            if (imageRequests.length > 0) {
                DraweeController imageController = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(imageRequests, false).setAutoPlayAnimations(false)
                        .setOldController(holder.thumbView.getController()).build();
                holder.thumbView.setController(imageController);
                holder.thumbView.setVisibility(View.VISIBLE);
            } else {
                holder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 gets the header/footer layout, 2 the group row with its tag tinted in the
        // theme's primary colour, 3 the search row, and any other value a card from itemLayout.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.powerful.magic.spell.casting.R.layout.home_list_header_footer, parent, false);
            return new HeaderHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.powerful.magic.spell.casting.R.layout.explore_home_list_group, parent, false);
            view.findViewById(com.powerful.magic.spell.casting.R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return new GroupHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.powerful.magic.spell.casting.R.layout.explore_home_list_search, parent, false);
            return new SearchHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            ItemHolder itemHolder = new ItemHolder(view);
            // Theme badge colours replace the resource colours set in the holder constructor;
            // because they are applied at creation, existing holders keep their colours.
            itemHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            itemHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            return itemHolder;
        }
    }
}
