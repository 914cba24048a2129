/*
 * Binds a list of explore items to a RecyclerView as thumbnail cards, with divider entries drawn
 * in a header/footer layout. Each item's isDivider flag picks the view type. onCreateViewHolder
 * maps that type to either the header/footer layout (the variant is chosen by hasTabBar) or the
 * card layout passed in, and styles cards once with badge colours and thumbnail rounding.
 * onBindViewHolder then fills each card with its title, theme colour, status badge and the first
 * loadable image from the item's shortcut URLs. The items list is shared with the caller:
 * removeItem and setItems change it in place and send the matching change notifications.
 */
package app.explore.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.feeditem.list.ExploreData;

import app.util.ErrorLogger;

import app.util.DimenUtils;


import java.util.ArrayList;
import java.util.List;

public class HomeGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, held by reference and changed in place by removeItem and setItems, so it must
     * be mutable and non-null for those calls; getItemCount alone tolerates null.
     */
    public List<ExploreData.ExploreItem> items;
    public int itemLayout;
    /**
     * Decode bound for every thumbnail request: a square whose side is the dpToPx result for 144,
     * so large images are downsampled before display.
     */
    public com.facebook.imagepipeline.common.ResizeOptions imageSize;
    public ApplicationContext context;
    public boolean hasTabBar;
    /**
     * Title text size in dp, applied on each bind: 13, or on tablets (int)(13 * 1.2f) = (int)15.6
     * = 15.
     */
    public int titleSize;


    /**
     * Card view holder; the badge is bound to thumbWrap when the holder is built, so it sits over
     * the thumbnail area and each card keeps one badge for its lifetime.
     */
    public static class CardHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public q.rorbin.badgeview.Badge badge;

        public CardHolder(View v) {
            super(v);

            cardView = v.findViewById(com.powerful.magic.spell.casting.R.id.card_view);
            titleView = v.findViewById(com.powerful.magic.spell.casting.R.id.home_item_title);
            subtitleView = v.findViewById(com.powerful.magic.spell.casting.R.id.home_item_subtitle);
            thumbView = v.findViewById(com.powerful.magic.spell.casting.R.id.home_item_thumb);
            thumbWrap = v.findViewById(com.powerful.magic.spell.casting.R.id.home_item_thumb_wrap);

            badge = new q.rorbin.badgeview.QBadgeView(v.getContext())
                    .setShowShadow(false)
                    .setGravityOffset(0,0,true)
                    .bindTarget(thumbWrap);
        }
    }

    /**
     * Holds the header/footer layout used for divider items; nothing is bound into it.
     */
    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View v) {
            super(v);
        }
    }

    public HomeGridAdapter(ApplicationContext context, List<ExploreData.ExploreItem> items, int itemLayout, boolean hasTabBar) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.hasTabBar = hasTabBar;

        int width = DimenUtils.dpToPx(context, 144);
        imageSize = new com.facebook.imagepipeline.common.ResizeOptions(width, width);

        titleSize = 13;

        // The tablet flag is read once here for the size and again on each bind to make titles
        // bold.
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            titleSize = (int) (titleSize * 1.2f);
        }
    }

    public ExploreData.ExploreItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Removes the first element equal to item (by equals) and animates the removal; a null or
     * missing item is ignored. notifyItemRangeChanged rebinds every row after the gap so their
     * positions line up: with 5 items and the item at index 1, 4 remain and rows 1 to 3 are marked
     * changed.
     */
    public void removeItem(ExploreData.ExploreItem item) {
        if (items == null || item == null)
            return;

        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, items.size() - position);
        }
    }

    /**
     * The diff is worked out while items still holds the old contents, and the new ones are then
     * copied into the same list object rather than swapping references, so anyone holding that
     * list sees the new contents.
     */
    public void setItems(List<ExploreData.ExploreItem> newItems) {
        // Calculate the difference between the two lists
        androidx.recyclerview.widget.DiffUtil.calculateDiff(new ExploreDiffCallback(newItems, items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }


    /**
     * A first row with no moduleId gets -1 and a last one gets -2; the first test wins, so a lone
     * row without an id gets -1. Example for a middle row at position 4 with no moduleId: -3 - 4 =
     * -7.
     */
    @Override
    public long getItemId(int position) {
        if (position == 0 && items.get(position).moduleId == null) {
            return -1;
        } else if (position == items.size() - 1 && items.get(position).moduleId == null) {
            return -2;
        } else {
            // A divider between them has no id either: it gets -3 less its position.
            return items.get(position).moduleId != null ? items.get(position).moduleId : -3 - position;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Dividers use type 0 and everything else type 1; onCreateViewHolder relies on exactly
        // these two values.
        if (items.get(position).isDivider) {
            return 0;
        } else {
            return 1;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final ExploreData.ExploreItem item = items.get(position);
        // Divider rows have nothing to bind; their layout is fixed when the holder is created.
        if (item.isDivider) {
        } else {
            final CardHolder holder = ((CardHolder) viewHolder);

            holder.titleView.setText(item.title);

            // The colour is set on every bind, not once at creation, so a recycled card follows
            // the current theme.
            if (context.themeManager.isDarkTheme()) {
                holder.titleView.setTextColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_dark_title));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_light_title));
            }

            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                holder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // A recycled holder may still show an earlier item's badge, so it is hidden explicitly
            // when statusLabel is null.
            if (item.statusLabel == null) {
                holder.badge.hide(false);
            } else {
                holder.badge.setBadgeText(item.statusLabel);
            }

            List<com.facebook.imagepipeline.request.ImageRequest> requests = new ArrayList<>();
            if (!item.isDivider && item.shortcuts != null && item.shortcuts.size() > 0) {
                // Each shortcut URL becomes one request resized to imageSize; a URL that throws
                // while being parsed or built is logged and skipped, so the rest still load.
                for (String imageUrl : item.shortcuts) {
                    try {
                        Uri uri = Uri.parse(imageUrl);
                        com.facebook.imagepipeline.request.ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                                .setLocalThumbnailPreviewsEnabled(false).setResizeOptions(imageSize).build();
                        requests.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            final com.facebook.imagepipeline.request.ImageRequest[] imageRequests = requests.toArray(new com.facebook.imagepipeline.request.ImageRequest[requests.size()]);
            // Fresco shows the first request in array order that can be loaded, and
            // setOldController reuses the recycled view's controller. With no usable URL, the
            // thumbnail is set to GONE so it takes no space.
            if (imageRequests.length > 0) {
                com.facebook.drawee.interfaces.DraweeController imageController = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(imageRequests, false).setAutoPlayAnimations(false)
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
        // Type 0 (a divider) inflates the header/footer layout in the variant that matches
        // hasTabBar.
        if (viewType == 0) {
            if (hasTabBar) {
                View view = LayoutInflater.from(parent.getContext()).inflate(com.powerful.magic.spell.casting.R.layout.home_list_header_footer, parent, false);
                return new HeaderHolder(view);
            } else {
                View noTabView = LayoutInflater.from(parent.getContext()).inflate(com.powerful.magic.spell.casting.R.layout.home_list_header_footer_notabbar, parent, false);
                return new HeaderHolder(noTabView);
            }
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            CardHolder cardHolder = new CardHolder(view);
            // Badge colours come from the theme manager here, once per holder, so only holders
            // created later follow a theme change.
            cardHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            cardHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            // Starts with a zero radius. A thumbnail shape setting of 1 rounds the image as a
            // circle; any other value uses a 10dp corner radius.
            com.facebook.drawee.generic.RoundingParams rounding = com.facebook.drawee.generic.RoundingParams.fromCornersRadius(0f);
            if (context.settings.getThumbnailShape() == 1) {
                rounding.setRoundAsCircle(true);
            } else {
                rounding.setCornersRadius(DimenUtils.dpToPx(context, 10f));
            }
            // The overlay colour makes Fresco paint the area outside the rounded shape in a solid
            // colour, so it is matched to the dark or light background behind the card.
            if (context.themeManager.isDarkTheme()) {
                rounding.setOverlayColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.main_background_dark));
            } else {
                rounding.setOverlayColor(context.getResources().getColor(com.powerful.magic.spell.casting.R.color.card_background_light));
            }
            cardHolder.thumbView.getHierarchy().setRoundingParams(rounding);
            return cardHolder;
        }
    }
}
