/*
 * Lists local media as header rows and media tiles, using each MediaStoreItem's own viewType: 0 is
 * a header and any other value is a tile. onBindViewHolder chooses its holder cast from
 * getItemViewType, matching the branch in onCreateViewHolder. Each tile builds an ordered chain of
 * image sources and hands it to Fresco, which shows the first one that loads. When the load
 * callback fires, the file's URI is recorded through UriUtils. Video tiles also show their
 * duration.
 */
package app.explore.list;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.powerful.magic.spell.casting.R;

import app.util.DateFormatter;
import app.main.util.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalMediaAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ApplicationContext context;
    public List<MediaStoreItem> items;
    public final int itemLayout;
    /**
     * Fixed 200 × 200 pixel decode target, not scaled by screen density, used for every image
     * request in a tile.
     */
    public final ResizeOptions resizeOptions;

    public LocalMediaAdapter2(final ApplicationContext context, List<MediaStoreItem> items, final int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.resizeOptions = new ResizeOptions(200, 200);
    }

    public MediaStoreItem getItem(final int position) {
        // A null list returns null instead of throwing; an out-of-range position still throws.
        if (this.items == null) {
            return null;
        } else {
            return this.items.get(position);
        }
    }

    @Override
    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The type is read straight from the item, so the list must already mark headers with 0.
        MediaStoreItem item = this.items.get(position);
        return item.viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == 0) {
            final HeaderHolder headerHolder = (HeaderHolder) holder;
            // Headers use the item's name field as the section title.
            headerHolder.title.setText(this.items.get(position).name);
        } else {
            final MediaItemHolder itemHolder = (MediaItemHolder) holder;

            final MediaStoreItem item = this.items.get(position);
            if (item != null) {
                itemHolder.name.setText(item.name);
                // The name is set, but on tiles it is hidden in both branches.
                itemHolder.name.setVisibility(View.GONE);
                // Only the exact string "Local.Video" shows a duration, formatted by
                // DateFormatter. Other media hide both the text and its container.
                if (item.mediaType.equals("Local.Video")) {
                    itemHolder.info.setText(DateFormatter.formatDuration(item.duration));
                    itemHolder.info.setVisibility(View.VISIBLE);
                    itemHolder.infoLayout.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.info.setVisibility(View.GONE);
                    itemHolder.infoLayout.setVisibility(View.GONE);
                }
            } else {
                itemHolder.name.setVisibility(View.GONE);
                itemHolder.info.setVisibility(View.GONE);
                itemHolder.infoLayout.setVisibility(View.GONE);
            }

            if (itemHolder.name != null) {
                if (this.context.themeManager.isDarkTheme()) {
                    itemHolder.name.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    itemHolder.name.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
                }
            }

            // Tried in order: the local file, the thumbnail, then the fallback image.
            final List<ImageRequest> requests = new ArrayList<>();
            // The first source is the media file itself, as a file URI built from filePath.
            final Uri uri = Uri.fromFile(new File(this.items.get(position).filePath));
            requests.add(ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(this.resizeOptions)
                    .build());
            // The thumbnail is tried only when its URI is not null and not empty.
            if (!TextUtils.isEmpty(item.thumbnailUri)) {
                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUri))
                        .setResizeOptions(this.resizeOptions)
                        .build());
            }
            // The fallback comes last, so it is used only if the file and the thumbnail both fail.
            // The context picks its URI from the item's name.
            requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.context.getFallbackImageUri(item.name)))
                    .setResizeOptions(this.resizeOptions)
                    .build());
            final DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(requests.toArray(new ImageRequest[requests.size()]), false)
                    .setAutoPlayAnimations(false)
                    .setOldController(itemHolder.image.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(final String id, final int origin, final boolean successful, final String componentId) {
                            // The file URI is stored under the key UriUtils derives from it,
                            // unless UriUtils already contains that URI.
                            if (!UriUtils.contains(uri)) {
                                final String key = UriUtils.toKey(uri.toString());
                                UriUtils.put(key, uri.toString());
                            }
                        }
                    })
                    .build();
            itemHolder.image.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {

        if (type == 0) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_local_header, parent, false);
            final HeaderHolder holder = new HeaderHolder(v);

            // The header's tag bar takes the theme primary color once, when the holder is created.
            v.findViewById(R.id.group_bar_tag).setBackgroundColor(this.context.themeManager.getPrimaryColor());

            return holder;
        } else {
            // Tiles use the layout resource passed to the constructor.
            final View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            return new MediaItemHolder(v);
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public HeaderHolder(View view) {
            super(view);
            title = view.findViewById(R.id.group_ba_title);
        }
    }

    /**
     * Views of one media tile. info and infoLayout are shown together for videos and hidden
     * together otherwise.
     */
    public static class MediaItemHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public SimpleDraweeView image;
        public TextView info;
        public LinearLayout infoLayout;

        public MediaItemHolder(View view) {
            super(view);
            name = view.findViewById(R.id.media_file_name);
            image = view.findViewById(R.id.media_file_image);
            info = view.findViewById(R.id.media_info_text);
            infoLayout = view.findViewById(R.id.media_info);
        }
    }
}
