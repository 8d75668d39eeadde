/*
 * Builds the rows of a home-screen widget's collection view. The service returns itself as the
 * RemoteViewsFactory. It loads feed items, cover-image records and label-to-file mapping lists
 * from repositories into static lists, then builds one RemoteViews per feed item. For each
 * position, getViewAt picks a layout from the item's layout code and fills in the logo, cover
 * image and click fill-in intent, plus extra styling for the dynamic layout. Images are read from
 * files on disk, and a missing file is queued for download through the scheduler. onCreate must
 * run before getCount or getViewAt because both read the static lists it fills, and each getViewAt
 * call also checks a data-cleared flag and any change in permission state.
 */
package ca.evtara.wt.android.tunesappswidget.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import ca.evtara.wt.android.tunesappswidget.R;
import ca.evtara.wt.android.tunesappswidget.TunesAppsWidgetProvider;
import ca.evtara.wt.android.tunesappswidget.database.DatabaseMigrator;
import ca.evtara.wt.android.tunesappswidget.image.download.ImageDownloadTask;
import ca.evtara.wt.android.tunesappswidget.model.CoverImage;
import ca.evtara.wt.android.tunesappswidget.model.FeedItem;
import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;
import ca.evtara.wt.android.tunesappswidget.scheduler.FeedUpdateScheduler;
import ca.evtara.wt.android.tunesappswidget.scheduler.RepositoryFactory;
import ca.evtara.wt.android.tunesappswidget.util.ImageCache;
import ca.evtara.wt.android.tunesappswidget.util.LocationHelper;
import ca.evtara.wt.android.tunesappswidget.util.Logger;
import ca.evtara.wt.android.tunesappswidget.util.WidgetSettings;

import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.renbetix.model.ChannelLabel;
import org.renbetix.model.GenreLabel;
import org.renbetix.model.LabelPair;
import org.renbetix.model.RegionLabel;
import org.renbetix.model.SourceLabel;
import org.jooq.tools.StringUtils;

/**
 * Handles widget's data updates and load when a new update is needed.
 *
 */
public class WidgetService extends RemoteViewsService implements RemoteViewsService.RemoteViewsFactory {
	/**
	 * Source of every repository the service reads: feed items, cover images and the five
	 * label-to-file mapping lists.
	 */
	@NonNull
	private final RepositoryFactory database;
	/**
	 * Maps resolved file names to File objects for each image kind; every image is decoded only if
	 * its file exists.
	 */
	@NonNull
	private final ImageCache fileResolver;
	/**
	 * Decodes image files and creates the RemoteViews and action intents used while rendering.
	 */
	@NonNull
	private final DeviceInfo bitmapLoader;
	/**
	 * Supplies the current operator string, the view resolution and the one-shot data-cleared
	 * flag.
	 */
	@NonNull
	private final WidgetSettings brandHelper;
	/**
	 * Created lazily by getScheduler; fields like this may be null until their getter runs.
	 */
	private FeedUpdateScheduler scheduler;
	private DatabaseMigrator updater;
	/**
	 * Static, so every instance of this service in the process shares these lists; onCreate fills
	 * them all, onDataSetChanged replaces some, and the resolve methods reload a mapping list when
	 * a lookup misses.
	 */
	static List<FeedItem> feedItems;
	static List<CoverImage> coverImages;
	/**
	 * Each mapping list pairs a label taken from a feed item with a value that is passed to
	 * fileResolver as a file name.
	 */
	static List<RegionLabel> logoIconMappings;
	static List<ChannelLabel> logoBackgroundMappings;
	static List<GenreLabel> panelBackgroundMappings;
	static List<LabelPair> bannerBackgroundMappings;
	static List<SourceLabel> playIconMappings;
	/**
	 * Resolution selector passed to the image-link and file-name getters of FeedItem and
	 * CoverImage; it stays at 0 until the first onDataSetChanged call that is not skipped.
	 */
	int resourceType;
	/**
	 * Permission state seen on the previous render, so that getViewAt reacts only when that state
	 * changes.
	 */
	private boolean lastPermissionState = false;
	/**
	 * Time of the last onDataSetChanged call, including calls that were skipped; used for the
	 * one-second debounce.
	 */
	private long lastDataSetChangeTime = 0;

	/**
	 * No-argument constructor that the platform uses to create the service; it takes the shared
	 * singleton collaborators and leaves scheduler and updater for the lazy getters.
	 */
	public WidgetService() {
		database = RepositoryFactory.getInstance();
		fileResolver = ImageCache.getInstance();
		bitmapLoader = DeviceInfo.getInstance();
		brandHelper = new WidgetSettings();
	}

	/**
	 * Lets a caller supply every collaborator; scheduler and updater may be null and are then created
	 * on first use.
	 */
	protected WidgetService(@NonNull RepositoryFactory database,
							@NonNull ImageCache fileResolver,
							@NonNull DeviceInfo bitmapLoader,
							@NonNull WidgetSettings brandHelper,
							FeedUpdateScheduler scheduler,
							DatabaseMigrator updater) {
		this.database = database;
		this.fileResolver = fileResolver;
		this.bitmapLoader = bitmapLoader;
		this.brandHelper = brandHelper;
		this.scheduler = scheduler;
		this.updater = updater;
	}

	/**
	 * Sets the title and description text, then finds the cover file for the item's image link at
	 * the current resourceType and decodes it. It returns null when no cover file exists or when
	 * any step throws, for example an out-of-range position or a null image link, and
	 * applyHeroImage then shows placeholders.
	 */
	@Nullable
	private Bitmap loadCoverBitmap(int position, @NonNull RemoteViews remoteViews) {
		Bitmap coverBitmap = null;

		try {
			FeedItem currentFeedItem = feedItems.get(position);

			remoteViews.setTextViewText(R.id.title, currentFeedItem.getTitle());
			remoteViews.setTextViewText(R.id.description, currentFeedItem.getDescription());

			String coverFileName = findCoverFileName(coverImages, currentFeedItem.getImageLink(resourceType), resourceType);

			File coverFile = fileResolver.getCoverImageFile(this, coverFileName);
			if (coverFile.exists()) {
				Logger.logDebug("Position(" + position + "): " + coverFile.toString());
				coverBitmap = bitmapLoader.decodeBitmapFile(coverFile.getAbsolutePath());
			} else {
				Logger.logDebug("Cover Image file doesn't exist: Position(" + position + "): " + coverFile.toString());
			}
		} catch (Exception e) {
			Logger.logError("Position(" + position + ") has some problem due to... ");
			Logger.logError(Log.getStackTraceString(e));
		}
		return coverBitmap;
	}

