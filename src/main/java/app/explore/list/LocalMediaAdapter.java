/*
 * Lists local media files in a RecyclerView, split into group headers and file rows by each
 * entry's own viewType field. File rows show a name, a formatted duration, theme-coloured text and
 * a thumbnail. The thumbnail source is chosen in order from the file itself, the entry's thumbnail
 * URI when it has one, and a fallback image from the application context. Once an image loads, the
 * file's URI is recorded through UriUtils unless it is already there.
 */
package app.explore.list;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class LocalMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read directly during binding; getItem and getItemCount treat null as an empty list.
     */
    public List<MediaStoreItem> items;
    public final ApplicationContext context;
    public final int itemLayout;
    /**
     * 200 by 200 decode bound used for all three thumbnail sources; the number is used as given,
     * with no dp conversion.
     */
    public final ResizeOptions imageSize;


    public static class MediaItemHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public SimpleDraweeView image;
        public TextView duration;

        public MediaItemHolder(View v) {
            super(v);

            name = v.findViewById(R.id.media_file_name);
            image = v.findViewById(R.id.media_file_image);
            duration = v.findViewById(R.id.media_folder_duration);
        }
    }

    public static class GroupHeaderHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public GroupHeaderHolder(View v) {
            super(v);

            title = v.findViewById(R.id.group_ba_title);
        }
    }

    public LocalMediaAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;

        int width = 200;
        imageSize = new ResizeOptions(width, width);
    }

    /**
     * Returns null while no list is set; otherwise an out-of-range position throws, as List.get
     * does.
     */
    public MediaStoreItem getItem(int position) {
        if (items == null) {
            return null;
        } else {
            return items.get(position);
        }
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    /**
     * The entry's viewType is used as is: 0 is a group header and any other value a file row,
     * matching onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (getItemViewType(position) == 0) {
            GroupHeaderHolder holder = ((GroupHeaderHolder) viewHolder);

            holder.title.setText(items.get(position).name);
        } else {
            final MediaItemHolder holder = ((MediaItemHolder) viewHolder);

            MediaStoreItem item = items.get(position);

            if (item != null) {
                holder.name.setText(item.name);
                // The labels are made visible again on each bind because a recycled holder may
                // have had them hidden.
                holder.name.setVisibility(View.VISIBLE);
                holder.duration.setText(DateFormatter.formatDuration(item.duration));
                holder.duration.setVisibility(View.VISIBLE);
            } else {
                holder.name.setVisibility(View.GONE);
                holder.duration.setVisibility(View.GONE);
            }

            if (holder.name != null) {
                // Both labels are recoloured on every bind so recycled rows follow the current
                // theme.
                if (context.themeManager.isDarkTheme()) {
                    holder.name.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    holder.duration.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    holder.name.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    holder.duration.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> requests = new ArrayList<>();

            // The file itself is the first choice, loaded through a file URI built from filePath.
            final Uri fileUri = Uri.fromFile(new File(items.get(position).filePath));
            requests.add(ImageRequestBuilder.newBuilderWithSource(fileUri)
                    .setResizeOptions(imageSize).build());

            if (!TextUtils.isEmpty(item.thumbnailUri)) {
                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUri))
                        .setResizeOptions(imageSize).build());
            }
            // The fallback request is added last on every bind, so it only shows when the file and
            // thumbnail sources both fail to load; getFallbackImageUri receives the item name.
            requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getFallbackImageUri(item.name))).setResizeOptions(imageSize).build());

            final ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);
            final DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(imageRequests, false)
                    .setAutoPlayAnimations(false).setOldController(holder.image.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        // The index of the source that loaded is not checked, so the file URI is
                        // recorded whether the image came from the file, the thumbnail or the
                        // fallback; contains keeps it from being stored twice.
                        @Override
                        public void onImageLoaded(String id, int index, boolean imageSet, String imageSource) {
                            if (!UriUtils.contains(fileUri)) {
                                UriUtils.put(UriUtils.toKey(fileUri.toString()), fileUri.toString());
                            }
                        }
                    })
                    .build();
            holder.image.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
            GroupHeaderHolder groupHeaderHolder = new GroupHeaderHolder(view);
            // The header's tag bar is tinted with the theme's primary colour once, when the holder
            // is created.
            view.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return groupHeaderHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            return new MediaItemHolder(view);
        }
    }
}
