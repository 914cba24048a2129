/*
 * Process-wide holder that is built once in onCreate. It first sets up Fresco, then creates the
 * data, settings, sync, forum, download and ad objects that activities reach through its public
 * fields, such as appContext.forumManager. Other fields, such as playingId, playState,
 * startupPromptShown and actionBarStyle, hold shared state that onCreate leaves at its defaults. A
 * few methods pass calls through to image and sync code.
 */
package com.appyet.context;

import android.app.Application;
import androidx.recyclerview.widget.RecyclerView;
import app.core.ads.AdManager;
import app.core.ads.Analytics;
import app.core.ads.ViewTracker;
import app.data.forum.ForumManager;
import app.data.forum.ForumSession;
import app.explore.list.FeedIcons;
import app.feeditem.image.ListStyle;
import app.feeditem.image.ModuleImages;
import com.appyet.data.DataManager;
import com.appyet.data.Feed;
import com.appyet.data.FeedStore;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadController;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.Settings;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.powerful.magic.spell.casting.R;
import java.util.ArrayList;
import java.util.Objects;

public class ApplicationContext extends Application {

    public Metadata metadata;
    public DataManager database;
    public FeedStore feedStore;
    public Preferences preferences;
    public Settings settings;
    public ModuleManager moduleManager;
    public ThemeManager themeManager;
    public SyncManager syncManager;
    public ForumManager forumManager;
    public ForumSession forumSession;
    public DownloadController downloads;

    public AdManager listAdManager;
    public AdManager magazineAdManager;
    public AdManager pinnedListAdManager;
    public AdManager pinnedMagazineAdManager;
    public Analytics analytics;
    public ViewTracker viewTracker;
    public boolean adsEnabled;

    public Long playingId;
    public int playState;
    public String syncStatusAction;
    public boolean isInitialized;
    public boolean startupPromptShown;
    /**
     * A single view-holder pool for the whole process, which RecyclerViews can share.
     */
    public RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();
    public int actionBarStyle;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialised before any drawee view, such as the profile's
        // SimpleDraweeView, is shown. This config turns native code off and keeps transcoding in
        // Java, using buffer memory chunks.
        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
        config.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, config.build(), null, false);

        // An action string unique to this package; for example, package a.b gives a.b.SYNC_STATUS.
        syncStatusAction = getPackageName() + ".SYNC_STATUS";
        // Metadata is loaded before the DataManager is created, because its constructor reads
        // context.metadata to seed the Module and Feed tables.
        metadata = Metadata.load(this);
        database = new DataManager(this);
        feedStore = new FeedStore(this);
        preferences = new Preferences(this);
        settings = new Settings(this);
        moduleManager = new ModuleManager(this);
        themeManager = new ThemeManager(this);
        syncManager = new SyncManager(this);
        forumManager = new ForumManager(this);
        forumSession = new ForumSession();
        downloads = new DownloadController(this);

        listAdManager = new AdManager();
        magazineAdManager = new AdManager();
        pinnedListAdManager = new AdManager();
        pinnedMagazineAdManager = new AdManager();
        analytics = new Analytics();
        viewTracker = new ViewTracker();
        // Set last, so it becomes true only after every field above has been assigned.
        isInitialized = true;
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
    }

    public ArrayList<String> getModuleImages(Module module, Feed feed, ListStyle.ThumbSize size) {
        return ModuleImages.getModuleImages(this, module, feed, size);
    }

    public ArrayList<String> getFeedIconUrls(Module module, Feed feed, ListStyle.ThumbSize size) {
        return FeedIcons.getFeedIconUrls(module, feed, size);
    }

    private static final int[] FALLBACK_IMAGES = {R.drawable.fallback_image, R.drawable.fallback_image_green,
            R.drawable.fallback_image_amber, R.drawable.fallback_image_purple};

    // The image shown when a module or media item has none of its own: one of a few, by the name.
    public String getFallbackImageUri(String name) {
        return "res:///" + FALLBACK_IMAGES[Math.floorMod(Objects.hashCode(name), FALLBACK_IMAGES.length)];
    }

    public void clearCaches() {
        // Only Fresco's memory caches are emptied; its disk caches are left as they are.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    public int getSyncStatus() {
        return syncManager.getSyncStatus();
    }
}