	/**
	 * Linear scan that returns the file name of the first cover whose link for resType equals
	 * imageLink. It returns null for an empty list or when nothing matches, and a duplicate link
	 * resolves to the earlier entry.
	 */
	@Nullable
	private String findCoverFileName(@NonNull List<CoverImage> coverImageList, String imageLink, int resType) {
		String coverFileName = null;

		if (!coverImageList.isEmpty()) {
			for (CoverImage coverImage : coverImageList) {
				if (imageLink.equals(coverImage.getImageLink(resType))) {
					coverFileName = coverImage.getFileName(resType);
					break;
				}
			}
		}
		return coverFileName;
	}

	/**
	 * Maps the item's layout code to a layout resource. Unknown codes fall back to layout 1. A
	 * null layout makes the string switch throw, and the catch also falls back to layout 1, as
	 * does an out-of-range position.
	 */
	private int layoutForPosition(int position) {
		Logger.logDebug("get layout for feed item at " + position);
		int layoutId;
		try {
			FeedItem currentFeedItem = feedItems.get(position);
			String layout = currentFeedItem.getLayout();
			switch (layout) {
				case "WL-1":
					layoutId = R.layout.widget_content_layout_1;
					break;
				case "WL-2":
					layoutId = R.layout.widget_content_layout_2;
					break;
				case "WL-3":
					layoutId = R.layout.widget_content_layout_3;
					break;
				case "WL-4":
					layoutId = R.layout.widget_content_dynamic_layout;
					break;
				case "WL-5":
					layoutId = R.layout.widget_permission_reminder_layout;
					break;
				default:
					layoutId = R.layout.widget_content_layout_1;
					break;
			}
		} catch (Exception e) {
			Logger.logError("Failed to determine layout, returning default");
			layoutId = R.layout.widget_content_layout_1;
		}
		return layoutId;
	}

	/**
	 * Hides the initial, main and notification views so that only the loading animation of
	 * widget_main shows.
	 */
	private void showLoadingState(@NonNull RemoteViews loadingViews) {
		loadingViews.setViewVisibility(R.id.init_view, View.GONE);
		loadingViews.setViewVisibility(R.id.widget_main, View.GONE);
		loadingViews.setViewVisibility(R.id.widget_notification, View.GONE);
		loadingViews.setViewVisibility(R.id.loading_animation, View.VISIBLE);
	}

	/**
	 * Sets the logo bitmap for non-dynamic use. An unmapped label or any exception gives the
	 * operator's bundled logo, and an undecodable file gives it too. A missing file only queues a
	 * download, leaving the layout's own logo in place for this render.
	 */
	private void loadLogo(int position, @NonNull RemoteViews remoteViews) {
		try {
			FeedItem currentFeedItem = feedItems.get(position);

			String imagePath = currentFeedItem.getLogoLink();

			// Carrier logo
			String convertedPath = resolveLogoIcon(imagePath);

			if (StringUtils.isEmpty(convertedPath)) {
				setDefaultLogo(remoteViews);
				return;
			}

			File logoFile = fileResolver.getLogoFile(this, convertedPath);

			if (logoFile.exists()) {
				Bitmap logoBitmap = bitmapLoader.decodeBitmapFile(logoFile.getAbsolutePath());
				if (logoBitmap != null) {
					remoteViews.setImageViewBitmap(R.id.logo, logoBitmap);
				} else {
					Logger.logWarning("Logo for feed item at position " + position + " does not appear to be an image. Loading carrier logo.");
					setDefaultLogo(remoteViews);
				}
			} else {
				downloadMissingImage(ImageDownloadTask.ImageType.LogoIcon, currentFeedItem.getLogoLink());
			}
		} catch (Exception e) {
			// use carrier logo on error
			Logger.logError("Failed to load logo for feed item at position " + position + ", loading carrier logo.");
			setDefaultLogo(remoteViews);
		}
	}

	/**
	 * Two-pass lookup: first scan the cached list, and on a miss reload the whole list from its
	 * repository into the static field and scan again. It returns null when the label is still
	 * absent. A null link throws on equals, so callers either catch this or check the link first.
	 */
	private String resolveLogoIcon(String link) {

		for (RegionLabel item : logoIconMappings) {
			if (link.equals(item.getLabel())) {
				return item.getValue();
			}
		}

		logoIconMappings = database.getLogoIconRepository(this).getAllLogoIcons();

		for (RegionLabel item : logoIconMappings) {
			if (link.equals(item.getLabel())) {
				return item.getValue();
			}
		}
		return null;
	}

	/**
	 * Same cached-then-reloaded two-pass lookup as resolveLogoIcon, over the logo-background
	 * mappings.
	 */
	private String resolveLogoBackground(String link) {

		for (ChannelLabel item : logoBackgroundMappings) {
			if (link.equals(item.getLabel())) {
				return item.getValue();
			}
		}

		logoBackgroundMappings = database.getLogoBackgroundRepository(this).getAllLogoBackgroundImages();

		for (ChannelLabel item : logoBackgroundMappings) {
			if (link.equals(item.getLabel())) {
				return item.getValue();
			}
		}

		return null;
	}

	/**
	 * Same two-pass lookup, over the panel-background mappings.
	 */
	private String resolvePanelBackground(String link) {

		for (GenreLabel item : panelBackgroundMappings) {
			if (link.equals(item.getLabel())) {
				return item.getValue();
			}
		}

		panelBackgroundMappings = database.getPanelImageRepository(this).getAllPanelImages();

		for (GenreLabel item : panelBackgroundMappings) {
			if (link.equals(item.getLabel())) {
				return item.getValue();
			}
		}

		return null;
	}

