/*
 * Runs the app's start under Robolectric and prints what each screen shows, asserting nothing. It
 * starts the local SDO server through Host, reports Wi-Fi only and 1,000,000 free 4 kB blocks, and
 * opens StartActivity from a launcher intent. It then sets the live wallpaper and shows an engine
 * on a 540 x 960 Bitmap, and waits for the active telescope's attempt to end. Finally it prints
 * the notification and the image count, opens MainActivity and shuts the engine down.
 */
package org.valnevo.sdo.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valnevo.sdo.wallpaper.ui.MainActivity;
import org.valnevo.sdo.wallpaper.ui.StartActivity;

/**
 * The app's start (not a test: it asserts nothing). Robolectric is the Android host: the launcher
 * opens StartActivity, then this app's live wallpaper is set and made visible and runs its first
 * update against stubs/' SDO stand-in, then MainActivity opens. It prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Host.startStandIn();
        Host.setNetwork(true, false);
        File storage = Host.storage(1_000_000);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, StartActivity.class.getName());
        print(Robolectric.buildActivity(StartActivity.class, launcher).setup().get());

        Host.setLiveWallpaper();
        Host.BitmapHolder surface = new Host.BitmapHolder(540, 960);
        WallpaperService.Engine engine = Host.visibleWallpaper(surface);
        System.out.println("== Live wallpaper: visible, first update running");
        // Attempt results are stored per telescope under "<telescope>*pref_lastAttemptResult",
        // here for the default telescope.
        String resultKey = app.getString(R.string.pref_activeTelescopeValue_default) + "*pref_lastAttemptResult";
        long deadline = System.currentTimeMillis() + 300_000;
        int result;
        do {
            // The main looper only advances when idled, so each poll runs 200 ms of posted work,
            // then sleeps 200 ms of real time for work on other threads.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(200);
            result = PreferenceManager.getDefaultSharedPreferences(app).getInt(resultKey, -1);
        } while ((result == 1 || result == 2 || result == -1) && System.currentTimeMillis() < deadline);
        // Runs whatever is still queued before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        if (notification != null) {
            View view = notification.contentView.apply(app, null);
            System.out.println("   notification: " + ((TextView) view.findViewById(R.id.notification_text)).getText());
        }
        // list() gives null when the directory was never created; that prints as 0 images.
        String[] images = new File(storage, "SDO/data").list();
        System.out.println("   result " + result + ", " + (images == null ? 0 : images.length) + " images in "
                + storage + "/SDO/data");

        print(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Hides the engine first, then destroys its surface, in the order the system would.
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(surface);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
