/*
 * Feeds a RecyclerView with HomeItem rows of three kinds, chosen from each item's type string: a
 * header with nothing to bind, a group row with a title, and an image tile with a title, a
 * selection badge and a thumbnail. getItemViewType and onCreateViewHolder share the codes 0, 2 and
 * 1. onBindViewHolder casts the holder using the same type test, so all three must stay in step.
 * The list given to the constructor is kept, and replaceItems refills that same list in place.
 * Title size, badge colors and backgrounds come from the theme and from a tablet flag in
 * resources.
 */
package app.explore.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.powerful.magic.spell.casting.R;
import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import app.util.ErrorLogger;
import app.explore.HomeSource.HomeItem;
import app.util.DimenUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext context;
    public List<HomeItem> items;
    public int itemLayout;
    /**
     * Decode target for every thumbnail request, 150 dp converted to pixels, so Fresco can
     * downsample large images before showing them.
     */
    public ResizeOptions resizeOptions;
    /**
     * Title size in dip units, fixed once in the constructor.
     */
    public int textSize;

    public HomeListAdapter3(final ApplicationContext context, List<HomeItem> items, final int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        int size = DimenUtils.dpToPx(context, 150);
        this.resizeOptions = new ResizeOptions(size, size);

        final int fontsize = 13;
        // On tablets the 13 dip base is scaled by 1.2 and truncated by the int cast: 13 × 1.2 =
        // 15.6 becomes 15.
        if (this.context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
            this.textSize = (int)(fontsize * 1.2f);
        } else {
            this.textSize = fontsize;
        }
    }

    public HomeItem getItem(int position) {
        return this.items.get(position);
    }

    public List<HomeItem> getItems() {
        return this.items;
    }

    /**
     * Redraws the row that holds an equal item. indexOf compares with equals, so only the first
     * match is refreshed. A null list, a null item or an item not in the list does nothing.
     */
    public void updateItem(HomeItem item) {
        if (this.items == null || item == null) {
            return;
        }
        int position = this.items.indexOf(item);
        if (position >= 0) {
            // The item is sent as the payload, but only the two-argument onBindViewHolder is
            // overridden, so the whole row is bound again.
            this.notifyItemChanged(position, item);
        }
    }

    /**
     * Sends the diff between the new and current items to the view, then copies the new items into
     * the existing list object. The held list must therefore be mutable, and the caller's list is
     * only read.
     */
    public void replaceItems(List<HomeItem> items) {
        DiffUtil.calculateDiff(new HomeItemDiffCallback(items, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        int i = 0;
        // A null list counts as empty, so the view shows no rows.
        if (this.items != null) {
            i = this.items.size();
        }
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        final HomeItem item = this.items.get(position);
        // A null type, or any type other than the two markers, gets code 1, the image tile.
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final HomeItem item = this.items.get(position);

        // Headers use a static layout, so nothing is bound.
        if (item.type != null && item.type.equals("_HEADER")) {
            return;
        }

        if (item.type != null && item.type.equals("_GROUP")) {
            final GroupHolder groupHolder = (GroupHolder) holder;
            groupHolder.title.setText(item.title);
            return;
        } else {
            final HomeItemHolder itemHolder = (HomeItemHolder) holder;
            itemHolder.title.setText(item.title);
            // Color and size are set on every bind because a recycled holder keeps whatever the
            // previous row set.
            if (this.context.themeManager.isDarkTheme()) {
                itemHolder.title.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
            } else {
                itemHolder.title.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
            }

            itemHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize);
            // Bold applies on tablets only; phones keep the layout's typeface.
            if (this.context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
                itemHolder.title.setTypeface(null, Typeface.BOLD);
            }

            // A selected item shows the check badge and a highlight background. hide(false)
            // removes the badge without animation, and setBadgeText brings it back when a reused
            // holder later binds a selected item.
            if (item.selected) {
                itemHolder.badge.setBadgeText("√");
                itemHolder.root.setBackgroundColor(this.context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                itemHolder.badge.hide(false);
                itemHolder.root.setBackgroundColor(this.context.getResources().getColor(R.color.home_item_background));
            }

            final List<ImageRequest> requests = new ArrayList<>();
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (final String image : item.imageUrls) {
                    // An entry whose request throws while being built is logged and skipped, so
                    // one bad URL does not drop the others.
                    try {
                        requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(image))
                                .setLocalThumbnailPreviewsEnabled(false)
                                .setResizeOptions(this.resizeOptions)
                                .build());
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            // Without any request the tile hides its previous image. Otherwise Fresco shows the
            // first image in the list that can be loaded.
            if (requests.toArray(new ImageRequest[requests.size()]).length > 0) {
                // Passing the old controller lets Fresco reuse it for this recycled view; animated
                // images stay still until played.
                final DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requests.toArray(new ImageRequest[requests.size()]), false)
                        .setAutoPlayAnimations(false)
                        .setOldController(itemHolder.thumb.getController())
                        .build();
                itemHolder.thumb.setController(controller);
                itemHolder.thumb.setVisibility(View.VISIBLE);
            } else {
                itemHolder.thumb.setVisibility(View.GONE);
            }
            return;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
        // Codes match getItemViewType: 0 is the header, 2 is the group, and anything else uses the
        // tile layout given to the constructor.
        if (type == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
            return new HeaderHolder(v);
        } else if (type == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            // The group's tag bar takes the theme primary color once, when the holder is created.
            v.findViewById(R.id.group_title_tag).setBackgroundColor(this.context.themeManager.getPrimaryColor());
            return new GroupHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(this.itemLayout, parent, false);
            HomeItemHolder holder = new HomeItemHolder(v);
            // Theme badge colors replace the resource colors set in the holder's constructor.
            holder.badge.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
            holder.badge.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());
            return holder;
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View view) {
            super(view);
        }
    }

    public static class GroupHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public GroupHolder(View view) {
            super(view);
            title = view.findViewById(R.id.group_title);
        }
    }

    /**
     * Views of one image tile. The badge is bound to thumbWrap, so it sits over the thumbnail's
     * wrapper.
     */
    public static class HomeItemHolder extends RecyclerView.ViewHolder {
        public RelativeLayout root;
        public TextView title;
        public SimpleDraweeView thumb;
        public LinearLayout thumbWrap;
        public Badge badge;

        public HomeItemHolder(View view) {
            super(view);
            root = view.findViewById(R.id.home_item_root);
            title = view.findViewById(R.id.home_item_title);
            thumb = view.findViewById(R.id.home_item_thumb);
            thumbWrap = view.findViewById(R.id.home_item_thumb_wrap);

            // The true flags mean the padding, the text size of 17 and the zero offsets are read
            // as dp values.
            this.badge = new QBadgeView(view.getContext()).setBadgePadding(0, true).setBadgeTextSize(17, true)
                    .setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(this.thumbWrap);
            // The badge starts with the check mark; onBindViewHolder then hides it or sets it
            // again for each item.
            this.badge.setBadgeText("√");
        }
    }
}