	/**
	 * Same two-pass lookup, over the banner-background mappings.
	 */
	private String resolveBannerBackground(String link) {

		for (LabelPair item : bannerBackgroundMappings) {
			if (link.equals(item.getLabel())) {
				return item.getValue();
			}
		}

		bannerBackgroundMappings = database.getBannerRepository(this).getBannerImages();

		for (LabelPair item : bannerBackgroundMappings) {
			if (link.equals(item.getLabel())) {
				return item.getValue();
			}
		}

		return null;
	}

	/**
	 * Same two-pass lookup, over the play-icon mappings.
	 */
	private String resolvePlayIcon(String link) {

		for (SourceLabel item : playIconMappings) {
			if (link.equals(item.getLabel())) {
				return item.getValue();
			}
		}

		playIconMappings = database.getPlayIconRepository(this).getAllPlayIcons();

		for (SourceLabel item : playIconMappings) {
			if (link.equals(item.getLabel())) {
				return item.getValue();
			}
		}

		return null;
	}

	private void setHeroImage(@NonNull RemoteViews remoteViews, Bitmap bitmap) {
		remoteViews.setImageViewBitmap(R.id.hero_image, bitmap);
	}

	private void setFitCenterHeroImage(@NonNull RemoteViews remoteViews, Bitmap bitmap) {
		remoteViews.setImageViewBitmap(R.id.hero_image_fit_center, bitmap);
	}

	/**
	 * Puts the cover into the fit-center view only for a WL-4 item whose panel crop is
	 * "fitCenter"; every other case uses the regular hero view. A null cover fills both hero views
	 * with the placeholder drawable.
	 */
	private void applyHeroImage(@NonNull RemoteViews remoteViews, int position) {
		FeedItem currentFeedItem = feedItems.get(position);
		Bitmap heroBitmap = loadCoverBitmap(position, remoteViews);

		if (heroBitmap != null) {
			if (currentFeedItem.getLayout() != null && currentFeedItem.getLayout().equals("WL-4")) {
				if (currentFeedItem.getPanelImageCrop() != null) {
					//fit center panel image
					if (currentFeedItem.getPanelImageCrop().equals("fitCenter")) {
						setFitCenterHeroImage(remoteViews, heroBitmap);
					} else {
						setHeroImage(remoteViews, heroBitmap);
					}
				} else {
					setHeroImage(remoteViews, heroBitmap);
				}
			} else {
				setHeroImage(remoteViews, heroBitmap);
			}

		} else {
			setPlaceholderImages(remoteViews);
		}
	}

	/**
	 * Both hero views get the placeholder, because either one may be the visible view depending on
	 * the crop mode.
	 */
	private void setPlaceholderImages(@NonNull RemoteViews remoteViews) {
		Logger.logDebug("imgUri is null. Set default image");
		remoteViews.setImageViewResource(R.id.hero_image, R.drawable.placeholder_full);
		remoteViews.setImageViewResource(R.id.hero_image_fit_center, R.drawable.placeholder_full);
	}

	/**
	 * Sets a fill-in intent whose extras carry the item's title, links, provider and the current
	 * operator. Fill-in intents are merged into the collection's pending-intent template, so this
	 * only adds the per-row data. The fit-center view gets the same intent only when
	 * applyHeroImage would have used it, so the visible image stays clickable.
	 */
	private void setItemClickIntent(@NonNull RemoteViews remoteViews, int position) {
		try {
			FeedItem currentFeedItem = feedItems.get(position);

			String title = currentFeedItem.getTitle();
			String link = currentFeedItem.getLink();
			String deeplink = currentFeedItem.getDeeplink();
			String provider = currentFeedItem.getProvider();
			String brand = brandHelper.getOperator(this);

			Intent imageClickIntent = bitmapLoader.createActionIntent("ca.evtara.IMAGE_CLICKED");
			imageClickIntent.setClass(this, TunesAppsWidgetProvider.class);
			imageClickIntent.putExtra("extraImageClickedExtraTitle", title);
			imageClickIntent.putExtra("extraImageClickedExtraLink", link);
			imageClickIntent.putExtra("extraImageClickedExtraDeepLink", deeplink);
			imageClickIntent.putExtra("extraImageClickedExtraProvider", provider);
			imageClickIntent.putExtra("extraImageClickedExtraBrand", brand);

			remoteViews.setOnClickFillInIntent(R.id.hero_image, imageClickIntent);
			if (currentFeedItem.getLayout() != null && currentFeedItem.getLayout().equals("WL-4")) {
				if (currentFeedItem.getPanelImageCrop() != null && currentFeedItem.getPanelImageCrop().equals("fitCenter")) {
					remoteViews.setOnClickFillInIntent(R.id.hero_image_fit_center, imageClickIntent);
				}
			}
		} catch (Exception ex) {
			Logger.logError("Unable to add on click listener for item at index " + position);
			Logger.logError(Log.getStackTraceString(ex));
		}
	}

