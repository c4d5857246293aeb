/*
 * Plays a sequence of downloaded images of the Sun on a wallpaper surface or a zoomable viewer
 * surface, decides when to fetch new images and delete old ones in the background, and reports the
 * outcome in status-bar notification 1. Every engine shares the static settings, currentImage,
 * pendingImage, imageCache and the updateRunning, updatePending and showingStandIn flags. The
 * constructor builds the shared settings and cache, and initialize() then creates the downloader,
 * cleaner and notification. setVisible() reloads preferences and starts the drawFrame() loop on a
 * Handler. Only preview engines run canUpdate() from that loop; when it passes, DownloadTask
 * downloads into pendingImage's record, removes images older than the history window, and records
 * a numeric result.
 */
package org.valnevo.sdo.wallpaper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.valnevo.sdo.wallpaper.component.ZoomPanSurfaceView;
import org.valnevo.sdo.wallpaper.error.DownloadException;
import org.valnevo.sdo.wallpaper.error.ImageException;
import org.valnevo.sdo.wallpaper.error.NetworkException;
import org.valnevo.sdo.wallpaper.error.ParseException;
import org.valnevo.sdo.wallpaper.error.ServerException;
import org.valnevo.sdo.wallpaper.error.StorageException;
import org.valnevo.sdo.wallpaper.patch.ImageTile;
import org.valnevo.sdo.wallpaper.patch.TelescopeSettings;
import org.valnevo.sdo.wallpaper.patch.WallpaperSettings;
import org.valnevo.sdo.wallpaper.support.DateUtils;
import org.valnevo.sdo.wallpaper.support.StorageUtils;
import org.valnevo.sdo.wallpaper.ui.SettingsActivity;

/**
 * 
 * Renders the images shown as the wallpaper and schedules their download.
 * 
 * The visibleEngines and previewEngines counters both start at 0, are incremented in the constructor and
 * decremented in onSurfaceDestroyed(). This makes it easy to determine if all engines have been destroyed.
 * 
 * Downloading and deleting of images is done on a separate thread (AsyncTask). The decision to update is
 * made in canUpdate().
 * 
 */
public class SunWallpaperEngine {
  private static final String className = SunWallpaperEngine.class.getSimpleName();
  /**
   * Every log line is tagged "SDO:" plus the simple class name, giving "SDO:SunWallpaperEngine".
   */
  private static final String logTag = "SDO:" + className;

  private final Context context;
  private final SurfaceHolder holder;
  private final boolean preview;
  /**
   * Non-preview engines draw the progress bar on this separate surface; preview engines leave it
   * null and draw the line onto the main canvas instead.
   */
  private final SurfaceHolder progressHolder;
  private final ZoomPanSurfaceView zoomView;
  private final SurfaceView surfaceView;
  private final SharedPreferences preferences;
  private final Resources resources;
  /**
   * Decoded once per engine and returned whenever the cache yields no bitmap.
   */
  private final Bitmap standInImage;
  /**
   * Created on the thread that builds the engine, and drawRunnable always runs there.
   */
  private final Handler handler;
  private final Paint linePaint;
  private final Paint thickPaint;
  private final Runnable drawRunnable;
  /**
   * Shared by all engines; set in DownloadTask.onPreExecute and cleared in onPostExecute, so a
   * task launched while it is set cancels itself.
   */
  private static boolean updateRunning = false;
  /**
   * Built by the first engine constructed; later engines reuse it.
   */
  private static WallpaperSettings settings;
  /**
   * Record of the telescope being displayed; setVisible() replaces it each time the engine becomes
   * visible.
   */
  private static TelescopeSettings currentImage;
  /**
   * Record the running DownloadTask writes into; assigned in onPreExecute and set back to null in
   * onPostExecute.
   */
  private static TelescopeSettings pendingImage;
  private ImageDownloader imageDownloader;
  private ImageCleaner imageCleaner;
  private List<ImageTile> timestampTiles;
  /**
   * One image sequence shared by every engine, loaded from the download directory by
   * initImageCache().
   */
  private static ImageSequence imageCache;
  private boolean standInShown = false;
  private NotificationManager notificationManager;
  private PendingIntent notificationIntent;
  private NotificationCompat.Builder notificationBuilder;
  private Notification notification;
  private RemoteViews notificationView;
  private ConnectivityManager connectivityManager;

  private BroadcastReceiver connectivityReceiver;
  private IntentFilter connectivityFilter;
  private BroadcastReceiver mediaReceiver;
  private IntentFilter mediaFilter;

  /**
   * Surface size in pixels, used to centre the bitmap and to scale the progress line.
   */
  private int surfaceWidth;
  private int surfaceHeight;
  /**
   * Reset each time the last image of the sequence is drawn.
   */
  private long lastDrawTime;

  private static int visibleEngines = 0;
  private static int previewEngines = 0;

  private boolean visible = false;
  /**
   * Set by setVisible() when the telescope changes but the running download is not adopted;
   * checkUpdateConflict() reads it once and clears it.
   */
  private boolean telescopeChanged = false;
  /**
   * Set by startDrawing() and cleared by stopDrawing(); setVisible(true) restarts drawing only
   * when this is true or the engine is a preview.
   */
  private boolean running = false;
  private static boolean showingStandIn = false;
  /**
   * Set when an empty cache triggers a download request and cleared once the cache holds images,
   * which stops repeated requests.
   */
  private static boolean updatePending = false;
  private float lastProgressX = 0;

