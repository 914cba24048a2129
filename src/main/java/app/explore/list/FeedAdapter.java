/*
 * Turns a list of feed items into RecyclerView rows, along with a header spacer row and ad rows
 * that stand in place of null entries in that list. getItemViewType picks a numeric type from
 * layoutStyle and from whether the item has all three thumbnails. onCreateViewHolder uses that
 * type to inflate layoutRes or richLayoutRes, or to build a header or ad view. onBindViewHolder
 * then fills the holder from the item, its Feed looked up in feeds, and shared state on the
 * ApplicationContext: the playing id and state, the theme, settings and the ad managers. The
 * adapter keeps its own item list; appendItems, removeItem, updateItem and setItems change it and
 * send the matching RecyclerView notifications.
 */
package app.explore.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import chuangyuan.ycj.videolibrary.R;

import app.core.ads.AdViewFactory;
import app.feeditem.image.ListStyle;
import app.util.DateFormatter;
import app.util.DimenUtils;
import app.util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Shown on a thumbnail view when building its image requests throws, so the row does not keep
	 * a stale image from a recycled item.
	 */
	public static final Uri placeholderUri = Uri.parse("assets://html/pixel.webp");
	/**
	 * Inflated for view types 1, 17 to 28 and 31, which are the rows that do not get all three
	 * thumbnails.
	 */
	public final int layoutRes;
	/**
	 * Inflated for view types 2, 5 to 16 and 30; a value of -1 makes getItemViewType never return
	 * these types.
	 */
	public final int richLayoutRes;
	/**
	 * When true, onCreateViewHolder adds 46dp to the header spacer height.
	 */
	public final boolean compactHeader;
	public ApplicationContext context;
	public Module module;
	/**
	 * Keyed by feed id and read with item.getFeed().getFeedId(); an id missing from the table
	 * gives a null feed, which turns off the publisher line and date during binding.
	 */
	public final Hashtable<Long, Feed> feeds;
	/**
	 * Keyed by module id, so the feed's module can be passed to getFeedIconUrls when thumbnail and
	 * subtitle icon requests are built.
	 */
	public final Hashtable<Long, Module> modules;
	/**
	 * A null entry has no item, and getItemViewType turns it into a header row at position 0 or an
	 * ad row anywhere else.
	 */
	public List<FeedItem> items;
	public boolean pinned;
	/**
	 * When true, binding sets only the title, colored by read state, plus the star and media info;
	 * it also forces the thumbnail visible for items without media or a thumbnail hash.
	 */
	public boolean showDetails;
	/**
	 * Matched exactly against style names in getItemViewType, and by prefix "CARD_MAGAZINE" when
	 * choosing the ad size and ad manager.
	 */
	public String layoutStyle;
	public int dividerHeight;
	public boolean selectMode;
	public final int cardWidth;
	public final int spacing;
	/**
	 * Decode size for the main and the two extra thumbnails; Fresco downsizes to it, which limits
	 * memory per row.
	 */
	public ResizeOptions thumbSize;
	public ResizeOptions smallThumbSize;
	/**
	 * Extra pixels added on top of the header spacer height.
	 */
	public int topOffset;
	/**
	 * The ad row at exactly this position is served by the pinned ad managers; ad rows at any
	 * other position use the regular ones.
	 */
	public final int adPosition;

	/**
	 * Items are copied into a new list, so appendItems and removeItem never alter the caller's
	 * list, although the FeedItem objects themselves are shared.
	 */
	public FeedAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feeds, Hashtable<Long, Module> modules, int layoutRes, int richLayoutRes, int topOffset, boolean showDetails, boolean pinned, String layoutStyle, boolean compactHeader, int adPosition) {
		this.topOffset = topOffset;
		this.compactHeader = compactHeader;
		this.module = module;
		this.feeds = feeds;
		this.modules = modules;
		this.items = new ArrayList<>();
		this.items.addAll(items);
		this.layoutRes = layoutRes;
		this.richLayoutRes = richLayoutRes;
		this.showDetails = showDetails;
		this.pinned = pinned;
		this.context = context;
		this.layoutStyle = layoutStyle;
		this.adPosition = adPosition;

		this.dividerHeight = DimenUtils.dpToPx(context, 1);
		this.context.settings.getDisplaySettings();

		// Card width is 140dp on tablets and 130dp otherwise, converted with the display metrics;
		// for example, 140dp at density 2.0 gives 280px.
		this.cardWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.context.getResources().getBoolean(R.bool.is_tablet) ? 140 : 130, this.context.getResources().getDisplayMetrics());
		this.spacing = DimenUtils.dpToPx(context, 12);

		int w, h;
		// Full display size in pixels, used only to size magazine thumbnails.
		Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		w = outMetrics.widthPixels;
		h = outMetrics.heightPixels;
		// This test uses the module's layout, not layoutStyle. A magazine module decodes square
		// images at the shorter screen side, for example 1080 by 1080 on a 1080x2340 screen, so
		// full-width cards stay sharp; any other layout uses 140dp squared, which is 280 by 280 at
		// density 2.0.
		if (module != null && module.getLayout() != null && module.getLayout().equals("CARD_MAGAZINE")) {
			int size = Math.min(w, h);
			this.thumbSize = new ResizeOptions(size, size);
		} else {
			int size = DimenUtils.dpToPx(this.context, 140);
			this.thumbSize = new ResizeOptions(size, size);
		}
		// 24dp square, used for the small publisher icon next to the subtitle.
		int size = DimenUtils.dpToPx(this.context, 24);
		this.smallThumbSize = new ResizeOptions(size, size);
	}

	/**
	 * Does nothing for a null or empty list. Otherwise the new rows are inserted after the current
	 * ones; for example, 10 rows plus 5 new ones gives notifyItemRangeInserted(10, 5).
	 */
	public void appendItems(List<FeedItem> items) {
		if (this.items != null && items != null && items.size() > 0) {
			int pos = this.items.size();
			this.items.addAll(items);
			this.notifyItemRangeInserted(pos, items.size());
		}
	}

	/**
	 * Returns the live list, so a caller who changes it bypasses the adapter's notifications.
	 */
	public List<FeedItem> getItems() {
		return this.items;
	}

	/**
	 * Gives null both for an index out of range and for a null entry, and getItemViewType relies
	 * on this to detect header and ad positions.
	 */
	public FeedItem getItem(int position) {
		if (this.items != null && position >= 0 && position < this.items.size())
			return this.items.get(position);
		return null;
	}

	/**
	 * indexOf compares with equals and only the first match is removed. After notifyItemRemoved,
	 * the range-changed call rebinds the rows that now sit at and after the removed index, so the
	 * positions they were bound with stay current.
	 */
	public void removeItem(FeedItem item) {
		if (this.items != null && item != null) {
			int position = this.items.indexOf(item);
			if (position >= 0) {
				this.items.remove(position);
				this.notifyItemRemoved(position);
				this.notifyItemRangeChanged(position, this.items.size());
			}
		}
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * A real item gets one of two parallel tables of types. Null entries give -1 or -2 at position
	 * 0, depending on the action bar style, and 0 (an ad) everywhere else. onCreateViewHolder and
	 * onBindViewHolder must list the same numbers.
	 */
	@Override
	public int getItemViewType(int position) {
		FeedItem item = getItem(position);
		if (item != null) {
			// The rich table is used only when a rich layout exists and the thumbnail and both
			// extra thumbnails are all non-null. For example, "GRID" with all three gives 15, but
			// a missing thumbnail2 drops it to 27; an unlisted style gives 1 or 2.
			if (richLayoutRes == -1 || item.getThumbnail() == null || item.getThumbnail1() == null || item.getThumbnail2() == null) {
				if (layoutStyle.equals("LIST")) {
					return 17;
				} else if (layoutStyle.equals("LIST_RICH")) {
					return 31;
				} else if (layoutStyle.equals("CARD_LIST")) {
					return 18;
				} else if (layoutStyle.equals("CARD_FLAT")) {
					return 19;
				} else if (layoutStyle.equals("CARD_MAGAZINE")) {
					return 20;
				} else if (layoutStyle.equals("CARD_MAGAZINE_FLAT")) {
					return 21;
				} else if (layoutStyle.equals("CARD_MAGAZINE_X2")) {
					return 22;
				} else if (layoutStyle.equals("CARD_MAGAZINE_FLAT_X2")) {
					return 23;
				} else if (layoutStyle.equals("CARD_MAGAZINE_X3")) {
					return 24;
				} else if (layoutStyle.equals("CARD_MAGAZINE_FLAT_X3")) {
					return 25;
				} else if (layoutStyle.equals("TILE")) {
					return 26;
				} else if (layoutStyle.equals("GRID")) {
					return 27;
				} else if (layoutStyle.equals("GRID_COMPACT")) {
					return 28;
				} else {
					return 1;
				}
			} else {
				if (layoutStyle.equals("LIST")) {
					return 5;
				} else if (layoutStyle.equals("LIST_RICH")) {
					return 30;
				} else if (layoutStyle.equals("CARD_LIST")) {
					return 6;
				} else if (layoutStyle.equals("CARD_FLAT")) {
					return 7;
				} else if (layoutStyle.equals("CARD_MAGAZINE")) {
					return 8;
				} else if (layoutStyle.equals("CARD_MAGAZINE_FLAT")) {
					return 9;
				} else if (layoutStyle.equals("CARD_MAGAZINE_X2")) {
					return 10;
				} else if (layoutStyle.equals("CARD_MAGAZINE_FLAT_X2")) {
					return 11;
				} else if (layoutStyle.equals("CARD_MAGAZINE_X3")) {
					return 12;
				} else if (layoutStyle.equals("CARD_MAGAZINE_FLAT_X3")) {
					return 13;
				} else if (layoutStyle.equals("TILE")) {
					return 14;
				} else if (layoutStyle.equals("GRID")) {
					return 15;
				} else if (layoutStyle.equals("GRID_COMPACT")) {
					return 16;
				} else {
					return 2;
				}
			}
		} else {
			// Only position 0 can be the header. actionBarStyle 2 selects the 48dp header instead
			// of the 56dp one.
			if (position == 0) {
				if (this.context.actionBarStyle == 2) {
					return -2;
				} else {
					return -1;
				}
			}
			return 0;
		}
	}

	/**
	 * The item is sent as the change payload. Because only the two-argument onBindViewHolder is
	 * overridden, RecyclerView still does a full rebind of that row.
	 */
	public void updateItem(FeedItem item) {
		if (this.items != null && item != null) {
			int position = this.items.indexOf(item);
			if (position >= 0) {
				notifyItemChanged(position, item);
			}
		}
	}

	/**
	 * The diff runs on the calling thread against the current contents before they are replaced,
	 * so clearing this.items before calculateDiff would compare the new list with an empty one.
	 */
	public void setItems(List<FeedItem> items) {
		DiffUtil.calculateDiff(new FeedItemUpdateTask(this.context, items, this.items)).dispatchUpdatesTo(this);
		this.items.clear();
		this.items.addAll(items);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Switches on the holder's type, not on the item, so the cast below must match what
		// onCreateViewHolder built for that same type.
		switch (holder.getItemViewType()) {
			// Header rows are plain spacers and have nothing to bind.
			case -1:
			case -2:
				break;
			case 0:
				AdViewHolder adViewHolder = (AdViewHolder) holder;
				// Every CARD_MAGAZINE style gets a rectangle ad, and all other styles get a large
				// banner.
				AdViewFactory.BannerSize adSize = AdViewFactory.BannerSize.LARGE_BANNER;
				if (layoutStyle != null && layoutStyle.startsWith("CARD_MAGAZINE")) {
					adSize = AdViewFactory.BannerSize.RECTANGLE;
				}
				// Four managers cover the cases: pinned or not (position equal to adPosition)
				// times magazine style or not; for example, a "LIST" style at adPosition uses
				// pinnedListAdManager.
				if (position == adPosition) {
					if (layoutStyle != null && layoutStyle.startsWith("CARD_MAGAZINE")) {
						context.pinnedMagazineAdManager.showAd(adViewHolder.adViewLayout, adSize);
					} else {
						context.pinnedListAdManager.showAd(adViewHolder.adViewLayout, adSize);
					}
				} else {
					if (layoutStyle != null && layoutStyle.startsWith("CARD_MAGAZINE")) {
						context.magazineAdManager.showAd(adViewHolder.adViewLayout, adSize);
					} else {
						context.listAdManager.showAd(adViewHolder.adViewLayout, adSize);
					}
				}
				break;
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 30:
			case 31:
				// An exception anywhere in this branch is logged and the rest of the binding is
				// skipped, so the row may keep views from the item it showed before.
				try {
					ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
					FeedItem item = items.get(position);
					// Null when the feed id is not in the table; later steps test feed before
					// using it.
					Feed feed = feeds.get(item.getFeed().getFeedId());
					try {
						// The item is marked playing by comparing its id with context.playingId. A
						// playState of 1 runs the accent-tinted animation, and any other state
						// shows the pause icon instead. The animation is started only if it is not
						// running, so rebinding does not restart it.
						if (itemViewHolder.playingIcon != null) {//悬浮pause，play
							if (item.getFeedItemId() != null && item.getFeedItemId().equals(context.playingId)) {
								item.isPlaying = true;
								item.playState = context.playState;
							} else {
								item.isPlaying = false;
							}
							if (item.isPlaying) {
								if (context.playState == 1) {
									if (!itemViewHolder.playingAnimation.isRunning()) {
										itemViewHolder.playingAnimation.start();
									}
									itemViewHolder.playingIcon.setVisibility(View.VISIBLE);
									itemViewHolder.playingIcon.setBackgroundTintList(ColorStateList.valueOf(context.themeManager.getAccentColor()));
									itemViewHolder.pauseIcon.setVisibility(View.GONE);
								} else {
									itemViewHolder.playingIcon.setVisibility(View.GONE);
									itemViewHolder.pauseIcon.setVisibility(View.VISIBLE);
								}
							} else {
								if (itemViewHolder.playingAnimation.isRunning()) {
									itemViewHolder.playingAnimation.stop();
								}
								itemViewHolder.playingIcon.setVisibility(View.GONE);
								itemViewHolder.pauseIcon.setVisibility(View.GONE);
							}
						}
						// An item with no enclosure and no thumbnail hash shows its thumbnail only
						// in detail mode or when the feed uses the module image as a default.
						// Every other item, and any item whose feed is null, shows it.
						if (feed != null && item.getEnclosureLink() == null && item.getThumbnailMD5() == null && !(feed.getFavIcon() != null && feed.getFavIcon().startsWith("http") && item.getEnclosureLink() != null)) {
							if (showDetails || feed.getIsModuleImageDefault()) {
								itemViewHolder.thumbView.setVisibility(View.VISIBLE);
							} else {
								itemViewHolder.thumbView.setVisibility(View.GONE);
							}
						} else {
							itemViewHolder.thumbView.setVisibility(View.VISIBLE);
						}
					} catch (Exception ex) {
						// If the visibility checks throw, the thumbnail is hidden, so the image
						// loading step below is skipped.
						itemViewHolder.thumbView.setVisibility(View.GONE);
						ErrorLogger.log(ex);
					}

					List<String> urls = null;

					// Requests are ordered: the item's own thumbnail if it is an http URL, then
					// each feed icon URL. Fresco displays the first one that loads, so a broken
					// thumbnail falls back to the feed icon.
					try {
						if (itemViewHolder.thumbView != null && itemViewHolder.thumbView.getVisibility() == View.VISIBLE) {

							List<ImageRequest> reqs = new ArrayList<ImageRequest>();
							if (item.getThumbnail() != null && item.getThumbnail().startsWith("http")) {
								reqs.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail()))
										.setLocalThumbnailPreviewsEnabled(false)
										.setProgressiveRenderingEnabled(false)
										.setResizeOptions(thumbSize)
										.build());
							}

							if (itemViewHolder.thumbView != null && itemViewHolder.thumbView.getVisibility() == View.VISIBLE) {
								// With a null feed, feed.getModuleId() throws and the catch below
								// shows the placeholder. The URLs are kept in urls so the subtitle
								// icon can reuse them.
								urls = context.getFeedIconUrls(modules.get(feed.getModuleId()), feed, ListStyle.ThumbSize.Small);
								if (urls != null) {
									for (String url : urls) {
										try {
											reqs.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
													.setLocalThumbnailPreviewsEnabled(false)
													.setResizeOptions(thumbSize)
													.build());
										} catch (Exception ex) {
											ErrorLogger.log(ex);
										}
									}
								}
							}

							// Passing the view's current controller lets Fresco reuse it when the
							// holder is recycled, instead of building a new one each time.
							if (itemViewHolder.thumbView != null && reqs.size() > 0) {
								DraweeController draweeController = Fresco.newDraweeControllerBuilder()
										.setFirstAvailableImageRequests(reqs.toArray(new ImageRequest[reqs.size()]), false)
										.setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
										.setOldController(itemViewHolder.thumbView.getController())
										.build();
								itemViewHolder.thumbView.setController(draweeController);
							}
						}
					} catch (Exception ex) {
						itemViewHolder.thumbView.setImageURI(placeholderUri);
						ErrorLogger.log(ex);
					}

					// Both extra thumbnails load only when both are http URLs. Otherwise they are
					// hidden together, and only if the layout has both views.
					if (item.getThumbnail1() != null && item.getThumbnail1().startsWith("http") && item.getThumbnail2() != null && item.getThumbnail2().startsWith("http")) {
						if (itemViewHolder.thumbView1 != null) {
							try {
								itemViewHolder.thumbView1.setVisibility(View.VISIBLE);
								ImageRequest[] reqs = new ImageRequest[]{
										ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail1()))
												.setLocalThumbnailPreviewsEnabled(false)
												.setProgressiveRenderingEnabled(false)
												.setResizeOptions(thumbSize)
												.build()
								};
								DraweeController draweeController = Fresco.newDraweeControllerBuilder()
										.setFirstAvailableImageRequests(reqs)
										.setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
										.setOldController(itemViewHolder.thumbView1.getController())
										.build();
								itemViewHolder.thumbView1.setController(draweeController);
							} catch (Exception ex) {
								itemViewHolder.thumbView1.setImageURI(placeholderUri);
								ErrorLogger.log(ex);
							}
						}
						if (itemViewHolder.thumbView2 != null) {
							try {
								itemViewHolder.thumbView2.setVisibility(View.VISIBLE);
								ImageRequest[] reqs = new ImageRequest[]{
										ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail2()))
												.setLocalThumbnailPreviewsEnabled(false)
												.setProgressiveRenderingEnabled(false)
												.setResizeOptions(thumbSize)
												.build()
								};
								DraweeController draweeController = Fresco.newDraweeControllerBuilder()
										.setFirstAvailableImageRequests(reqs)
										.setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
										.setOldController(itemViewHolder.thumbView2.getController())
										.build();
								itemViewHolder.thumbView2.setController(draweeController);
							} catch (Exception ex) {
								itemViewHolder.thumbView2.setImageURI(placeholderUri);
								ErrorLogger.log(ex);
							}
						}
					} else {
						if (itemViewHolder.thumbView1 != null && itemViewHolder.thumbView2 != null) {
							itemViewHolder.thumbView1.setVisibility(View.GONE);
							itemViewHolder.thumbView2.setVisibility(View.GONE);
						}
					}

					// Full binding path. The else branch further down handles detail mode.
					if (showDetails == false) {
						if (itemViewHolder.titleView != null) {
							itemViewHolder.titleView.setText(item.getTitle());
						}

						if (itemViewHolder.subtitleView != null) {
							// The publisher line needs a known feed, a title that is not blank
							// once trimmed, and the feed's show-publisher flag. When the subtitle
							// sits in a wrapping layout, the whole layout is shown or hidden
							// instead of just the text.
							if (feed != null && feed.getTitle() != null && feed.getTitle().trim().length() != 0 && feed.getIsShowPublisher()) {
								if (itemViewHolder.subtitleLayout != null) {
									itemViewHolder.subtitleLayout.setVisibility(View.VISIBLE);
								} else {
									itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
								}
								itemViewHolder.subtitleView.setText(feed.getTitle());

								if (itemViewHolder.subtitleIcon != null) {
									// The icon URLs are fetched again only when the thumbnail step
									// did not already fetch them.
									if (urls == null) {
										urls = context.getFeedIconUrls(modules.get(feed.getModuleId()), feed, ListStyle.ThumbSize.Small);
									}
									if (urls != null) {
										List<ImageRequest> reqs = new ArrayList<ImageRequest>();
										for (String url : urls) {
											try {
												reqs.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
														.setLocalThumbnailPreviewsEnabled(false)
														.setResizeOptions(smallThumbSize)
														.build());
											} catch (Exception ex) {
												ErrorLogger.log(ex);
											}
										}
										// If no URL could be turned into a request, the icon
										// becomes INVISIBLE and keeps its space; if there are no
										// URLs at all, it becomes GONE.
										if (reqs.size() > 0) {
											DraweeController draweeController = Fresco.newDraweeControllerBuilder()
													.setFirstAvailableImageRequests(reqs.toArray(new ImageRequest[reqs.size()]), false)
													.setAutoPlayAnimations(false)
													.setOldController(itemViewHolder.subtitleIcon.getController())
													.build();
											itemViewHolder.subtitleIcon.setController(draweeController);
											itemViewHolder.subtitleIcon.setVisibility(View.VISIBLE);
										} else {
											itemViewHolder.subtitleIcon.setVisibility(View.INVISIBLE);
										}
									} else {
										if (itemViewHolder.subtitleIcon != null) {
											itemViewHolder.subtitleIcon.setVisibility(View.GONE);
										}
									}
								}
							} else {
								if (itemViewHolder.subtitleLayout != null) {
									itemViewHolder.subtitleLayout.setVisibility(View.GONE);
								} else {
									itemViewHolder.subtitleView.setVisibility(View.GONE);
								}
							}
						} else {
							// No subtitle text view in this layout, so any subtitle container is
							// collapsed.
							if (itemViewHolder.subtitleLayout != null) {
								itemViewHolder.subtitleLayout.setVisibility(View.GONE);
							}
						}

						if (itemViewHolder.snippetView != null) {
							itemViewHolder.snippetView.setText(item.getSnippet());
						}

						if (itemViewHolder.starIcon != null) {
							if (item.getIsStar()) {
								itemViewHolder.starIcon.setVisibility(View.VISIBLE);
								itemViewHolder.starIcon.setColorFilter(context.themeManager.getAccentColor());
							} else {
								itemViewHolder.starIcon.setVisibility(View.GONE);
							}
						}

						// Any enclosure shows a media badge. A type containing "video", in any
						// case, picks the movie icon, and everything else picks the audio icon.
						if (itemViewHolder.podcastIcon != null) {
							if (item.getEnclosureLink() != null) {
								itemViewHolder.podcastIcon.setVisibility(View.VISIBLE);
								if (item.getEnclosureType().toLowerCase().contains("video")) {
									itemViewHolder.podcastIcon.setImageResource(com.powerful.magic.spell.casting.R.drawable.status_movie);
								} else {
									itemViewHolder.podcastIcon.setImageResource(com.powerful.magic.spell.casting.R.drawable.status_audio);
								}
							} else {
								itemViewHolder.podcastIcon.setVisibility(View.GONE);
							}
						}

						// Max is the duration when it is positive, otherwise 1. The bar shows only
						// when a current position is known; for example, duration 600 and position
						// 150 fill a quarter of it.
						if (itemViewHolder.progressBar != null) {
							if (item.getEnclosureLink() != null) {
								if (item.getEnclosureDuration() != null && item.getEnclosureDuration().intValue() > 0) {
									itemViewHolder.progressBar.setMax(item.getEnclosureDuration());
								} else {
									itemViewHolder.progressBar.setMax(1);
								}
								if (item.getEnclosureCurrentPosition() != null) {
									itemViewHolder.progressBar.setProgress(item.getEnclosureCurrentPosition().intValue());
									itemViewHolder.progressBar.setVisibility(View.VISIBLE);
								} else {
									itemViewHolder.progressBar.setVisibility(View.GONE);
								}
							} else {
								itemViewHolder.progressBar.setVisibility(View.GONE);
							}
						}

						// A null date leaves the date view INVISIBLE, so the row layout keeps its
						// space.
						if (item.getPubDate() == null) {
							if (itemViewHolder.pubDateView != null) {
								itemViewHolder.pubDateView.setVisibility(View.INVISIBLE);
							}
						} else {
							// Relative to now with minute resolution and abbreviated units, so a
							// date five minutes ago reads as minutes ago rather than as a clock
							// time.
							CharSequence dateStr = DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
							if (itemViewHolder.pubDateView != null) {
								itemViewHolder.pubDateView.setText(dateStr);
								// An item whose feed is unknown shows no date, as it shows no
								// publisher.
								if (feed != null && feed.getIsShowPubDate()) {
									itemViewHolder.pubDateView.setVisibility(View.VISIBLE);
								} else {
									itemViewHolder.pubDateView.setVisibility(View.GONE);
								}
							}
						}

						// Comment count and icon are always hidden in this adapter.
						if (itemViewHolder.commentsView != null && itemViewHolder.commentsIcon != null) {
							itemViewHolder.commentsView.setVisibility(View.GONE);
							itemViewHolder.commentsIcon.setVisibility(View.GONE);
						}

						// A DownloadState of -2 makes this bind look the media URL up in the
						// download tracker. The found state and percent are stored on the item, or
						// -1 when there is no download, so later binds skip the lookup until the
						// state is set to -2 again.
						if (itemViewHolder.downloadWrap != null) {
							if (item.DownloadState == -2) {
								DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
								Download download = null;
								if (item.getMediaUrl() != null && downloadTracker != null)
									download = downloadTracker.getDownload(item.getMediaUrl());
								if (download != null) {
									item.DownloadState = download.state;
									item.PercentDownloaded = download.getPercentDownloaded();
								} else {
									item.DownloadState = -1;
								}
							}
							// Values from 0 up are download states from the tracker; negative
							// values hide the whole download area.
							if (item.DownloadState >= 0) {
								if (item.DownloadState == Download.STATE_COMPLETED) {
									itemViewHolder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
									itemViewHolder.downloadIcon.setColorFilter(context.themeManager.getSecondaryColor());
									itemViewHolder.downloadProgress.setVisibility(View.GONE);
								} else if (item.DownloadState == Download.STATE_DOWNLOADING) {
									// The percent is truncated to an int. The ring animates only
									// when progress grows and jumps without animation when it
									// drops, for example when a holder last showing 80% is rebound
									// to an item at 20%.
									int percent = (int) item.PercentDownloaded;
									if (itemViewHolder.downloadProgress.getProgress() > percent) {
										itemViewHolder.downloadProgress.setAnimationEnabled(false);
										itemViewHolder.downloadProgress.setCurrentProgress(percent);
									} else if (itemViewHolder.downloadProgress.getProgress() < percent) {
										itemViewHolder.downloadProgress.setAnimationEnabled(true);
										itemViewHolder.downloadProgress.setCurrentProgress(percent);
									}
									// At 0% the ring is hidden and only the plain arrow shows, in
									// the accent color.
									if (percent <= 0) {
										if (itemViewHolder.downloadProgress.getVisibility() != View.GONE)
											itemViewHolder.downloadProgress.setVisibility(View.GONE);
										itemViewHolder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
										itemViewHolder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
									} else {
										// The ring color is set only when the ring switches to
										// visible, because a ring that is already visible keeps
										// its color.
										if (itemViewHolder.downloadProgress.getVisibility() != View.VISIBLE) {
											itemViewHolder.downloadProgress.setVisibility(View.VISIBLE);
											itemViewHolder.downloadProgress.setProgressColor(context.themeManager.getAccentColor());//换成指定的颜色
										}
										itemViewHolder.downloadIcon.setImageResource(com.powerful.magic.spell.casting.R.drawable.arrow_down_circle_outline_down);
										itemViewHolder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
									}
								} else if (item.DownloadState == Download.STATE_QUEUED) {
									itemViewHolder.downloadIcon.setImageResource(com.powerful.magic.spell.casting.R.drawable.clock_check_outline);
									itemViewHolder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
									itemViewHolder.downloadProgress.setVisibility(View.GONE);
								} else {
									// Any other state gets the plain arrow in the accent color and
									// no ring.
									itemViewHolder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
									itemViewHolder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
									itemViewHolder.downloadProgress.setVisibility(View.GONE);
								}
								itemViewHolder.downloadIcon.setVisibility(View.VISIBLE);
								itemViewHolder.downloadWrap.setVisibility(View.VISIBLE);
							} else {
								itemViewHolder.downloadWrap.setVisibility(View.GONE);
								itemViewHolder.downloadIcon.setVisibility(View.GONE);
								itemViewHolder.downloadProgress.setVisibility(View.GONE);
							}
						}

						// Shows the enclosure duration as formatted text when the item has an
						// enclosure.
						if (itemViewHolder.podcastLayout != null && itemViewHolder.podcastTextView != null) {
							if (item.getEnclosureLink() != null) {
								itemViewHolder.podcastLayout.setVisibility(View.VISIBLE);
								itemViewHolder.podcastTextView.setText(DateFormatter.formatDuration(item.getEnclosureDuration()));
							} else {
								itemViewHolder.podcastLayout.setVisibility(View.GONE);
							}
						}

						// Tablets scale every text size by 1.2; for example, the 17dp title
						// becomes 20.4dp.
						float fontMultiplier = 1f;
						if (this.context.getResources().getBoolean(R.bool.is_tablet)) {
							fontMultiplier = 1.2f;
						}

						// The classic simple style hides the snippet and the classic rich style
						// shows it; with any other setting it ends up hidden.
						if (itemViewHolder.snippetView != null) {
							if (context.settings.getClassicStyle() == ListStyle.ClassicStyle.ClassicSimple) {
								itemViewHolder.snippetView.setVisibility(View.GONE);
							} else if (context.settings.getClassicStyle() == ListStyle.ClassicStyle.ClassicRich) {
								itemViewHolder.snippetView.setVisibility(View.VISIBLE);
							} else {
								if (layoutRes == com.powerful.magic.spell.casting.R.layout.feeditem_list_item_classic_mg_card_light && (item.getThumbnailMD5() != null || itemViewHolder.thumbView.getVisibility() == View.VISIBLE)) {
									itemViewHolder.snippetView.setVisibility(View.GONE);
								} else {
									itemViewHolder.snippetView.setVisibility(View.GONE);
								}
							}
						}

						// The article icon appears only while the article download is pending.
						if (itemViewHolder.articleIcon != null) {
							if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadCompleted) {
								itemViewHolder.articleIcon.setVisibility(View.GONE);
							} else if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadPending) {
								itemViewHolder.articleIcon.setImageResource(com.powerful.magic.spell.casting.R.drawable.article_red);
								itemViewHolder.articleIcon.setVisibility(View.VISIBLE);
							} else {
								itemViewHolder.articleIcon.setVisibility(View.GONE);
							}
						}

						// Text sizes are applied only when the layout has a title, and each other
						// text view is checked separately.
						if (itemViewHolder.titleView != null) {
							itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 * fontMultiplier);
							if (itemViewHolder.subtitleView != null)
								itemViewHolder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11 * fontMultiplier);
							if (itemViewHolder.snippetView != null)
								itemViewHolder.snippetView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * fontMultiplier);
							if (itemViewHolder.pubDateView != null)
								itemViewHolder.pubDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * fontMultiplier);
							if (itemViewHolder.podcastTextView != null)
								itemViewHolder.podcastTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * fontMultiplier);
						}

						// Read state drives the theme styling of the texts, card and frame. The
						// three nulls fill slots in that method for views this layout does not
						// pass.
						context.themeManager.applyItemStyle(item.getIsRead(),  itemViewHolder.titleView,
								itemViewHolder.pubDateView, itemViewHolder.snippetView,
								itemViewHolder.podcastTextView, itemViewHolder.subtitleView,
								null, null, null,
								itemViewHolder.cardView, itemViewHolder.frameLayout,
								layoutStyle);
					} else {
						// Detail mode shows only the title, in the dark theme's title color when
						// unread and its footer color when read.
						if (itemViewHolder.titleView != null) {
							itemViewHolder.titleView.setText(item.getTitle());
							itemViewHolder.titleView.setVisibility(View.VISIBLE);
							if (item.getIsRead() == false) {
								itemViewHolder.titleView.setTextColor(this.context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_dark_title));
							} else {
								itemViewHolder.titleView.setTextColor(this.context.getResources().getColor(com.powerful.magic.spell.casting.R.color.theme_dark_footer));
							}
						}
					}
					// Runs after both branches, so the star also shows in detail mode.
					if (itemViewHolder.starIcon != null) {
						if (item.getIsStar()) {
							itemViewHolder.starIcon.setVisibility(View.VISIBLE);
							itemViewHolder.starIcon.setColorFilter(context.themeManager.getAccentColor());
						} else {
							itemViewHolder.starIcon.setVisibility(View.GONE);
						}
					}

					// Media info needs an enclosure and a visible thumbnail; the duration text
					// appears only for a positive duration.
					if (itemViewHolder.mediaInfo != null) {
						if (item.getEnclosureLink() != null && itemViewHolder.thumbView.getVisibility() == View.VISIBLE) {
							itemViewHolder.mediaInfo.setVisibility(View.VISIBLE);
							if (item.getEnclosureDuration() != null && item.getEnclosureDuration().intValue() > 0) {
								itemViewHolder.mediaInfoText.setVisibility(View.VISIBLE);
								itemViewHolder.mediaInfoText.setText(DateFormatter.formatDuration(item.getEnclosureDuration()));
							} else {
								itemViewHolder.mediaInfoText.setVisibility(View.GONE);
							}
						} else {
							itemViewHolder.mediaInfo.setVisibility(View.GONE);
						}
					}
				} catch (Exception ex) {
					// Failures are logged rather than thrown, so a single bad item does not break
					// the list.
					ErrorLogger.log(ex);
				}
				break;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every type the switch does not list leaves holder null.
		RecyclerView.ViewHolder holder = null;
		int dp = 0;
		// compactHeader adds 46dp to both header heights.
		if (compactHeader) {
			dp = 46;
		}
		switch (viewType) {
			// Header height is 56dp (plus 46 if compact) converted to pixels, plus topOffset. For
			// example, compact at density 2.0 gives 102dp = 204px, and with topOffset 60 the view
			// is 264px tall with a 204px minimum.
			case -1:
				dp += 56;
				int pt = DimenUtils.dpToPx(this.context, dp);
				View v = LayoutInflater.from(parent.getContext())
						.inflate(com.powerful.magic.spell.casting.R.layout.actionbar_adapter_item, parent, false);
				//附加偏移像素
				v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topOffset + pt));
				v.setMinimumHeight(pt);
				holder = new ActionBarViewHolder(v);
				break;
			// Same spacer as type -1 but built on 48dp, chosen when actionBarStyle is 2.
			case -2:
				dp += 48;
				pt = DimenUtils.dpToPx(this.context, dp);
				v = LayoutInflater.from(parent.getContext())
						.inflate(com.powerful.magic.spell.casting.R.layout.actionbar_adapter_item, parent, false);
				//附加偏移像素
				v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topOffset + pt));
				v.setMinimumHeight(pt);
				holder = new ActionBarViewHolder(v);
				break;
			case 0:
				// Ad rows get a fresh container from the factory, and an ad manager fills it
				// during binding.
				v = AdViewFactory.createAdView(this.context);
				holder = new AdViewHolder(v);
				break;
			case 1:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 31:
				// Plain rows inflate layoutRes. The progress tint is applied once here because the
				// drawable stays with the holder across rebinds.
				v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
				holder = new ItemViewHolder(v);
				if (((ItemViewHolder) holder).progressBar != null) {
					((ItemViewHolder) holder).progressBar.getProgressDrawable().setColorFilter(context.themeManager.getProgressColor(), PorterDuff.Mode.SRC_IN);
				}
				break;
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 30:
				// Rich rows inflate richLayoutRes and get the same one-time progress tint.
				v = LayoutInflater.from(parent.getContext()).inflate(richLayoutRes, parent, false);
				holder = new ItemViewHolder(v);
				if (((ItemViewHolder) holder).progressBar != null) {
					((ItemViewHolder) holder).progressBar.getProgressDrawable().setColorFilter(context.themeManager.getProgressColor(), PorterDuff.Mode.SRC_IN);
				}
				break;
		}
		return holder;
	}

	/**
	 * Holds views looked up by id once per inflated row. A view missing from the layout is null,
	 * which is why most binding steps test for it.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout contentLayout;
		public TextView titleView;
		public TextView subtitleView;
		public SimpleDraweeView thumbView;
		public FrameLayout selectableItem;
		public TextView snippetView;
		public TextView pubDateView;
		public ImageView starIcon;
		public ImageView podcastIcon;
		public ImageView articleIcon;
		public ProgressBar progressBar;
		public SimpleDraweeView thumbView1;
		public SimpleDraweeView thumbView2;
		public TextView commentsView;
		public ImageView commentsIcon;
		public SimpleDraweeView subtitleIcon;
		public LinearLayout subtitleLayout;
		public LinearLayout mediaInfo;
		public TextView mediaInfoText;
		public LinearLayout podcastLayout;
		public TextView podcastTextView;
		public RelativeLayout downloadWrap;
		public CircularProgressIndicator downloadProgress;
		public ImageView downloadIcon;
		public MaterialCardView cardView;
		public RelativeLayout frameLayout;

		public ImageView playingIcon;
		public AnimationDrawable playingAnimation;
		public ImageView pauseIcon;

		public ItemViewHolder(View itemView) {
			super(itemView);
			downloadWrap = itemView.findViewById(com.powerful.magic.spell.casting.R.id.exo_media_player_download_wrap);
			downloadProgress = itemView.findViewById(com.powerful.magic.spell.casting.R.id.exo_media_player_download_progress);
			downloadIcon = itemView.findViewById(com.powerful.magic.spell.casting.R.id.exo_media_player_download);

			mediaInfo = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_media_info);
			mediaInfoText = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_media_info_text);
			titleView = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_title);
			snippetView = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_snippet);
			subtitleView = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_subtitle);
			pubDateView = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_pubdate);
			podcastTextView = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_podcasttxt);
			selectableItem = itemView.findViewById(com.powerful.magic.spell.casting.R.id.selectableItem);
			starIcon = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_star);
			podcastIcon = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_podcast);
			articleIcon = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_article);
			progressBar = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_progressbar);
			thumbView = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_thumb);
			thumbView1 = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_thumb1);
			thumbView2 = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_thumb2);
			contentLayout = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_content);
			podcastLayout = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_podcast_layout);
			commentsView = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_comments);
			commentsIcon = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_comments_icon);
			subtitleIcon = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_subtitle_icon);
			subtitleLayout = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_subtitle_layout);
			cardView = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_cardview);
			frameLayout = itemView.findViewById(com.powerful.magic.spell.casting.R.id.feeditem_item_frame);

			playingIcon = itemView.findViewById(com.powerful.magic.spell.casting.R.id.exo_media_player_playing);
			// The playing icon's background is cast to an AnimationDrawable, so any layout that
			// has this icon must give it an animated background; without the icon, the animation
			// stays null.
			if (playingIcon != null) {
				playingAnimation = (AnimationDrawable) playingIcon.getBackground();
			}
			pauseIcon = itemView.findViewById(com.powerful.magic.spell.casting.R.id.exo_media_player_pause);
		}
	}

	/**
	 * Holder for the header spacer, which has no views to look up.
	 */
	public static class ActionBarViewHolder extends RecyclerView.ViewHolder {
		public ActionBarViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Holder for ad rows.
	 */
	public static class AdViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout adViewLayout;
		public LinearLayout adRoot;

		public AdViewHolder(View itemView) {
			super(itemView);
			// The container that the ad managers fill during binding.
			adViewLayout = itemView.findViewById(com.powerful.magic.spell.casting.R.id.ad_view_layout);
			adRoot = itemView.findViewById(com.powerful.magic.spell.casting.R.id.ad_root);
		}
	}
}