	/**
	 * Applies the extra bindings of the WL-4 dynamic layout; each block is guarded on its own, so
	 * non-WL-4 items pass through unchanged. It runs after loadLogo and loadCoverBitmap in
	 * getViewAt, so it overwrites their logo and title settings. Unlike the other bind methods, it
	 * has no catch of its own around the item lookup.
	 */
	private void applyWl4Styling(@NonNull RemoteViews remoteViews, int position) {
		FeedItem currentFeedItem = feedItems.get(position);

		// Replaces whatever loadLogo set with a bundled white logo chosen by operator; the block
		// further down may then replace it again with the downloaded logo. The equals check is
		// null-safe, so a null operator gets the default drawable.
		if (currentFeedItem != null && currentFeedItem.getLayout() != null) {
			if (currentFeedItem.getLayout().equals("WL-4")) {
				String carrier = brandHelper.getOperator(this);

				if ("Virgin".equals(carrier)) {
					remoteViews.setImageViewResource(R.id.logo, R.drawable.virgin_logo);
				} else {
					remoteViews.setImageViewResource(R.id.logo, R.drawable.bell_logo_white);
				}
			}
		}

		//Play icon, if enabled, with optional opacity
		if (currentFeedItem != null && currentFeedItem.getLayout() != null) {
			// Only the exact string "true" enables the icon; any other non-blank value leaves the
			// play icon as the layout defines it.
			if (currentFeedItem.getLayout().equals("WL-4") && (!StringUtils.isBlank(currentFeedItem.getPlayIconEnabled()))) {
				if (currentFeedItem.getPlayIconEnabled().equals("true")) {

					loadPlayIcon(remoteViews, currentFeedItem);

				}
			}
		}

		//Panel image crop, background color and background image with opacity
		if (currentFeedItem != null && currentFeedItem.getLayout() != null) {
			// Fit-center mode swaps which hero view is visible. The cover sits in the fit-center
			// view, and the regular hero view is shown again only to hold the panel background
			// image.
			if (currentFeedItem.getLayout().equals("WL-4") && (!StringUtils.isBlank(currentFeedItem.getPanelImageCrop()))) {
				if (currentFeedItem.getPanelImageCrop().equals("fitCenter")) {

					// hide the main hero image, the fit center image is shown instead
					remoteViews.setViewVisibility(R.id.hero_image, View.GONE);
					remoteViews.setViewVisibility(R.id.hero_image_fit_center, View.VISIBLE);

					if (!StringUtils.isBlank(currentFeedItem.getPanelBackgroundColor())) {
						// parseColor falls back to the app background color when the string does
						// not parse.
						remoteViews.setInt(R.id.panel_layout, "setBackgroundColor", parseColor(currentFeedItem.getPanelBackgroundColor()));
					}
					// the panel background image is only used with fit center
					if (!StringUtils.isBlank(currentFeedItem.getPanelBackgroundImage())) {

						//return source name (i.e. mvpd_2 -> mvpd_2.png)
						String convertedPanelBackgroundLink = resolvePanelBackground(currentFeedItem.getPanelBackgroundImage());

						// A null resolved name, from an unmapped label, is still passed to
						// fileResolver; if the resulting file does not exist, a download is queued
						// using the original label.
						File panelBackgroundImageFile = fileResolver.getPanelImageFile(this, convertedPanelBackgroundLink);
						if (panelBackgroundImageFile.exists()) {
							// show the hero image again, now holding the panel background
							remoteViews.setViewVisibility(R.id.hero_image, View.VISIBLE);

							//decode the actual bitmap
							Bitmap bitmap = bitmapLoader.decodeBitmapFile(panelBackgroundImageFile.getAbsolutePath());

							// If the decode gave null, applyOpacity throws inside its own try and
							// hands back the same null bitmap.
							if (!StringUtils.isBlank(currentFeedItem.getPanelBackgroundOpacity())) {
								//apply opacity
								int opacity = parseOpacity(currentFeedItem.getPanelBackgroundOpacity());
								bitmap = applyOpacity(bitmap, opacity);
							}

							//set background image
							remoteViews.setImageViewBitmap(R.id.hero_image, bitmap);
						} else {
							downloadMissingImage(ImageDownloadTask.ImageType.PanelImage, currentFeedItem.getPanelBackgroundImage());
						}
					}
				}
			}
		}

		//Logo background color or image
		if (currentFeedItem != null && currentFeedItem.getLayout() != null) {
			// Color and image for the logo area are independent: both may apply, with the color
			// set on the container and the bitmap on its own image view.
			if (currentFeedItem.getLayout().equals("WL-4") && (!StringUtils.isBlank(currentFeedItem.getLogoBackgroundColor()))) {
				// background color of the area adjacent to the logo
				remoteViews.setInt(R.id.logo_area, "setBackgroundColor", parseColor(currentFeedItem.getLogoBackgroundColor()));
			}
		}

		if (currentFeedItem != null && currentFeedItem.getLayout() != null) {

			// Same resolve, check-file, decode, optional-opacity sequence as the panel background,
			// but without any crop-mode condition.
			if (currentFeedItem.getLayout().equals("WL-4") && (!StringUtils.isBlank(currentFeedItem.getLogoBackgroundImage()))) {
				//return source name (i.e. mvpd_2 -> mvpd_2.png)
				String convertedLogoBackgroundLink = resolveLogoBackground(currentFeedItem.getLogoBackgroundImage());

				File logoBackgroundImageFile = fileResolver.getLogoBackgroundImageFile(this, convertedLogoBackgroundLink);
				if (logoBackgroundImageFile.exists()) {
					//decode the actual bitmap
					Bitmap bitmap = bitmapLoader.decodeBitmapFile(logoBackgroundImageFile.getAbsolutePath());

					//apply opacity
					if (!StringUtils.isBlank(currentFeedItem.getLogoBackgroundOpacity())) {
						int opacity = parseOpacity(currentFeedItem.getLogoBackgroundOpacity());
						bitmap = applyOpacity(bitmap, opacity);
					}

					//set background image
					remoteViews.setImageViewBitmap(R.id.logo_background_image, bitmap);
				} else {
					downloadMissingImage(ImageDownloadTask.ImageType.LogoBackground, currentFeedItem.getLogoBackgroundImage());
				}
			}
		}

		//Logo, placed according to its aspect ratio
		if (currentFeedItem != null && currentFeedItem.getLayout() != null) {
			// The logo link is checked for blankness first, so resolveLogoIcon never receives a
			// null here.
			if (currentFeedItem.getLayout().equals("WL-4") && (!StringUtils.isBlank(currentFeedItem.getLogoLink()))) {

				String convertedLogoLink = resolveLogoIcon(currentFeedItem.getLogoLink());

				File logoFile = fileResolver.getLogoFile(this, convertedLogoLink);

				if (logoFile.exists()) {
					//decode the actual bitmap
					Bitmap bitmap = bitmapLoader.decodeBitmapFile(logoFile.getAbsolutePath());

					// A known aspect ratio shows a dedicated image view and hides the square logo.
					// For example, a tall banner with "2:1" shows logo_tall_2_1 and hides logo,
					// and a standard banner with the same ratio uses logo_2_1. A ratio outside the
					// five listed values, such as "4:3", falls to the square logo.
					if (!StringUtils.isBlank(currentFeedItem.getLogoAspectRatio())) {

						// Any banner height other than "tall", including null, uses the
						// standard-height set of logo views.
						if (currentFeedItem.getBannerHeight() != null && currentFeedItem.getBannerHeight().equals("tall")) {
							switch (currentFeedItem.getLogoAspectRatio()) {
								case "1:1":
									remoteViews.setImageViewBitmap(R.id.logo_tall_1_1, bitmap);
									remoteViews.setViewVisibility(R.id.logo_tall_1_1, View.VISIBLE);
									remoteViews.setViewVisibility(R.id.logo, View.GONE);        //Hide square logo
									break;
								case "1.5:1":
									remoteViews.setImageViewBitmap(R.id.logo_tall_1_5_1, bitmap);
									remoteViews.setViewVisibility(R.id.logo_tall_1_5_1, View.VISIBLE);
									remoteViews.setViewVisibility(R.id.logo, View.GONE);
									break;
								case "2:1":
									remoteViews.setImageViewBitmap(R.id.logo_tall_2_1, bitmap);
									remoteViews.setViewVisibility(R.id.logo_tall_2_1, View.VISIBLE);
									remoteViews.setViewVisibility(R.id.logo, View.GONE);
									break;
								case "2.5:1":
									remoteViews.setImageViewBitmap(R.id.logo_tall_2_5_1, bitmap);
									remoteViews.setViewVisibility(R.id.logo_tall_2_5_1, View.VISIBLE);
									remoteViews.setViewVisibility(R.id.logo, View.GONE);
									break;
								case "3:1":
									remoteViews.setImageViewBitmap(R.id.logo_tall_3_1, bitmap);
									remoteViews.setViewVisibility(R.id.logo_tall_3_1, View.VISIBLE);
									remoteViews.setViewVisibility(R.id.logo, View.GONE);
									break;
								default:
									remoteViews.setImageViewBitmap(R.id.logo, bitmap);    //unknown ratio, use the square logo
									break;
							}
						} else {
							switch (currentFeedItem.getLogoAspectRatio()) {
								case "1:1":
									remoteViews.setImageViewBitmap(R.id.logo_1_1, bitmap);
									remoteViews.setViewVisibility(R.id.logo_1_1, View.VISIBLE);
									remoteViews.setViewVisibility(R.id.logo, View.GONE);        //Hide square logo
									break;
								case "1.5:1":
									remoteViews.setImageViewBitmap(R.id.logo_1_5_1, bitmap);
									remoteViews.setViewVisibility(R.id.logo_1_5_1, View.VISIBLE);
									remoteViews.setViewVisibility(R.id.logo, View.GONE);
									break;
								case "2:1":
									remoteViews.setImageViewBitmap(R.id.logo_2_1, bitmap);
									remoteViews.setViewVisibility(R.id.logo_2_1, View.VISIBLE);
									remoteViews.setViewVisibility(R.id.logo, View.GONE);
									break;
								case "2.5:1":
									remoteViews.setImageViewBitmap(R.id.logo_2_5_1, bitmap);
									remoteViews.setViewVisibility(R.id.logo_2_5_1, View.VISIBLE);
									remoteViews.setViewVisibility(R.id.logo, View.GONE);
									break;
								case "3:1":
									remoteViews.setImageViewBitmap(R.id.logo_3_1, bitmap);
									remoteViews.setViewVisibility(R.id.logo_3_1, View.VISIBLE);
									remoteViews.setViewVisibility(R.id.logo, View.GONE);
									break;
								default:
									remoteViews.setImageViewBitmap(R.id.logo, bitmap);    //unknown ratio, use the square logo
									break;
							}
						}
					} else {
						remoteViews.setImageViewBitmap(R.id.logo, bitmap);
					}
				} else {
					downloadMissingImage(ImageDownloadTask.ImageType.LogoIcon, currentFeedItem.getLogoLink());
				}
			}
		}

		//Banner background color or image
		if (currentFeedItem != null && currentFeedItem.getLayout() != null) {
			// Banner color and banner image are independent, like the logo-area pair above.
			if (currentFeedItem.getLayout().equals("WL-4") && (!StringUtils.isBlank(currentFeedItem.getBannerBackgroundColor()))) {
				remoteViews.setInt(R.id.banner_layout, "setBackgroundColor", parseColor(currentFeedItem.getBannerBackgroundColor()));
			}
		}

		if (currentFeedItem != null && currentFeedItem.getLayout() != null) {

			// The banner image view is made visible only when the file exists, so a missing file
			// leaves it as the layout defines it while the download is queued.
			if (currentFeedItem.getLayout().equals("WL-4") && (!StringUtils.isBlank(currentFeedItem.getBannerBackgroundImage()))) {
				String convertedBannerBackgroundLink = resolveBannerBackground(currentFeedItem.getBannerBackgroundImage());

				File bannerBackgroundImageFile = fileResolver.getBannerImageFile(this, convertedBannerBackgroundLink);
				if (bannerBackgroundImageFile.exists()) {
					remoteViews.setViewVisibility(R.id.banner_image, View.VISIBLE);

					//decode the actual bitmap
					Bitmap bitmap = bitmapLoader.decodeBitmapFile(bannerBackgroundImageFile.getAbsolutePath());

					//apply opacity
					if (!StringUtils.isBlank(currentFeedItem.getBannerBackgroundOpacity())) {
						int opacity = parseOpacity(currentFeedItem.getBannerBackgroundOpacity());
						bitmap = applyOpacity(bitmap, opacity);
					}

					//set background image
					remoteViews.setImageViewBitmap(R.id.banner_image, bitmap);
				} else {
					downloadMissingImage(ImageDownloadTask.ImageType.BannerImage, currentFeedItem.getBannerBackgroundImage());
				}
			}
		}

		//If numberOfStrings is 2, concatenate title and description for standard and tall banner
		if (currentFeedItem != null && currentFeedItem.getLayout() != null) {
			// Text blocks run in order, and later ones override earlier ones. With title "T" and
			// description "D": a standard banner with 2 strings shows "T - D". A tall banner with
			// 2 strings hides title and shows tall_title "T" and extra_tall_title "D". A tall
			// banner with 1 string shows tall_title "T".
			if (currentFeedItem.getLayout().equals("WL-4") && (currentFeedItem.getNumberOfStrings() != null) && (currentFeedItem.getNumberOfStrings().equals("2"))) {
				String titleAndDescription = currentFeedItem.getTitle() + " - " + currentFeedItem.getDescription();

				remoteViews.setTextViewText(R.id.title, titleAndDescription);          //Standard height
				remoteViews.setTextViewText(R.id.tall_title, titleAndDescription);        //Tall banner height
			}
		}

		//Tall banner: hide the standard title and show the tall one
		if (currentFeedItem != null && currentFeedItem.getLayout() != null) {
			// Runs after the concatenation above, so for a tall banner tall_title is reset to the
			// plain title.
			if (currentFeedItem.getLayout().equals("WL-4") && (currentFeedItem.getBannerHeight() != null) && (currentFeedItem.getBannerHeight().equals("tall"))) {
				//Standard height
				remoteViews.setViewVisibility(R.id.title, View.GONE);

				//Tall banner height
				remoteViews.setTextViewText(R.id.tall_title, currentFeedItem.getTitle());
				remoteViews.setViewVisibility(R.id.tall_banner_text, View.VISIBLE);
			}
		}

		//Tall banner with 2 strings: title and description on separate lines
		if (currentFeedItem != null && currentFeedItem.getLayout() != null) {
			if (currentFeedItem.getLayout().equals("WL-4") && (currentFeedItem.getBannerHeight() != null) && (currentFeedItem.getBannerHeight().equals("tall")) && (currentFeedItem.getNumberOfStrings() != null) && (currentFeedItem.getNumberOfStrings().equals("2"))) {
				remoteViews.setTextViewText(R.id.tall_title, currentFeedItem.getTitle());
				remoteViews.setTextViewText(R.id.extra_tall_title, currentFeedItem.getDescription());
				remoteViews.setViewVisibility(R.id.extra_tall_title, View.VISIBLE);
			}
		}

		//If wrapText is true and the banner is tall with a single string, allow 2 lines
		if (currentFeedItem != null && currentFeedItem.getLayout() != null) {
			// The max-lines setting applies only to a tall banner with wrapText "true" and a
			// string count that is null or not "2". The two-string case already splits the text
			// across two views.
			if (currentFeedItem.getLayout().equals("WL-4") && (currentFeedItem.getWrapText() != null) && (currentFeedItem.getBannerHeight() != null) && (currentFeedItem.getWrapText().equals("true")) && (currentFeedItem.getBannerHeight().equals("tall")) && ((currentFeedItem.getNumberOfStrings() == null) || (!currentFeedItem.getNumberOfStrings().equals("2")))) {
				remoteViews.setInt(R.id.tall_title, "setMaxLines", 2);
			}
		}
	}


