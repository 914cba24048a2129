/*
 * Lists media folders as header rows and folder tiles, using each MediaStoreItem's viewType: 0 is
 * a header and anything else is a tile. A tile shows the folder name, its item count and a cover
 * image with 10 dp rounded corners. Fresco draws the cover from an ordered chain of sources: the
 * file, its thumbnail, then a fallback. After a load, the file's URI is recorded through UriUtils
 * if it is not already there. Rounding and its overlay color are set once per holder in
 * onCreateViewHolder, while text and text colors are set on every bind.
 */
package app.explore.list;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.powerful.magic.spell.casting.R;

import app.util.DimenUtils;
import app.main.util.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ApplicationContext context;
    public List<MediaStoreItem> items;
    public final int itemLayout;
    /**
     * Decode target of 200 dp converted to pixels, applied to the thumbnail and fallback requests.
     */
    public final ResizeOptions resizeOptions;
    public final Size imageSize;

    public MediaFolderAdapter(final ApplicationContext context, List<MediaStoreItem> items, final int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        final int size = DimenUtils.dpToPx(context, 200);
        this.resizeOptions = new ResizeOptions(size, size);
        this.imageSize = new Size(size, size);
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
        // The type comes from the item itself, so headers must already carry 0.
        MediaStoreItem item = this.items.get(position);
        return item.viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == 0) {
            final HeaderHolder headerHolder = (HeaderHolder) holder;
            // The header title is the item's name.
            headerHolder.title.setText(this.items.get(position).name);
        } else {
            final MediaStoreItem item = this.items.get(position);
            final FolderItemHolder itemHolder = (FolderItemHolder) holder;

            if (item != null) {
                itemHolder.name.setText(item.name);
                itemHolder.name.setVisibility(View.VISIBLE);
                // The count is shown as a plain decimal string, for example 42 becomes "42".
                itemHolder.count.setText(String.valueOf(item.count));
                itemHolder.count.setVisibility(View.VISIBLE);
            } else {
                itemHolder.name.setVisibility(View.GONE);
                itemHolder.count.setVisibility(View.GONE);
            }

            // Name and count take the same theme title color, set again on every bind because
            // holders are recycled.
            if (itemHolder.name != null) {
                if (this.context.themeManager.isDarkTheme()) {
                    itemHolder.name.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                    itemHolder.count.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    itemHolder.name.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
                    itemHolder.count.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
                }
            }

            // Tried in order: the local file, the thumbnail, then the fallback image.
            final List<ImageRequest> requests = new ArrayList<>();
            final Uri uri = Uri.fromFile(new File(this.items.get(position).filePath));
            // The folder's own file is requested without resize options, unlike the two later
            // sources.
            requests.add(ImageRequestBuilder.newBuilderWithSource(uri)
                    .build());
            // The thumbnail is added only when its URI is not null and not empty.
            if (!TextUtils.isEmpty(item.thumbnailUri)) {
                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUri))
                        .setResizeOptions(this.resizeOptions)
                        .build());
            }
            // The fallback comes last, so it shows only if both earlier sources fail. The context
            // chooses its URI from the name.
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

            // The header's tag bar takes the theme primary color once, at creation.
            v.findViewById(R.id.group_bar_tag).setBackgroundColor(this.context.themeManager.getPrimaryColor());

            return holder;
        } else {
            final View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            final FolderItemHolder holder = new FolderItemHolder(v);

            // Starts with a zero radius, then sets all four corners to 10 dp converted to pixels.
            final RoundingParams roundingParams = RoundingParams.fromCornersRadius(0);
            roundingParams.setCornersRadius(DimenUtils.dpToPx(context, 10));
            // An overlay color makes Fresco round the corners by painting them in that color
            // rather than clipping. That color has to match what lies behind the tile: the dark
            // main background or the light card background.
            if (context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }
            // Rounding is applied only here, so a theme switch does not reach holders that already
            // exist.
            holder.image.getHierarchy().setRoundingParams(roundingParams);

            return holder;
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
     * Views of one folder tile: the name, the item count and the rounded cover image.
     */
    public static class FolderItemHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView count;
        public SimpleDraweeView image;

        public FolderItemHolder(View view) {
            super(view);
            name = view.findViewById(R.id.media_file_name);
            count = view.findViewById(R.id.media_folder_count);
            image = view.findViewById(R.id.media_file_image);
        }
    }
}