  /**
   * Id 1 is the only notification id this class posts or cancels.
   */
  public void cancelNotification() {
    notificationManager.cancel(1);
  }

  public void clearZoomView() {
    zoomView.markDirty();
  }

  /**
   * drawProgressBar() passes its argument to drawProgressLine() as the base y, so 0 puts the line
   * at the configured offset from the top of the progress surface.
   */
  public void drawProgress() {
    drawProgressBar(0);
  }

  public void pauseImageCache() {
    imageCache.moveToFirst();
  }

  /**
   * Pushes the current image to the zoom view. An empty cache with no outstanding request rewinds
   * both update timestamps to the resource default and launches a download at once, skipping every
   * canUpdate() check.
   */
  public void redrawSurface() {
    zoomView.setBitmap(loadImage());
    if (imageCache.count() == 0 && !updatePending) {
      currentImage.setLastUpdateMS(resources.getInteger(R.integer.value_lastUpdateMS_default));
      currentImage.setLastAttemptMS(resources.getInteger(R.integer.value_lastUpdateMS_default));
      currentImage.commitEdits();
      updatePending = true;
      new DownloadTask().execute(imageDownloader, imageCleaner); // download new set of images
    } else {
      // updatePending stays set while the cache is still empty, so later calls do not launch a
      // second download.
      if (imageCache.count() > 0) {
        updatePending = false; // turn off the download in progress warning
      }
    }
  }

  public void resumeImageCache() {
    imageCache.moveToLast();
  }

  /**
   * chooseSize() takes height first, then width; the chosen resolution is saved for the next
   * download.
   */
  public void updateSurfaceSize(SurfaceHolder holder) {
    surfaceHeight = holder.getSurfaceFrame().height();
    surfaceWidth = holder.getSurfaceFrame().width();
    settings.setDownloadRes(imageDownloader.chooseSize(surfaceHeight, surfaceWidth));
    settings.commitEdits();
  }

  /**
   * Builds an engine without a zoom view or progress surface.
   */
  public SunWallpaperEngine(Context context, SurfaceHolder holder, boolean isPreview) {
    this(context, holder, isPreview, null, null); // call universal constructor, with null viewer surfaces
  }

  /**
   * The steps run in a fixed order. Counters and resources come first. The shared settings and
   * currentImage must exist before initImageCache() reads them, and the handler must exist before
   * drawRunnable. initPreview() obtains connectivityManager, which the later connectivity checks
   * use. initialize() runs last because notification setup reads currentImage.
   */
  public SunWallpaperEngine(Context context, SurfaceHolder holder, boolean isPreview, ZoomPanSurfaceView zoomView,
      SurfaceView surfaceView) {
    this.context = context;
    this.holder = holder;
    this.preview = isPreview;
    this.zoomView = zoomView;
    this.surfaceView = surfaceView;

    // Progress view setup
    if (preview) {
      ++previewEngines;
      progressHolder = null;
    } else {
      ++visibleEngines;
      progressHolder = surfaceView.getHolder();
    }

    // Shared resources setup
    this.resources = context.getResources();
    this.standInImage = BitmapFactory
        .decodeResource(resources, R.drawable.img_wallpaper_standin);
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

    // Settings model setup
    if (settings == null) {
      settings = new WallpaperSettings(preferences, resources);
      currentImage = settings.getTelescopeSettings();
    }
    WallpaperSettings.upgradeIfNeeded(context, preferences);

    // Graphic artifacts setup
    linePaint = new Paint();
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(8);
    linePaint.setColor(0xffa9a9a9);
    thickPaint = new Paint();
    thickPaint.setStyle(Paint.Style.STROKE);
    thickPaint.setStrokeWidth(16);
    thickPaint.setColor(0xffa9a9a9);

    // Create image sequence
    if (imageCache == null) {
      initImageCache();
    }
    handler = new Handler();
    // drawFrame() reposts this runnable, so each run draws one frame and schedules the next.
    drawRunnable = new Runnable() {
      @Override
      public void run() {
        drawFrame();
      }
    };

    if (preview) {
      initPreview();
    }
    initialize();
  }

  /**
   * Checks only the mobile network type; a device without one reports null here, which counts as
   * not connected.
   */
  private boolean isConnected() {
    NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    return (info != null && info.isConnected());
  }

  /**
   * An unwritable location is recorded as result 12 and shown. Unlike recordFailure(), this does
   * not disable later updates.
   */
  private boolean hasStorage() {
    final boolean storageAvailable = StorageUtils.isWritableDirectory(settings.getStorageLocation());
    if (!storageAvailable) {
      recordResult(12);
      updateNotification(12, false);
    }
    return storageAvailable;
  }

  /**
   * Creating the directory failing disables every later update through recordFailure(31), which
   * makes isSettingsValid() fail from then on.
   */
  private boolean createDataDir() {
    try { // to load data dir
      StorageUtils.createDownloadDirectory(settings.getStorageLocation(), "/SDO/data");
    } catch (IOException ex) {
      updateNotification(31, false);
      recordFailure(31);
      Log.e(logTag, "Failed to create download directory " + settings.getStorageLocation() + "/SDO/data");
      Log.e(logTag, "Updates have been disabled");
      return false;
    }
    return true;
  }