	/**
	 * Resolves the play-icon label to a file and decodes it, applying the item's opacity when one
	 * is given. An unmapped label, an undecodable file or any exception falls back to the bundled
	 * icon. A missing file only queues a download.
	 */
	private void loadPlayIcon(@NonNull RemoteViews remoteViews, FeedItem currentFeedItem) {
		//Load carrier-specific image or default icon
		try {
			String imagePath = currentFeedItem.getPlayIconLink();

			String convertedPath = resolvePlayIcon(imagePath);

			if (StringUtils.isEmpty(convertedPath)) {

				setDefaultPlayIcon(remoteViews, currentFeedItem);

				return;
			}

			File imageFile = fileResolver.getPlayIconFile(this, convertedPath);

			if (imageFile.exists()) {
				Bitmap imageBitmap = bitmapLoader.decodeBitmapFile(imageFile.getAbsolutePath());
				if (imageBitmap != null) {
					if (!StringUtils.isBlank(currentFeedItem.getPlayIconOpacity())) {

						int opacity = parseOpacity(currentFeedItem.getPlayIconOpacity());
						imageBitmap = applyOpacity(imageBitmap, opacity);

					}

					remoteViews.setImageViewBitmap(R.id.play_icon, imageBitmap);

				} else {
					//carrier's play icon is broken, show the generic one
					setDefaultPlayIcon(remoteViews, currentFeedItem);

				}
			} else {
				downloadMissingImage(ImageDownloadTask.ImageType.PlayIcon, currentFeedItem.getPlayIconLink());
			}
		} catch (Exception e) {

			//on any error show the generic play icon
			setDefaultPlayIcon(remoteViews, currentFeedItem);
		}
	}

