package org.valnevo.sdo.wallpaper.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.app.WallpaperManager;
import android.support.v7.widget.Toolbar;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.valnevo.sdo.wallpaper.Engines;
import org.valnevo.sdo.wallpaper.Host;
import org.valnevo.sdo.wallpaper.ImageSequence;
import org.valnevo.sdo.wallpaper.R;
import org.valnevo.sdo.wallpaper.SDO_WallpaperService;
import org.valnevo.sdo.wallpaper.component.ZoomPanSurfaceView;

/** The viewer (MainActivity with its BrowserFragment), its menu, About and Help. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private File storage;

    @Before
    public void setUp() throws Exception {
        Engines.reset();
        storage = Host.storage(100_000);
    }

    /** One stored image, so that the viewer asks for no download that would outlive the test. */
    private void anImage() throws Exception {
        Host.writeImages(storage, "0171", 1, 1_700_000_000_000L);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void viewerShowsTheTelescopeAndStepsWithItsButtons() throws Exception {
        Host.writeImages(storage, "0171", 8, 1_700_000_000_000L);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_cadence", 2).putInt("pref_displaySpeed", 100).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("AIA 171 Å", activity.getTitle().toString());
        for (int id : new int[] {R.id.toolbar, R.id.browser_sunView, R.id.browser_progressBar, R.id.browser_first_button,
                R.id.browser_fast_rev_button, R.id.browser_rev_button, R.id.browser_stop_button,
                R.id.browser_fwd_button, R.id.browser_fast_fwd_button, R.id.browser_last_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        ImageSequence images = Host.imageCache();
        assertEquals(8, images.count());

        activity.findViewById(R.id.browser_last_button).performClick();
        assertEquals(7, images.getIndex());
        activity.findViewById(R.id.browser_first_button).performClick();
        assertEquals(0, images.getIndex());

        activity.findViewById(R.id.browser_fwd_button).performClick();
        idleFor(0);
        assertEquals(2, images.getIndex());
        idleFor(30);
        assertEquals("normal interval", 2, images.getIndex());
        idleFor(100);
        assertEquals(4, images.getIndex());

        activity.findViewById(R.id.browser_stop_button).performClick();
        idleFor(1000);
        assertEquals(4, images.getIndex());

        activity.findViewById(R.id.browser_fast_rev_button).performClick();
        idleFor(0);
        assertEquals(2, images.getIndex());
        idleFor(30);
        assertEquals("quarter interval", 0, images.getIndex());

        activity.findViewById(R.id.browser_rev_button).performClick();
        idleFor(0);
        assertEquals("past the start it restarts at the last image", 7, images.getIndex());
        activity.findViewById(R.id.browser_fast_fwd_button).performClick();
        idleFor(0);
        assertEquals("past the end it restarts at the first image", 0, images.getIndex());
    }

    @Test
    public void emptyViewerShowsTheStandInAndAsksForADownload() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        java.lang.reflect.Field standIn = org.valnevo.sdo.wallpaper.SunWallpaperEngine.class.getDeclaredField("showingStandIn");
        standIn.setAccessible(true);
        assertTrue((Boolean) standIn.get(null));
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        long deadline = System.currentTimeMillis() + 60_000;
        int result;
        do {
            Thread.sleep(50);
            idleFor(50);
            result = prefs.getInt("aia_0171*pref_lastAttemptResult", -1);
        } while ((result == -1 || result == 1 || result == 2) && System.currentTimeMillis() < deadline);
        assertNotEquals("a download was attempted", -1, result);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dragAndPinchMoveTheImage() throws Exception {
        anImage();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ZoomPanSurfaceView view = activity.findViewById(R.id.browser_sunView);
        // A red 60 px square at the middle of a view-sized image: the view scales about that point.
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(image).drawRect(view.getWidth() / 2 - 30, view.getHeight() / 2 - 30,
                view.getWidth() / 2 + 30, view.getHeight() / 2 + 30, redPaint());
        view.setBitmap(image);
        int[] start = drawn(view, image);

        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 130, 140, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 130, 140, 0));
        int[] dragged = drawn(view, image);
        assertArrayEquals("moved by the finger's travel", new int[] {start[0] + 30, start[1] + 40, start[2] + 30, start[3] + 40}, dragged);

        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        t = SystemClock.uptimeMillis();
        view.onTouchEvent(pinch(t, t, MotionEvent.ACTION_DOWN, ids, 1, 100, 100));
        view.onTouchEvent(pinch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids, 2, 100, 200));
        int[] before = null, after = null;
        for (int i = 1; i <= 5; i++) { // the fingers' spread grows by 60 px a move, to 400 px
            before = after;
            view.onTouchEvent(pinch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, ids, 2, 100 - 30 * i, 200 + 30 * i));
            after = drawn(view, image);
        }
        assertEquals("the last move scales by the spread's ratio", 400 / 340.0,
                (after[2] - after[0] + 1) / (double) (before[2] - before[0] + 1), 0.02);
        assertTrue("the pinch has grown the square", after[2] - after[0] > 80);
    }

    private static MotionEvent pinch(long down, long time, int action, MotionEvent.PointerProperties[] ids, int count, float y0, float y1) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 150;
        coords[0].y = y0;
        coords[1].x = 150;
        coords[1].y = y1;
        return MotionEvent.obtain(down, time, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static android.graphics.Paint redPaint() {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(0xFFFF0000);
        return paint;
    }

    /** Where the view's matrix puts the image: the bounds of its red pixels on a 400 x 400 canvas. */
    private static int[] drawn(ZoomPanSurfaceView view, Bitmap image) {
        Bitmap target = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.drawBitmap(new Canvas(target), image);
        int left = 400, top = 400, right = -1, bottom = -1;
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                if (target.getPixel(x, y) == 0xFFFF0000) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return new int[] {left, top, right, bottom};
    }

    @Test
    public void menuOpensTheScreensAndTheStore() throws Exception {
        anImage();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] items = {R.id.action_show_about, R.id.action_show_help, R.id.action_show_settings};
        Class<?>[] screens = {AboutActivity.class, HelpActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_show_rate);
        assertEquals(activity.getString(R.string.action_rate_error), ShadowToast.getTextOfLatestToast());

        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=org.valnevo.sdo.wallpaper"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
        shadowOf(activity).clickMenuItem(R.id.action_show_rate);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void setWallpaperPicksThisWallpaperAndItsCheckmarkFollows() throws Exception {
        anImage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idleFor(0);
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_show_wallpaper);
        assertTrue(!item.isChecked());
        shadowOf(activity).clickMenuItem(R.id.action_show_wallpaper);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(activity, SDO_WallpaperService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        Host.setLiveWallpaper();
        controller.pause().resume();
        assertTrue(item.isChecked());
        shadowOf(activity).clickMenuItem(R.id.action_show_wallpaper);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void aboutShowsTheVersionNameAndOkCloses() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals(String.format(activity.getString(R.string.about_sdo_version), "1.0"),
                ((TextView) activity.findViewById(R.id.about_sdo_versionTextView)).getText().toString());
        activity.findViewById(R.id.about_okButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpGoesBackInItsPageBeforeItCloses() {
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
        HelpActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.help_webView);
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
        controller.pause().stop().restart().start().resume();
        assertTrue("the page is kept when the user comes back", !shadowOf(webView).wasDestroyCalled());
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(!activity.isFinishing());
        activity.findViewById(R.id.help_okButton).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