  /**
   * Free space is the available bytes minus the reserve, counted in units of 1,000,000 bytes. The
   * bytes needed are the estimate minus what the cached images already take, counted as
   * avgImageSize × 1000 each. Example: an estimate of 50,000,000 with 20 images of average 500
   * needs 40,000,000. With 200,000,000 available and a reserve of 100, 100,000,000 is free, so the
   * check passes unless storageMax is below 40.
   */
  private boolean hasFreeSpace() {
    final long freeStorage = StorageUtils.getAvailableBytes(settings.getStorageLocation())
        - (settings.getStorageReserve() * 1000000L);
    final long projectedBytesNeeded = (currentImage.getEstStorageBytesUsed())
        - (imageCache.count() * (1000L * currentImage.getAvgImageSize()));
    if ((freeStorage < projectedBytesNeeded)
        || projectedBytesNeeded > settings.getStorageMax() * 1000000L) {
      updateNotification(30, false);
      recordFailure(30);
      Log.e(logTag, "No space is available in the download directory " + settings.getStorageLocation()
          + "/SDO/data");
      Log.e(logTag, "Downloads have been disabled");
      return false;
    }
    return true;
  }

  /**
   * Each call draws one frame. Near the end of the sequence it checks for an empty cache and, on
   * preview engines only, for a due download. It then schedules the next call while the engine is
   * visible.
   */
  private void drawFrame() {
    // The start time is subtracted from the frame delay so that slow draws do not stretch the
    // interval.
    long lastImageUpdateMS = System.currentTimeMillis();
    Canvas canvas = null;
    try { // to lock the canvas, then draw
      canvas = holder.lockCanvas();
      if (canvas != null) {
        drawBitmap(loadImage(), canvas);
        // This runs when the next move would reach or pass the end. Example: count 10, index 8,
        // cadence 2 gives 10 >= 10.
        if (imageCache.isAtEnd() || imageCache.getIndex() + settings.getCadence() >= imageCache.count()) {
          if (imageCache.count() == 0 && !updatePending) {
            currentImage.setLastUpdateMS(resources.getInteger(R.integer.value_lastUpdateMS_default));
            currentImage.setLastAttemptMS(resources.getInteger(R.integer.value_lastUpdateMS_default));
            currentImage.commitEdits();
            updatePending = true;
          } else {
            if (imageCache.count() > 0) {
              updatePending = false; // turn off the download in progress warning
            }
          }
          // canUpdate() relies on connectivityManager, which only preview engines set in
          // registerReceivers().
          if (preview) {
            if (canUpdate()) {
              new DownloadTask().execute(imageDownloader, imageCleaner); // download new images
            }
          }
        }
      } else {
        Log.e(logTag, "Unable to lock canvas (got null) in draw()");
      }
    } catch (Exception ex) {
      // Any failure while locking or drawing skips this frame only; scheduling below still runs.
      Log.e(logTag, "Unable to lock canvas in draw()", ex);
    } finally {
      // using a finally clause to clean up the canvas
      try {
        // make sure we got a canvas here before posting it
        if (canvas != null) {
          // Unlocking in finally releases the surface even when drawing throws. An
          // IllegalArgumentException from an already closed surface is ignored.
          holder.unlockCanvasAndPost(canvas);
        }
      } catch (IllegalArgumentException e) {
        // surface already closed
      }
    }
    // Removing queued callbacks first keeps at most one frame pending. Without visibility nothing
    // is reposted, which ends the loop.
    handler.removeCallbacks(drawRunnable);
    if (visible) {
      // Advances by cadence images after each drawn frame.
      imageCache.move(settings.getCadence());
      if (imageCache.count() > 0) {
        long endImageUpdateMS = System.currentTimeMillis();
        long duration = endImageUpdateMS - lastImageUpdateMS;
        // A nonzero frameSkip quarters the frame delay. Example: displaySpeed 200, frameSkip 1 and
        // a 20 ms draw give 50 − 20 = 30 ms. With frameSkip 0, a 250 ms draw gives −50, which is
        // clamped to 0 below.
        long nextDrawDelay = (settings.getDisplaySpeed() / (frameSkip == 0 ? 1 : 4)) - duration;
        // in case processes during the draw loop take longer than specified speed,
        // force at least 0.
        if (nextDrawDelay < 0) {
          nextDrawDelay = 0;
        }
        handler.postDelayed(drawRunnable, nextDrawDelay);
      } else {
        // Delay here so that we don't spin in this loop.
        handler.postDelayed(drawRunnable, 5000);
      }
    }
  }

  /**
   * Stored by startDrawing(); any nonzero value speeds playback as computed in drawFrame().
   */
  private int frameSkip = 0;

  private Bitmap loadImage() {
    Bitmap image = null;
    try {
      image = imageCache.loadBitmap(settings.getStorageLocation(), "/SDO/data",
          SunWallpaperEngine.updateRunning, settings.getCadence());
    } catch (ServerException e) {
      recordResult(12);
    } catch (NetworkException e) {
      recordFailure(31);
    }
    boolean standIn;
    if (image == null) {
      image = getStandInImage();
      standIn = true;
    } else {
      standIn = false;
    }
    SunWallpaperEngine.showingStandIn = standIn;
    return image;
  }