	/**
	 * Wraps the single type-to-link pair in an EnumMap, the shape the scheduler's queue method
	 * takes, and hands it off. The image can only be shown on a later render, once the file
	 * exists.
	 */
	private void downloadMissingImage(@NonNull ImageDownloadTask.ImageType type, String link) {
		Logger.logInfo("Downloading missing image: " + link);
		Map<ImageDownloadTask.ImageType, String> imageLinks = new EnumMap<>(ImageDownloadTask.ImageType.class);
		imageLinks.put(type, link);
		getScheduler().queueImageDownloads(imageLinks);
	}

	/**
	 * Returns a new ARGB_8888 bitmap of the same size: it is cleared to fully transparent, then
	 * the source is drawn with the paint alpha. The source bitmap itself is not altered. If
	 * anything throws, the source is returned as is.
	 */
	public Bitmap applyOpacity(@NonNull Bitmap bitmap, int opacity) {
		try {
			//draw the bitmap onto a transparent one with the given alpha
			Bitmap opaqueBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(opaqueBitmap);
			canvas.drawARGB(0, 0, 0, 0);
			Paint paint = new Paint();
			paint.setAlpha(opacity);
			canvas.drawBitmap(bitmap, 0, 0, paint);

			return opaqueBitmap;
		} catch (Exception e) {
			return bitmap;
		}
	}

