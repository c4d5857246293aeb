/*
 * Robolectric tests drive the live wallpaper engine through Host. Each test resets Engines, seeds
 * the default preferences and can write image files into a fresh storage folder. It then makes an
 * engine visible on a bitmap-backed surface and advances the paused main looper so the engine
 * draws frames or posts its notification. Assertions read pixels from that bitmap, the image
 * cache, and the notification with id 1. NATIVE graphics mode renders for real, so the pixels read
 * back are what the engine painted.
 */
package org.valnevo.sdo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The live wallpaper: SDO_WallpaperService's engine with its SunWallpaperEngine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEngineTest {
    private Context app;
    private SharedPreferences prefs;
    private File storage;

    @Before
    public void setUp() throws Exception {
        Engines.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        storage = Host.storage(100_000);
        // With pref_updateNever true, no download is tried. That is why the empty-folder test
        // expects the no-download-allowed text. Cadence 1 with 100 ms per frame lets the drawing
        // test step one image per 100 ms of looper time.
        prefs.edit().putInt("pref_cadence", 1).putInt("pref_displaySpeed", 100).putInt("pref_progressBarOffset", 0)
                .putBoolean("pref_updateNever", true).commit();
    }

    /**
     * Idling 0 ms runs only the tasks already due, so the first frame is on the surface before the
     * caller asserts.
     */
    private WallpaperService.Engine visibleEngine(Host.BitmapHolder surface) {
        WallpaperService.Engine engine = Host.visibleWallpaper(surface);
        idleFor(0);
        return engine;
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then. Frame timing in
     * these tests depends on this, not on wall-clock time.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns null when nothing is posted under id 1 or after it was cancelled. The destroy test
     * relies on that.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String notificationText(Notification notification) {
        // The notification uses a custom RemoteViews layout, so the view is inflated to read its
        // text field.
        View view = notification.contentView.apply(app, null);
        return ((TextView) view.findViewById(R.id.notification_text)).getText().toString();
    }

    @Test
    public void drawsEachImageCentredOnBlackWithItsProgressAndSteps() throws Exception {
        Host.writeImages(storage, "0171", 4, 1_700_000_000_000L);
        Host.BitmapHolder surface = new Host.BitmapHolder(200, 300);
        visibleEngine(surface);
        // a 64 px image on 200 x 300: left 68, top 118 raised 16 for the progress bar, bar at y 166
        assertEquals(Color.BLACK, surface.bitmap.getPixel(10, 10));
        // Host's images differ by red level: about 40 at the centre identifies the first of the
        // four. The bar is grey at x 25 but black at x 100, which fits a bar filled in proportion
        // to one frame of four on a 200 px width.
        assertEquals(40, Color.red(surface.bitmap.getPixel(100, 134)), 12);
        assertEquals(0xffa9a9a9, surface.bitmap.getPixel(25, 166));
        assertEquals(Color.BLACK, surface.bitmap.getPixel(100, 166));

        // At 100 ms per frame, 100 ms shows the second image (red about 80), and the fill now
        // reaches x 75 but not x 150.
        idleFor(100);
        assertEquals(80, Color.red(surface.bitmap.getPixel(100, 134)), 12);
        assertEquals(0xffa9a9a9, surface.bitmap.getPixel(75, 166));
        assertEquals(Color.BLACK, surface.bitmap.getPixel(150, 166));
    }

    @Test
    public void emptyFolderShowsTheStandInAndTheNotificationTellsWhy() {
        Host.BitmapHolder surface = new Host.BitmapHolder(200, 300);
        visibleEngine(surface);
        // No image was written, yet the centre pixel's red reads about 200. The notification names
        // the reason: updates are off from setUp, so nothing may be downloaded. The progress view
        // stays hidden.
        assertEquals(200, Color.red(surface.bitmap.getPixel(100, 134)), 12);
        Notification notification = notification();
        assertEquals(app.getString(R.string.result_fatalError_noDownloadAllowed), notificationText(notification));
        assertEquals(View.GONE, notification.contentView.apply(app, null).findViewById(R.id.notification_progress).getVisibility());
    }

    @Test
    public void telescopeChangeWhileVisibleRebuildsTheImageList() throws Exception {
        Host.writeImages(storage, "0171", 3, 1_700_000_000_000L);
        Host.writeImages(storage, "0304", 5, 1_700_000_000_000L);
        WallpaperService.Engine engine = visibleEngine(new Host.BitmapHolder(200, 300));
        assertEquals(3, Host.imageCache().count());
        // Committing the new telescope alone is not checked. The hide-and-show cycle after it is
        // what the test uses to make the engine rebuild its list from the 0304 files.
        prefs.edit().putString("pref_activeTelescope", "aia_0304").commit();
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        assertEquals(5, Host.imageCache().count());
        assertTrue(Host.imageCache().get(0).endsWith("_0304.jpg"));
    }

    @Test
    public void destroyingTheLastEngineCancelsTheNotification() {
        Host.BitmapHolder first = new Host.BitmapHolder(200, 300);
        Host.BitmapHolder second = new Host.BitmapHolder(200, 300);
        // Both engines share notification id 1. Destroying one surface keeps it posted, and only
        // destroying the last one cancels it.
        WallpaperService.Engine one = visibleEngine(first);
        WallpaperService.Engine two = visibleEngine(second);
        assertNotNull(notification());
        one.onSurfaceDestroyed(first);
        assertNotNull(notification());
        two.onSurfaceDestroyed(second);
        assertNull(notification());
    }

    /** Announce and keep rules, through a failed connectivity check (10) and updates turned off (32). */
    @Test
    public void notificationsFollowTheAnnounceAndKeepRules() throws Exception {
        // Updates are allowed only over Wi-Fi and every update is announced. The result of the
        // check is stored under the telescope-prefixed key, here 10.
        prefs.edit().putBoolean("pref_updateNever", false).putBoolean("pref_updateWifiOnly", true)
                .putBoolean("pref_notify", true).commit();
        Host.setNetwork(false, true);
        visibleEngine(new Host.BitmapHolder(200, 300));
        Notification notification = notification();
        assertEquals(app.getString(R.string.result_softError_noWiFi), notificationText(notification));
        assertEquals(app.getString(R.string.ticker_error), notification.tickerText);
        assertEquals(10, prefs.getInt("aia_0171*pref_lastAttemptResult", -1));

        // Engines are reset, notifications cancelled and the stored result set back to -1, so the
        // second engine starts its check afresh. With notify off, the soft error posts nothing.
        Engines.reset();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        prefs.edit().putBoolean("pref_notify", false).putInt("aia_0171*pref_lastAttemptResult", -1).commit();
        visibleEngine(new Host.BitmapHolder(200, 300));
        assertNull("a soft error is neither announced nor kept with notifications off", notification());

        Engines.reset();
        // pref_notify is still false from the phase above, yet the fatal no-download result is
        // shown with the error ticker. It lacks FLAG_ONGOING_EVENT, so it can be dismissed.
        prefs.edit().putBoolean("pref_updateNever", true).putInt("aia_0171*pref_lastAttemptResult", -1).commit();
        visibleEngine(new Host.BitmapHolder(200, 300));
        notification = notification();
        assertEquals(app.getString(R.string.result_fatalError_noDownloadAllowed), notificationText(notification));
        assertEquals(app.getString(R.string.ticker_error), notification.tickerText);
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }
}