  private Bitmap getStandInImage() {
    if (!standInShown) { // log only the first time
      Log.i(logTag, "The download directory is empty, displaying a stand-in image");
      standInShown = true;
    }
    return this.standInImage;
  }

  /**
   * Result 0 makes isUpdateDue() measure from the last successful update instead of the last
   * attempt, and lets the next failure be announced afresh.
   */
  private void resetUpdateState() {
    currentImage.setLastAttemptResult(0);
    currentImage.commitEdits();
    return;
  }

  /**
   * The progress surface is cleared to transparent first so the previous line does not remain
   * under the new one.
   */
  private void drawProgressBar(float endprogress) {
    Canvas canvas = null;
    try { // to lock the canvas, then draw
      canvas = progressHolder.lockCanvas();
      if (canvas != null) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawProgressLine(canvas, endprogress);
      } else {
        Log.e(logTag, "Unable to lock canvas in drawBrowserProgressBar()");
      }
    } catch (Exception ex) {
      Log.e(logTag, "Unable to lock canvas (got null) in drawBrowserProgressBar()", ex);
    } finally {
      try {
        if (canvas != null) {
          progressHolder.unlockCanvasAndPost(canvas);
        }
      } catch (IllegalArgumentException ex) {
        // surface already closed
      }
    }
  }

  /**
   * The message comes from the result's ticker resource; an empty string becomes a null ticker, so
   * nothing scrolls.
   */
  private void setTicker(int result) {
    int messageId = WallpaperSettings.tickerResourceFor(result);
    String message = context.getString(messageId);
    if (message.length() == 0) {
      message = null;
    }
    notification.tickerText = message;
  }

  /**
   * Either posts notification 1 or cancels it. doNotAnnounce suppresses only the ticker; the text
   * and flags are still updated. Example: with notifications off and category 10, both checks fail
   * and the notification is cancelled. With notifications on and category 2, it is posted without
   * a ticker.
   */
  private void updateNotification(int result, boolean doNotAnnounce) {
    int category = WallpaperSettings.statusCategory(result);

    // If the status is worth announcing or keeping in the notification area then update it
    if (shouldAnnounce(result) || shouldKeepNotification(result)) {
      // Keep the notification ongoing unless notifications are off and the category is 0 or 12
      setNotificationFlag(Notification.FLAG_ONGOING_EVENT,
          (settings.getNotify() || (category != 0 && category != 12)));

      if (!shouldAnnounce(result) || doNotAnnounce) {
        notification.tickerText = null;
      } else {
        setTicker(result);
      }

      // When the text is not kept, it is blanked in both the builder and the remote view that is
      // actually displayed.
      if (shouldKeepNotification(result)) {
        updateNotificationText(result);
      } else {
        notificationBuilder.setContentText(null);
        notificationView.setTextViewText(R.id.notification_text, "");
      }

      // Update the date and time and push the changes to the notification bar
      notification.when = System.currentTimeMillis();
      // The same Notification object is modified and re-posted under id 1 each time.
      notificationManager.notify(1, notification);
    }

    // Otherwise there's no need to clutter the notification area
    else {
      notificationManager.cancel(1);
    }
  }

  /**
   * Offsets centre the bitmap, but the subtraction and halving are done in integers. Example:
   * surface height 1920 and bitmap height 1024 give 448, or 432 when the 16 px progress bar is
   * shown. Preview engines paint directly and draw the line under the image; other engines
   * delegate to the zoom view and redraw their separate bar.
   */
  private void drawBitmap(Bitmap bitmap, Canvas canvas) {
    if (bitmap != null) {
      float height = (surfaceHeight - bitmap.getHeight()) / 2;
      float width = (surfaceWidth - bitmap.getWidth()) / 2;
      if (settings.getShowProgressBar()) {
        height = height - 16;
      }
      if (preview) {
        canvas.drawColor(0xFF000000); // clear screen
        canvas.drawBitmap(bitmap, width, height, null);
      } else {
        zoomView.drawBitmap(canvas, bitmap);
      }
      if (preview) {
        if (settings.getShowProgressBar()) {
          drawProgressLine(canvas, height + bitmap.getHeight());
        }
      } else {
        drawProgressBar(0);
      }
      // Runs once per pass through the sequence, when its last image is drawn.
      if (imageCache.getIndex() == imageCache.count() - 1) {
        long drawRunningMS = System.currentTimeMillis() - lastDrawTime;
        if (drawRunningMS > 0) {
          drawRunningMS = 1000 * imageCache.count() / drawRunningMS;
        }
        lastDrawTime = System.currentTimeMillis();
      }
    }
  }

  /**
   * The line ends at width × (index + 1) / count, rounded to the nearest pixel. Example: width
   * 1080, index 4, count 10 give 540. Its y is the given base plus the configured offset.
   */
  private void drawProgressLine(Canvas canvas, float height) {
    if (imageCache.getIndex() <= 0) {
      lastProgressX = 0;
    }
    float toProgressX = surfaceWidth * ((imageCache.getIndex() + 1.0f) / (imageCache.count()));
    float toProgressY = height + settings.getProgressBarOffset();
    float lineEndX = (float) Math.floor(toProgressX + 0.5);
    imageCache.isDateChanged();
    canvas.drawLine(0, toProgressY, lineEndX, toProgressY, linePaint);
    lastProgressX = lineEndX - 30;
  }

  /**
   * Gathers the number of files and total size of files, then updates the settings with these totals
   * 
   * @param path storage location holding the download directory
   */
  private void updateStorageStats(String path) {
    File downloadDir = new File(path + "/SDO/data");
    File[] files = downloadDir.listFiles();
    int fileCount = 0;
    long totalBytes = 0L;
    if (files != null) {
      for (File file : files) {
        if (file.isFile()) {
          totalBytes += file.length();
          ++fileCount;
        }
      }
    }
    settings.setStorageFiles(fileCount);
    settings.setStorageBytesUsed(totalBytes);

    settings.commitEdits();
  }

  /**
   * For result 0 the message is filled with files added, files removed, and the UTC and local
   * update times, each space in a time becoming " @ ". Results 1 and 2, set while a download or
   * cleanup runs, show an indeterminate progress bar; every other result hides it.
   */
  private void updateNotificationText(int result) {
    int messageId = WallpaperSettings.resultMessageFor(result);
    String message = context.getString(messageId);
    // Fill in the counts and timestamps for the most recent update if there was one
    if (result == 0) {
      int added = currentImage.getFilesAdded();
      int removed = currentImage.getFilesRemoved();
      message = String.format(message, added, removed,
          currentImage.getLastUpdateUTC().replace(" ", " @ "),
          currentImage.getLastUpdateLocal().replace(" ", " @ "));
    }
    notificationView.setTextViewText(R.id.notification_text, message);
    if (result == 1 || result == 2) {
      notificationView.setViewVisibility(R.id.notification_progress, View.VISIBLE);
      notificationView.setProgressBar(R.id.notification_progress, 0, 0, true);
    } else {
      notificationView.setViewVisibility(R.id.notification_progress, View.GONE);
    }
  }

  private void setNotificationFlag(int flag, boolean allow) {
    // Sets the bit when allow is true and clears it otherwise, leaving all other flags unchanged.
    notification.flags = allow ? notification.flags | flag : notification.flags & ~flag;
  }

  /**
   * With notifications on, every category except 2 is announced. With them off, categories 1, 2,
   * 3, 10 and 11 are suppressed.
   */
  private boolean shouldAnnounce(int result) {
    int category = WallpaperSettings.statusCategory(result);
    if (settings.getNotify()) {
      switch (category) {
      case 2:
        return false;
      default:
        break;
      }
    } else {
      switch (category) {
      case 1:
      case 2:
      case 3:
      case 10:
      case 11:
        return false;
      default:
        break;
      }
    }
    return true;
  }

  /**
   * With notifications on, the notification is always kept. With them off, the same five
   * categories as in shouldAnnounce() are dropped, so both checks agree.
   */
  private boolean shouldKeepNotification(int result) {
    int category = WallpaperSettings.statusCategory(result);
    if (settings.getNotify()) {
      return true;
    } else {
      switch (category) {
      case 1:
      case 2:
      case 3:
      case 10:
      case 11:
        return false;
      default:
        break;
      }
    }
    return true;
  }

  /**
   * Stamps the attempt with the current time in milliseconds, in UTC text and in local text, then
   * saves it.
   */
  private void recordResult(int result) {
    long now = System.currentTimeMillis();
    currentImage.setLastAttemptMS(now);
    currentImage.setLastAttemptUTC(DateUtils.formatUtc(now));
    currentImage.setLastAttemptLocal(DateUtils.formatLocal(now));
    currentImage.setLastAttemptResult(result);
    currentImage.commitEdits();
  }

  /**
   * Also sets updateNever, so isSettingsValid() blocks every later canUpdate() while that flag
   * stays set.
   */
  private void recordFailure(int result) {
    recordResult(result);
    settings.setUpdateNever(true);
    settings.commitEdits();
  }

  /**
   * Only preview engines register receivers, and only they unregister them in
   * onSurfaceDestroyed().
   */
  private void initPreview() {
    registerReceivers();
  }

  private void initialize() {
    imageDownloader = new ImageDownloader();
    imageCleaner = new ImageCleaner();
    createNotification();
    // Shows the last stored result at start-up without a ticker.
    updateNotification(currentImage.getLastAttemptResult(), true);
  }

  /**
   * Creates a notification in the Android status bar.
   * 
   * Creates and configures a notification builder, builds the notification object and attaches a new
   * remote view, specifying the notification text layout.
   * 
   */
  private void createNotification() {
    // Create a notification manager for later use.
    this.notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // Select which activity will open when the notification is clicked.
    Intent bigView = new Intent(context, SettingsActivity.class);
    // FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces its extras.
    this.notificationIntent = PendingIntent.getActivity(context, 0, bigView, PendingIntent.FLAG_UPDATE_CURRENT);

    // Create a new notification builder.
    this.notificationBuilder = new NotificationCompat.Builder(context);
    this.notificationBuilder.setSmallIcon(R.drawable.ic_launcher_3)
        .setContentIntent(notificationIntent)
        .setContentTitle(resources.getString(R.string.wallpaper_title));
    // Built once; later updates change fields on this object and re-post it.
    this.notification = this.notificationBuilder.build();

    // Create a new remote view
    this.notificationView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
    // Attached after build(), so the custom layout replaces the builder's standard content view.
    this.notification.contentView = notificationView; // Attach the remote view to the built notification.

    return;
  }

  /**
   * Handles network, connectivity, and storage state changes
   */
  private void registerReceivers() {
    // connectivityManager is assigned only here, which is why only preview engines can run
    // connectivity checks.
    this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.connectivityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Clear update state if there is a network change. This will cause the user
        // to be warned again.
        if (WallpaperSettings.statusCategory(currentImage.getLastAttemptResult()) == 10) {
          resetUpdateState();
        }
      }
    };
    this.connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    context.registerReceiver(connectivityReceiver, connectivityFilter);

    this.mediaReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Clear update state if there is an SD card change. This will cause the user
        // to be warned again.
        if (WallpaperSettings.statusCategory(currentImage.getLastAttemptResult()) == 10) {
          resetUpdateState();
        }
      }
    };
    this.mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
    // Media-mounted broadcasts carry a file: URI, and the filter matches only when its scheme is
    // declared.
    mediaFilter.addDataScheme("file");
    context.registerReceiver(mediaReceiver, mediaFilter);

    return;
  }

  /** Create an array of available images.
   * The array elements point to the location of a relevant file on the disk.
   */
  private void initImageCache() {
    // Files are selected by currentImage's file tag. Errors are handled as in loadImage(): server
    // errors are recorded, and network errors disable updates.
    imageCache = new ImageSequence();
    try {
      imageCache.loadDirectory(settings.getStorageLocation(), "/SDO/data", currentImage.getFileTag());
    } catch (ServerException e) {
      recordResult(12);
    } catch (NetworkException e) {
      recordFailure(31);
    }
  }

  /**
   * Evaluates if an image download job should be started.
   * 
   * @return true if all update condition are met<br>
   *         false otherwise
   */
  private boolean canUpdate() {
    // The checks short-circuit in order, so the first failing check stops the rest. Example: when
    // no network is available, the storage checks never run. Several checks record and show their
    // own failure result, and the free-space and directory checks also disable updates.
    boolean ready = checkUpdateConflict() && isSettingsValid() && isUpdateDue() && checkConnectivity()
        && hasStorage() && hasFreeSpace() && createDataDir();
    if (ready) {
      Log.i(logTag, "  All Systems GO!!! Launch the UpdateAsyncTask on its mission to get images of the Sun!!!");
    }
    return ready;
  }

  private boolean checkUpdateConflict() {
    // The toast is shown only when the user switched telescope while a download for another
    // telescope runs. Clearing telescopeChanged limits it to one toast per switch, and any running
    // update blocks a new one.
    if (updateRunning && !pendingImage.getTelescope().equals(settings.getTelescope()) && telescopeChanged) {
      String message = String.format(context.getString(R.string.toast_next),
          settings.getTelescopeSettings().getTelescopeName(), pendingImage.getTelescopeName());
      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    telescopeChanged = false;
    return !updateRunning;
  }

  private boolean isSettingsValid() {
    // A disabled state is shown as result 32 on every check until updateNever is cleared.
    if (settings.getUpdateNever()) {
      updateNotification(32, false);
    }
    return !settings.getUpdateNever();
  }

  private boolean isUpdateDue() {
    // After a success the interval counts from the last update; after a failure it counts from the
    // last attempt. Example: a frequency of 6 adds 21,600,000 ms.
    long lastResult = (currentImage.getLastAttemptResult() == 0)
        ? currentImage.getLastUpdateMS()
        : currentImage.getLastAttemptMS();
    long updateTime = lastResult + (settings.getUpdateFrequency() * 3600000L);
    return System.currentTimeMillis() > updateTime;
  }

  private boolean checkConnectivity() {
    boolean connectivityOK = false;
    int errResult = 0;
    // One-time data over mobile wins even when Wi-Fi-only is set. Wi-Fi-only without Wi-Fi records
    // 10. Having neither network otherwise records 11. Both failures are shown, but neither
    // disables updates.
    if (settings.getOneTimeData() && isConnected()) {
      connectivityOK = true;
    } else if (settings.getUpdateWifiOnly() && isWifiConnected()) {
      connectivityOK = true;
    } else if (settings.getUpdateWifiOnly() && !isWifiConnected()) {
      errResult = 10;
    } else if (!settings.getUpdateWifiOnly() && (isWifiConnected() || isConnected())) {
      connectivityOK = true;
    } else {
      errResult = 11;
    }
    if (!connectivityOK) {
      recordResult(errResult);
      updateNotification(errResult, false);
    }
    return connectivityOK;
  }

  private boolean isWifiConnected() {
    return this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
  }

  public void startDrawing() {
    startDrawing(0, 0);
  }

  /**
   * dir sets the cache's playback direction and skip becomes frameSkip; the first frame is posted
   * at once.
   */
  public void startDrawing(int dir, int skip) {
    imageCache.setDirection(dir);
    frameSkip = skip;
    running = true;
    lastDrawTime = System.currentTimeMillis();
    handler.post(drawRunnable);
  }

  public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    this.surfaceHeight = height;
    this.surfaceWidth = width;
    // Only preview engines recompute the download resolution here; viewer engines use
    // updateSurfaceSize().
    if (preview) {
      settings.setDownloadRes(imageDownloader.chooseSize(surfaceHeight, surfaceWidth));
      settings.commitEdits();
    }
  }

  /**
   * Becoming visible reloads preferences and rebuilds currentImage from them, so changes made in
   * the settings screen apply at once. While a download runs for the selected telescope, its
   * record (pendingImage) is kept instead.
   */
  public void setVisible(boolean visible) {
    this.visible = visible;
    if (visible) {
      // The telescope is read before the reload so that a change made in settings can be detected.
      String prevTelescope = settings.getTelescope();
      settings.loadAll(); // re-load preferences
      currentImage = (updateRunning && pendingImage != null && pendingImage.getTelescope().equals(settings.getTelescope()))
          ? pendingImage : new TelescopeSettings(preferences, resources, settings, settings.getTelescope());
      settings.setTelescopeSettings(currentImage);

      if (!prevTelescope.equals(settings.getTelescope())) { // see if the telescope has changed
        //
        // Telescope will change at
        // - next update if an update is running now.
        // - immediately if no update is running now.
        if (updateRunning && pendingImage != null
            && pendingImage.getTelescope().equals(settings.getTelescope())) {
          currentImage = pendingImage;
          settings.setTelescopeSettings(currentImage);
        } else {
          // Lets the next checkUpdateConflict() warn that the switch waits for the running
          // download.
          telescopeChanged = true;
        }
        initImageCache(); // re-load images from storage location now in preferences
        // The reloaded cache belongs to another telescope, so the download-pending state of the
        // old one is dropped.
        updatePending = false; // turn OFF the download in progress warning
      }
      // Result 1 or 2 with no task running means an update stopped midway; marking it 24 makes
      // isUpdateDue() count from the last attempt.
      if (!updateRunning
          && (currentImage.getLastAttemptResult() == 1 || currentImage
              .getLastAttemptResult() == 2)) {
        currentImage.setLastAttemptResult(24);
        currentImage.commitEdits();
        Log.i(logTag, "Resetting a failed update for telescope " + currentImage.getTelescopeName());
      }
      // On the first visibility the notification may not exist yet.
      if (notificationManager != null) {
        updateNotification(currentImage.getLastAttemptResult(), true);
      }
      // A viewer engine resumes only if it was drawing before; a preview engine always starts.
      if (running || preview) {
        startDrawing();
      }
    } else {
      stopDrawing();
    }
  }

  public void stopDrawing() {
    running = false;
    handler.removeCallbacks(drawRunnable);
  }

  public void onSurfaceDestroyed(SurfaceHolder holder) {
    // Receivers are removed only by preview engines, matching where they were registered.
    if (preview) {
      context.unregisterReceiver(this.connectivityReceiver);
      context.unregisterReceiver(this.mediaReceiver);
    }
    stopDrawing();
    if (preview) {
      --previewEngines;
    } else {
      --visibleEngines;
    }
    // Only a preview engine cancels the notification, and only once no engine of either kind
    // remains.
    if (preview && notificationManager != null) {
      if (previewEngines == 0 && // need to verify that 
          visibleEngines == 0) { // all engines are shut down
        notificationManager.cancel(1);
      }
    }
  }

  /**
   * Parameters are [ImageDownloader, ImageCleaner] in that order; progress values are pairs of
   * current and total counts, and the result is the numeric status code.
   */
  public class DownloadTask extends AsyncTask<Downloader, Integer, Integer> {
    @Override
    protected void onPreExecute() {
      // Runs on the UI thread before the background work starts. A task launched during another
      // cancels itself and leaves the running task's state untouched.
      if (updateRunning) {
        Log.e(logTag, "Tried to start an update when one was already running, canceling this second request");
        cancel(true);
      } else {
        updateRunning = true;
        // pendingImage refers to the same record as currentImage at launch, so the task keeps
        // writing to that telescope's record even if the selection changes.
        pendingImage = currentImage;
      }
    }

    @Override
    protected Integer doInBackground(Downloader... downloaders) {
      // The casts rely on execute() being called with the downloader first and the cleaner second.
      ImageDownloader downloader = (ImageDownloader) downloaders[0];
      downloader.setListener(this);
      ImageCleaner cleaner = (ImageCleaner) downloaders[1];
      cleaner.setListener(this);
      // Result 1 marks the download phase and result 2 the cleanup phase; setVisible() treats
      // either as interrupted when no task runs.
      pendingImage.setLastAttemptResult(1);
      pendingImage.commitEdits();
      notifyResult(1, false);
      int result = 23;
      String current = null;
      try {
        Log.i(logTag, " Image download is starting");
        long downloadStartMS = System.currentTimeMillis();
        // The start time of this run becomes both the last update time and the last attempt time.
        current = DateUtils.formatUtcNow();
        String since = DateUtils.formatSinceHoursAgo(currentImage.getHistoryHours(),
            currentImage.getLastUpdateMS());
        // Tiles are computed on every run, but they are passed on only when timestamp erasing is
        // enabled.
        timestampTiles = ImageTile.findTiles(settings.getTelescope(), settings.getDownloadRes());
        int downloadCount = downloader.downloadImages(settings.getStorageLocation(), "/SDO/data",
            imageCache, since, current, settings.getTelescope(), settings.getDownloadRes(), 1,
            settings.getEraseTimestamp() ? SunWallpaperEngine.this.timestampTiles : null);
        if (!SunWallpaperEngine.this.preview) {
          SunWallpaperEngine.this.drawProgress();
        }
        pendingImage.setLastUpdateMS(DateUtils.parseUtcMillis(current));
        pendingImage.setLastUpdateUTC(current);
        pendingImage.setLastUpdateLocal(DateUtils.utcToLocalString(current));
        pendingImage.setFilesAdded(downloadCount);
        pendingImage.setLastAttemptResult(2);
        pendingImage.commitEdits();
        long downloadEndMS = System.currentTimeMillis();
        long downRunningMS = downloadEndMS - downloadStartMS;
        long downRunningRateMS = 0;
        if (downloadCount > 0) {
          downRunningRateMS = (downRunningMS / downloadCount); // average of downloads
        }
        Log.i(logTag, " Image download is finished, downloadCount = " + downloadCount + " downloadRunMS = "
            + downRunningMS + "ms downloadRate = " + downRunningRateMS + "ms/image");
        // The download-finished status is posted without a ticker.
        notifyResult(2, true);
        try {
          Log.i(logTag, " Old image delete is starting");
          long deleteStartMS = System.currentTimeMillis();
          // Images older than the last update time minus the history window are removed. For
          // example, 24 history hours keeps images from the 86,400,000 ms before the last update.
          // They are the fetched telescope's, whatever telescope is selected meanwhile.
          long oldestToKeep = pendingImage.getLastUpdateMS() - (pendingImage.getHistoryHours() * 3600000L);
          int deleteCount = cleaner.removeOldImages(settings.getStorageLocation(), "/SDO/data",
              imageCache, pendingImage.getFileTag(), settings.getDownloadRes(), oldestToKeep);
          pendingImage.setFilesRemoved(deleteCount);
          pendingImage.commitEdits();
          // One-time mobile data is consumed only after both download and cleanup succeed.
          settings.setOneTimeData(false);
          settings.commitEdits();
          long deleteEndMS = System.currentTimeMillis();
          long deleteRunningMS = deleteEndMS - deleteStartMS;
          long deleteRunningRateMS = 0;
          if (imageCache.count() > 0) {
            deleteRunningRateMS = (deleteRunningMS / imageCache.count()); // average of deletions
          }
          Log.i(logTag, " Old image delete is finished, imageList.size() = " + imageCache.count()
              + " deleteCount = " + deleteCount + " deleteRunMS = " + deleteRunningMS
              + "ms deleteRate = " + deleteRunningRateMS + "ms/image");

          // Result 0 is reached only when both phases complete without an exception.
          result = 0;
        } catch (ServerException e) {
          result = 12;
        } catch (NetworkException e) {
          result = 31;
        } catch (StorageException e) {
          result = 23;
        } catch (Exception ex) {
          Log.e(logTag, "An unexpected error in the delete updater has occurred", ex);
          result = 25;
        }
      } catch (ServerException e) {
        result = 12;
      } catch (NetworkException e) {
        result = 31;
      } catch (StorageException e) {
        result = 23;
      } catch (DownloadException e) {
        result = 20;
      } catch (ParseException e) {
        result = 21;
      } catch (ImageException e) {
        result = 22;
      } catch (Exception ex) {
        Log.e(logTag, "An unexpected error in the download updater has occurred", ex);
        result = 24;
      }
      // Runs after either phase, however it ended, so the storage totals match the files actually
      // present.
      updateStorageStats(settings.getStorageLocation());
      pendingImage.setLastAttemptMS(DateUtils.parseUtcMillis(current));
      pendingImage.setLastAttemptUTC(current);
      pendingImage.setLastAttemptLocal(DateUtils.utcToLocalString(current));
      pendingImage.setLastAttemptResult(result);
      pendingImage.commitEdits();
      notifyResult(result, false);
      return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      if (!preview && !running) {
        if (SunWallpaperEngine.showingStandIn) {
          redrawSurface(); // force browser to use new image
          drawProgress();
        }
      }
      // progress contains (in order): current count, total count
      updateProgress(progress[0], progress[1]);
    }

    @Override
    protected void onPostExecute(Integer result) {
      // Posts the final result before pendingImage is cleared, because notifyResult() reads it.
      notifyResult(result, false);
      Log.i(logTag, "Image update is finished,  lastAttemptResult = " + result);
      pendingImage = null;
      updateRunning = false;
    }

    /**
     * Exposes the protected publishProgress() outside the task; only the first two values are
     * forwarded.
     */
    public void publishUpdate(Integer... progress) {
      publishProgress(progress[0], progress[1]);
    }

    private void notifyResult(int result, boolean silent) {
      // A download for a telescope that is no longer selected updates only its own record and
      // leaves the notification alone.
      if (pendingImage.getTelescope().equals(settings.getTelescope())) {
        updateNotification(result, silent);
      }
    }

    private void updateProgress(int current, int max) {
      if (pendingImage.getTelescope().equals(settings.getTelescope())) {
        // Shows a determinate bar at current out of max and re-posts notification 1.
        notificationView.setProgressBar(R.id.notification_progress, current, max, false);
        notification.when = System.currentTimeMillis();
        notificationManager.notify(1, notification);
      }
    }
  }

}