	//converts an opacity such as "0.5" to an alpha value between 0 and 255
	private int parseOpacity(@NonNull String opacity) {
		//stays nonzero
		int intOpacity = 1;

		// Scales the fraction by 255 and rounds: "0.5" gives round(127.5) = 128 and "1" gives 255.
		// A string that does not parse leaves the value at 1.
		try {
			intOpacity = Math.round(Float.parseFloat(opacity) * 255);
		} catch (Exception e) {
		}

		return intOpacity;
	}

	//default play icon, with the feed item's opacity if given
	private void setDefaultPlayIcon(@NonNull RemoteViews remoteViews, @NonNull FeedItem currentFeedItem) {
		// With an opacity, the bundled icon must be decoded to a bitmap so that applyOpacity can
		// process it; without one, the resource id is set directly.
		if (!StringUtils.isBlank(currentFeedItem.getPlayIconOpacity())) {

			int icon = R.drawable.play_button_icon;
			//decode the actual bitmap
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), icon);
			int opacity = parseOpacity(currentFeedItem.getPlayIconOpacity());
			bitmap = applyOpacity(bitmap, opacity);

			remoteViews.setImageViewBitmap(R.id.play_icon, bitmap);
		} else {
			//back to default
			remoteViews.setImageViewResource(R.id.play_icon, R.drawable.play_button_icon);
		}
	}

	/**
	 * One operator value selects its own bundled logo; any other value, including null, gets the
	 * default logo drawable.
	 */
	private void setDefaultLogo(@NonNull RemoteViews remoteViews) {
		String carrier = brandHelper.getOperator(this);

		if ("Virgin".equals(carrier)) {
			//using virgin resources
			remoteViews.setImageViewResource(R.id.logo, R.drawable.virgin_logo);
		} else {
			//using bell resources
			remoteViews.setImageViewResource(R.id.logo, R.drawable.bell_logo);
		}
	}


	/**
	 * Color.parseColor throws IllegalArgumentException for an unrecognized string, and the catch
	 * turns this into the app's background color resource.
	 */
	private int parseColor(String color) {
		try {
			return Color.parseColor(color);
		} catch (Exception e) {
			return getResources().getColor(R.color.background);
		}
	}

	/**
	 * Picks the message from the two permission checks. If both are missing, the combined message
	 * is used. If only location is missing, the location message is used. Every other case,
	 * including both granted, shows the phone message.
	 */
	private void setPermissionMessage(@NonNull RemoteViews remoteViews) {
		Resources resources = getResources();
		int message;
		if (!getScheduler().hasLocationPermission() && !getScheduler().hasPhonePermission()) {
			message = R.string.both_permission_request_message;
		} else {
			if (!getScheduler().hasLocationPermission()) {
				message = R.string.location_permission_request_message;
			} else {
				message = R.string.phone_permission_request_message;

			}
		}
		remoteViews.setTextViewText(R.id.placeholder_message_reminder, resources.getString(message));
	}

	/**
	 * The fill-in intent carries only a boolean permission-request extra, so the provider can tell
	 * a reminder tap from a feed item tap.
	 */
	private void setPermissionClickIntent(@NonNull RemoteViews remoteViews) {
		try {
			Intent imageClickIntent = bitmapLoader.createActionIntent("ca.evtara.IMAGE_CLICKED");
			imageClickIntent.setClass(this, TunesAppsWidgetProvider.class);
			imageClickIntent.putExtra("extraImageClickedExtraPermissionRequest", true);

			remoteViews.setOnClickFillInIntent(R.id.hero_image, imageClickIntent);
		} catch (Exception ex) {
			Logger.logError("Unable to add on click listener for the permission reminder");
			Logger.logError(Log.getStackTraceString(ex));
		}
	}

	// ----------------------------------------------------------//
	// Methods for RemoteViewsFactory implementation
	// ----------------------------------------------------------//

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// The service is its own factory, so the factory callbacks share this instance's fields
		// and the static lists.
		return this;
	}

	/**
	 * Runs the database migration before any repository read, so the lists below come from the
	 * migrated schema. It then loads every list that getCount, getViewAt and the resolve methods
	 * read. The permission state is recorded so that the first getViewAt reacts only to a real
	 * change.
	 */
	@Override
	public void onCreate() {
		Logger.logDebug("WidgetService.onCreate() called");

		getUpdater().migrate();

		feedItems = database.getFeedItemRepository(this).getAllFeedItems();
		coverImages = database.getCoverImageRepository(this).getAllCoverImages();
		logoIconMappings = database.getLogoIconRepository(this).getAllLogoIcons();
		logoBackgroundMappings = database.getLogoBackgroundRepository(this).getAllLogoBackgroundImages();
		panelBackgroundMappings = database.getPanelImageRepository(this).getAllPanelImages();
		bannerBackgroundMappings = database.getBannerRepository(this).getBannerImages();
		playIconMappings = database.getPlayIconRepository(this).getAllPlayIcons();
		lastPermissionState = getScheduler().hasRequiredPermissions();
	}

	/**
	 * Consumes the data-cleared flag; if it was set, the widget is returned to its initial view.
	 */
	@Override
	public void onDestroy() {
		Logger.logDebug("WidgetService.onDestroy() called");

		if (handleClearedData()) {
			getScheduler().getWidgetState().showInitialView();
		}
	}

	/**
	 * Size of the static feed list; each position from 0 to size minus 1 is later passed to
	 * getViewAt.
	 */
	@Override
	public int getCount() {

		Logger.logDebug("Feed count: " + feedItems.size());
		return feedItems.size();
	}

	/**
	 * Uses widget_main with only the loading animation visible; the platform shows this while row
	 * views are being built.
	 */
	@Override
	public RemoteViews getLoadingView() {
		Logger.logDebug("WidgetService.getLoadingView() called");

		@NonNull RemoteViews loadingViews =
				bitmapLoader.createRemoteViews(
						bitmapLoader.getPackageName(this),
						R.layout.widget_main
				);

		showLoadingState(loadingViews);

		return loadingViews;
	}

	/**
	 * The platform needs this to cover every layout id that getViewAt can return; it must grow if
	 * layoutForPosition gains a layout.
	 */
	@Override
	public int getViewTypeCount() {
		Logger.logDebug("WidgetService.getViewTypeCount() called");
		// The number of layouts getViewAt uses: widget_content_layout_1 to _3,
		// widget_content_dynamic_layout and widget_permission_reminder_layout.
		return 5;
	}

	/**
	 * The id is the position itself, so the same position always reports the same id, whatever
	 * item it holds.
	 */
	@Override
	public long getItemId(int position) {
		Logger.logDebug("position: " + position);
		return position;
	}

	@Override
	public boolean hasStableIds() {
		Logger.logDebug("WidgetService.hasStableIds() called");
		// getItemId returns positions, which a refresh reorders.
		return false;
	}

	/**
	 * Debounce: a call less than 1000 ms after the previous call is skipped, but it still moves
	 * the timestamp. For example, calls at 0, 600 and 1300 ms (with the previous processed call
	 * long before) run only the first, because 1300 − 600 = 700 is under 1000. Only feed items,
	 * cover images and logo-icon mappings are reloaded here, and a null feed result keeps the old
	 * list. The other mapping lists refresh only through a lookup miss in a resolve method.
	 */
	@Override
	public void onDataSetChanged() {
		long now = System.currentTimeMillis();
		if (now - lastDataSetChangeTime < 1000) {
			//ignore changes arriving less than a second after the previous one
			lastDataSetChangeTime = now;
			return;
		}
		lastDataSetChangeTime = now;

		// Update widget resource type
		resourceType = brandHelper.getViewResolution(this);

		Logger.logDebug("Res Type: " + resourceType);

		// Update widget data
		List<FeedItem> temp = database.getFeedItemRepository(this).getAllFeedItems();
		if (temp != null) {
			feedItems = temp;
		}

		coverImages = database.getCoverImageRepository(this).getAllCoverImages();
		logoIconMappings = database.getLogoIconRepository(this).getAllLogoIcons();

		Logger.logDebug("coverImageList.size == " + coverImages.size());
	}

	/**
	 * Each call first compares the permission state with the last one seen. A change to granted
	 * clears reminder times and removes the reminder item; a change to not granted schedules the
	 * reminder.
	 */
	@Override
	public RemoteViews getViewAt(int position) {
		// This call creates the scheduler if needed, so the direct uses of the scheduler field
		// below are never null.
		boolean hasRequiredPermissions = getScheduler().hasRequiredPermissions();
		if (lastPermissionState != hasRequiredPermissions) {
			if (hasRequiredPermissions) {
				//permission just granted: clear the reminder and trigger an update
				scheduler.clearReminderTimes();

				// The location helper needs a base context; without one the reminder item is left
				// in place.
				Context context = getBaseContext();

				if (context != null) {
					final LocationHelper locationHelper = new LocationHelper(context);
					scheduler.removeReminderItem(locationHelper);
				}

			} else {
				//permission just went away, return to standard behaviour
				scheduler.schedulePermissionReminder();
			}
		}
		// Stored after the comparison, so each change is acted on once, on the first render that
		// sees it.
		lastPermissionState = hasRequiredPermissions;

		// Ensures that view would be empty (i.e. no UI remains) if the app's data has been purged by the user
		if (handleClearedData()) {
			// When the user has cleared data, the database is migrated again, the initial view is
			// shown, and null is returned instead of a row.
			getUpdater().migrate();
			getScheduler().getWidgetState().showInitialView();
			return null;
		}

		int layoutId = layoutForPosition(position);

		@NonNull RemoteViews remoteViews =
				bitmapLoader.createRemoteViews(
						bitmapLoader.getPackageName(this),
						layoutId
				);

		// The permission reminder layout has no feed content, so it gets only the message and its
		// own click intent.
		if (layoutId != R.layout.widget_permission_reminder_layout) {
			//normal feed item
			loadLogo(position, remoteViews);
			applyHeroImage(remoteViews, position);
			setItemClickIntent(remoteViews, position);
			//WL-4 specific binding
			applyWl4Styling(remoteViews, position);
		} else {
			//permission reminder
			setPermissionMessage(remoteViews);
			setPermissionClickIntent(remoteViews);
		}

		//on first item render, if no update is pending and no alarm is scheduled, schedule one
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Only position 0 triggers the check, so a full redraw asks for at most one refresh.
			// The refresh runs only on API 21 and above, and only when no alarm is pending or
			// scheduled.
			if (position == 0 && !scheduler.isAlarmPending() && (scheduler.getNextAlarmInfo() == null)) {
				LocationHelper locationHelper = new LocationHelper(this);
				scheduler.refreshFeed(locationHelper);
			}
		}

		return remoteViews;
	}


	// returns true once if the user cleared the app widget data, and resets that flag
	private boolean handleClearedData() {
		if (brandHelper.isDataCleared(this)) {
			Logger.logDebug("app widget data has been cleared by user");
			brandHelper.markDataNotCleared(this);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lazy creation used by every scheduler access; getViewAt calls it first so that its later
	 * direct field reads are non-null.
	 */
	FeedUpdateScheduler getScheduler() {
		if (scheduler == null) {
			scheduler = FeedUpdateScheduler.create(this);
		}
		return scheduler;
	}


	/**
	 * Lazy creation of the migrator used by onCreate and by getViewAt after a data clear.
	 */
	DatabaseMigrator getUpdater() {
		if (updater == null) {
			updater = new DatabaseMigrator(this);
		}
		return updater;
	}

}
