/*
 * Shows a list of files in a RecyclerView, one row per File with its name, last-modified date, a
 * readable size and an icon or image thumbnail chosen from the MIME type guessed from its path.
 * The list is held by reference and edited in place by removeFile, which also tells the
 * RecyclerView which rows shifted. onCreateViewHolder inflates the given layout into a
 * FileViewHolder, and onBindViewHolder fills it, re-reading the theme on every bind. Taps on a
 * row's overflow view go to the listener set through setClickListener, with the row's position as
 * of its last bind.
 */
package app.explore.list;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.powerful.magic.spell.casting.R;

import app.util.DateFormatter;
import app.util.ErrorLogger;
import app.util.DimenUtils;
import app.util.MimeTypes;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<File> files;
    public int itemLayout;
    /**
     * Square limit of 150 dp converted to pixels for the current display, computed once in the
     * constructor.
     */
    public ResizeOptions resizeOptions;
    /**
     * May stay null. The click handler checks it on each tap, so a listener set later still
     * applies to rows already bound.
     */
    public OnItemClickListener clickListener;

    public interface OnItemClickListener {

        /**
         * position is the adapter position captured when the row was last bound, and v is the
         * tapped overflow view.
         */
        void onItemClick(int position, View v);

    }

    public FileListAdapter(ApplicationContext context, List<File> files, int itemLayout) {
        this.context = context;
        this.files = files;
        this.itemLayout = itemLayout;
        int maxWidth = DimenUtils.dpToPx(context, 150);
        this.resizeOptions = new ResizeOptions(maxWidth, maxWidth);
    }

    /**
     * Returns null when no list is set, and an out-of-range position throws from List.get.
     */
    public File getItem(int position) {
        return files != null ? files.get(position) : null;
    }

    /**
     * Matches by File.equals, so only the first equal entry is removed. A null or unknown file
     * does nothing.
     */
    public void removeFile(File file) {
        if (files != null && file != null) {
            int index = files.indexOf(file);
            if (index >= 0) {
                files.remove(index);
                notifyItemRemoved(index);
                // Rows after the removed one move up by one, but their click listeners hold the
                // positions from their last bind. Rebinding from index onward gives them their new
                // positions.
                notifyItemRangeChanged(index, files.size());
            }
        }
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        if (files != null)
            return files.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final FileViewHolder viewHolder = (FileViewHolder) holder;
        try {
            // A new listener is set on each bind because position is captured by value. A recycled
            // holder would otherwise report the previous row's position.
            viewHolder.moreView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onItemClick(position, view);
                    }
                }
            });
            final File f = getItem(position);
            // theme
            if (context.themeManager.isDarkTheme()) {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                viewHolder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                viewHolder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                viewHolder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                viewHolder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }
            // title
            String title = f != null ? f.getName() : "";
            viewHolder.titleView.setText(title);
            // modified
            String modified = DateFormatter.format(context, new Date(f.lastModified()), null);
            viewHolder.modifiedView.setText(modified);
            // size
            DecimalFormat df = new DecimalFormat("#.#");
            String size;
            // Sizes scale by 1024, with strict comparisons and at most one decimal from the "#.#"
            // pattern. For example, 1,572,864 bytes becomes 1.5 with the megabyte suffix, 2,048
            // becomes 2 with the kilobyte suffix, and exactly 1,024 stays in the bytes branch as
            // 1024.
            if (f.length() > 1024 * 1024)
                size = df.format((double) f.length() / (double) (1024f * 1024f)) + " " + context.getResources().getString(R.string.megabyte_short);
            else if (f.length() > 1024)
                size = df.format((double) f.length() / (double) 1024) + " " + context.getResources().getString(R.string.kilobyte_short);
            else
                size = df.format((double) f.length()) + " " + context.getResources().getString(R.string.bytes);
            viewHolder.sizeView.setText(size);
            // icon
            String mimetype = MimeTypes.getMimeType(f.getPath());
            // The type is matched by substring, so any MIME type containing "audio", "image" or
            // "video" matches. A null type falls through to the generic icon, the only one tinted.
            viewHolder.thumbView.clearColorFilter();
            if (mimetype != null) {
                if (mimetype.contains("audio")) {
                    viewHolder.thumbView.setImageResource(R.drawable.ic_audio);
                } else if (mimetype.contains("image") || mimetype.contains("video")) {
                    // Images and videos load the file itself through Fresco, with progressive
                    // rendering and local thumbnail previews turned off. Passing the old
                    // controller lets Fresco reuse the recycled holder's previous controller.
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(f)).setProgressiveRenderingEnabled(false).setLocalThumbnailPreviewsEnabled(false).build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder().
                            setOldController(viewHolder.thumbView.getController()).
                            setImageRequest(request).
                            setAutoPlayAnimations(false).
                            setControllerListener(new BaseControllerListener<ImageInfo>() {
                                // The listener adds no behaviour: the intermediate and failure
                                // callbacks are empty, and the final-image callback only calls the
                                // base class.
                                @Override
                                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                                }

                                @Override
                                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                                    super.onFinalImageSet(id, imageInfo, anim);
                                }

                                @Override
                                public void onFailure(String id, Throwable throwable) {

                                }
                            }).build();
                    viewHolder.thumbView.setController(controller);
                } else {
                    viewHolder.thumbView.setImageResource(R.drawable.ic_file);
                    // This tint is cleared at the start of every bind, so it never carries over to
                    // an audio icon or thumbnail shown later in the same recycled view.
                    viewHolder.thumbView.setColorFilter(Color.argb(200, 60, 178, 239));
                }
            } else {
                viewHolder.thumbView.setImageResource(R.drawable.ic_file);
                viewHolder.thumbView.setColorFilter(Color.argb(200, 60, 178, 239));
            }
        } catch (Exception ex) {
            // An exception anywhere in the bind is logged and ends it early, so views not yet set
            // keep the values from their previous use.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses this single layout passed to the constructor, with one view type.
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new FileViewHolder(v);
    }

    public static class FileViewHolder
            extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView modifiedView;
        public TextView sizeView;
        public SimpleDraweeView thumbView;
        public ImageView moreView;

        public FileViewHolder(View view) {
            super(view);

            // The title and icon ids come from com.just.agentweb.R, while the other ids come from
            // the app's R class. findViewById returns null for any id the inflated layout lacks.
            titleView = view.findViewById(com.just.agentweb.R.id.title);
            modifiedView = view.findViewById(R.id.modified);
            sizeView = view.findViewById(R.id.size);
            thumbView = view.findViewById(com.just.agentweb.R.id.icon);
            moreView = view.findViewById(R.id.context);
        }

    }
}
