/*
 * Runs the wallpaper's update end to end under Robolectric with native graphics, against the SDO
 * server Host starts locally. It checks the image files in storage/SDO/data, SunWallpaperEngine's
 * shared cache, the per-telescope preferences and notification 1. setUp clears engine state and
 * sets Wi-Fi only, 1,000,000 free blocks and a one-hour history. update() shows an engine, which
 * starts the attempt, and polls until the result leaves -1, 1 and 2. Other tests call ImageCleaner
 * directly, or ImageDownloader's private extractImages by reflection.
 */
package org.valnevo.sdo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.valnevo.sdo.wallpaper.error.ServerException;
import org.valnevo.sdo.wallpaper.error.StorageException;

/** Image update and cleanup: the live wallpaper's engine and downloader against stubs/' SDO stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest {
    /**
     * Preferences are kept per telescope under "<telescope>*<name>"; aia_0171 is the telescope
     * these keys assume.
     */
    private static final String RESULT = "aia_0171*pref_lastAttemptResult";
    private Context app;
    private SharedPreferences prefs;
    private File storage;
    /**
     * Set once any poll during code 1 finds the notification's progress view visible.
     */
    private boolean progressShown;
    /** Made visible while the download runs, as "Set wallpaper" would, when a test sets it. */
    private Host.BitmapHolder secondSurface;
    /** The telescope chosen in the settings while the download runs, when a test sets it. */
    private String chosenMeanwhile;

    @Before
    public void setUp() throws Exception {
        // Static engine state survives from earlier tests, so it is cleared before anything else.
        Engines.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        storage = Host.storage(1_000_000);
        Host.setNetwork(true, false);
        // One hour of history, so images written 48 hours back are out of range for the cleanup
        // tests.
        prefs.edit().putInt("pref_historyHours", 1).commit();
    }

    /** Makes the wallpaper visible on a 600 x 900 surface and waits for the attempt's final code. */
    private int update() throws Exception {
        return update(RESULT);
    }

    private int update(String resultKey) throws Exception {
        Host.visibleWallpaper(new Host.BitmapHolder(600, 900));
        long deadline = System.currentTimeMillis() + 60_000;
        int result;
        do {
            // Idles the main looper for 50 ms of posted work, then sleeps 50 ms of real time for
            // work on other threads; the wait gives up after 60 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            result = prefs.getInt(resultKey, -1);
            Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
            // Once, while code 1 is stored: switch the chosen telescope if a test asks, then show
            // a second engine; clearing secondSurface marks this as done, which the tests check.
            if (result == 1 && secondSurface != null) {
                if (chosenMeanwhile != null) {
                    prefs.edit().putString("pref_activeTelescope", chosenMeanwhile).commit();
                }
                Host.visibleWallpaper(secondSurface);
                secondSurface = null;
            }
            if (result == 1 && notification != null) {
                progressShown |= notification.contentView.apply(app, null).findViewById(R.id.notification_progress)
                        .getVisibility() == View.VISIBLE;
            }
        } while ((result == -1 || result == 1 || result == 2) && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private String notificationText() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return ((TextView) notification.contentView.apply(app, null).findViewById(R.id.notification_text)).getText().toString();
    }

    @Test
    public void updateDownloadsScaledImagesWithTheTimestampErased() throws Exception {
        Host.startStandIn();
        long before = System.currentTimeMillis();
        secondSurface = new Host.BitmapHolder(600, 900);
        assertEquals(0, update());
        assertTrue("a second engine was made visible during the download", secondSurface == null);

        String[] files = new File(storage, "SDO/data").list();
        Arrays.sort(files);
        // The test accepts four or five files from the server for the one-hour history.
        assertTrue(files.length >= 4 && files.length <= 5);
        // Every downloaded file is in the shared cache, with the lowest sorted name first.
        assertEquals(files.length, Host.imageCache().count());
        assertEquals(files[0], Host.imageCache().get(0));
        Bitmap image = BitmapFactory.decodeFile(new File(storage, "SDO/data/" + files[0]).getPath());
        // The 600 x 900 surface's shorter side is 600, so the saved image is 600 wide.
        assertEquals("scaled to the surface's shorter side", 600, image.getWidth());
        assertTrue(files[0].endsWith("_512_0171.jpg"));
        // Pixel (100, 584) lies where the light strip was; a red channel below 60 shows it was
        // painted dark.
        assertTrue("the light timestamp strip is painted over", Color.red(image.getPixel(100, 584)) < 60);

        assertEquals(files.length, prefs.getInt("aia_0171*pref_lastUpdateFilesAdded", -1));
        assertTrue(prefs.getLong("aia_0171*pref_lastUpdateMS", 0) >= before - 60_000);
        assertTrue("a progress bar while downloading", progressShown);
        // The expected text reads like "5 added, 0 removed at ...", with the time in UTC and then
        // the local time in brackets.
        assertTrue(notificationText(), notificationText().matches(files.length
                + " added, 0 removed at \\d{4}-\\d\\d-\\d\\d @ \\d\\d:\\d\\d:\\d\\d UTC \\(.+ local\\)"));
    }

    @Test
    public void cleanupRemovesOldImagesAndUsesUpOneTimeData() throws Exception {
        Host.startStandIn();
        // with cadence 2 the loop shows images 0 and 2 of 4, never the last one
        List<String> old = Host.writeImages(storage, "0171", 4, System.currentTimeMillis() - 48 * 3_600_000L);
        // The first is renamed so its name carries resolution 1024; the cleanup must remove it
        // whatever its time.
        File otherResolution = new File(storage, "SDO/data/" + old.get(0).replace("20", "21").replace("_512_", "_1024_"));
        new File(storage, "SDO/data/" + old.get(0)).renameTo(otherResolution);
        // One 0304 image, which the 0171 cleanup must not touch.
        List<String> otherTelescope = Host.writeImages(storage, "0304", 1, 1_000_000_000_000L);
        prefs.edit().putBoolean("pref_oneTimeData", true).putInt("pref_cadence", 2).commit();
        // Only mobile data is connected; with pref_oneTimeData set the update still completes, and
        // the flag is used up.
        Host.setNetwork(false, true);

        assertEquals(0, update());
        String[] files = new File(storage, "SDO/data").list();
        int added = prefs.getInt("aia_0171*pref_lastUpdateFilesAdded", -1);
        // The three old 512 images and the 1024 one.
        assertEquals(4, prefs.getInt("aia_0171*pref_lastUpdateFilesRemoved", -1));
        // What remains is the new images plus the 0304 one, and only the new images are in the
        // cache.
        assertEquals(added + 1, files.length);
        assertTrue(Arrays.asList(files).contains(otherTelescope.get(0)));
        assertEquals(added, Host.imageCache().count());
        assertEquals(files.length, prefs.getInt("pref_storageFiles", -1));
        assertTrue(prefs.getLong("pref_storageBytesUsed", 0) > 0);
        assertFalse(prefs.getBoolean("pref_oneTimeData", true));
    }

    @Test
    public void aTelescopeChosenDuringTheUpdateLeavesItsCleanupToTheFetchedOne() throws Exception {
        Host.startStandIn();
        List<String> old = Host.writeImages(storage, "0171", 4, System.currentTimeMillis() - 48 * 3_600_000L);
        secondSurface = new Host.BitmapHolder(600, 900);
        // The switch to aia_0304 and the second engine both happen during the download.
        chosenMeanwhile = "aia_0304";
        assertEquals(0, update());
        // The removals still land on aia_0171, the telescope being fetched, and its old files are
        // gone.
        assertEquals(4, prefs.getInt("aia_0171*pref_lastUpdateFilesRemoved", -1));
        assertTrue(!new File(storage, "SDO/data/" + old.get(0)).exists());
    }

    @Test
    public void anArchiveEntryThatIsNoImageIsSkippedAndTheRestAreSaved() throws Exception {
        File dir = new File(storage, "SDO/data");
        String name = Host.writeImages(storage, "0171", 1, 1_700_000_000_000L).get(0);
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(dir, name).toPath());
        // The JPEG's bytes are kept and its file deleted, so only the extraction can bring it
        // back.
        assertTrue(new File(dir, name).delete());
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(archive))) {
            for (String entryName : new String[] {"sdo/readme.txt", "sdo/" + name}) {
                byte[] body = entryName.endsWith(".txt") ? "no image".getBytes() : jpeg;
                TarArchiveEntry entry = new TarArchiveEntry(entryName);
                entry.setSize(body.length);
                tar.putArchiveEntry(entry);
                tar.write(body);
                tar.closeArchiveEntry();
            }
        }
        // the progress counts start at 0, as openImageStream sets them before the archive is read
        ImageDownloader downloader = new ImageDownloader();
        for (String counter : new String[] {"contentLength", "bytesDone"}) {
            Field field = ImageDownloader.class.getDeclaredField(counter);
            field.setAccessible(true);
            field.set(downloader, 0L);
        }
        // Called by reflection with the sequence, the target directory, the gzip tar stream and a
        // null list.
        Method extract = ImageDownloader.class.getDeclaredMethod("extractImages", ImageSequence.class,
                String.class, InputStream.class, List.class);
        extract.setAccessible(true);
        ImageSequence sequence = new ImageSequence();
        // One image saved: the text entry is skipped without ending the read, and the image is
        // stored under its bare name, without the sdo/ prefix.
        assertEquals(1, extract.invoke(downloader, sequence, dir.getPath(), new ByteArrayInputStream(archive.toByteArray()), null));
        assertEquals(1, sequence.count());
        assertEquals(name, sequence.get(0));
        assertTrue(BitmapFactory.decodeFile(new File(dir, name).getPath()) != null);
    }

    @Test
    public void failedChecksAndFailuresRecordTheirCodes() throws Exception {
        prefs.edit().putString("pref_storageLocation", "/no/such/storage").commit();
        assertEquals("storage offline", 12, update());

        Engines.reset();
        // Each phase first resets the engines and the stored result, so the wait is for a fresh
        // code; 10 free blocks leave too little room.
        prefs.edit().putInt(RESULT, -1).putString("pref_storageLocation", Host.storage(10).getPath()).commit();
        assertEquals("no space", 30, update());
        // Running out of space also turns updates off through pref_updateNever.
        assertTrue(prefs.getBoolean("pref_updateNever", false));

        Engines.reset();
        prefs.edit().putInt(RESULT, 0).putBoolean("pref_updateNever", false)
                .putLong("aia_0171*pref_lastUpdateMS", System.currentTimeMillis() - 3_600_000L).commit();
        Host.storage(1_000_000);
        assertEquals("not due within the update frequency", 0, update());

        Engines.reset();
        prefs.edit().putInt(RESULT, -1).putLong("aia_0171*pref_lastUpdateMS", 0).putLong("aia_0171*pref_lastAttemptMS", 0).commit();
        Host.stopStandIn();
        assertEquals("the service not answering", 20, update());

        Engines.reset();
        Host.startStandIn();
        // A telescope value with a space makes a request the server refuses; its result is stored
        // under that value's own key.
        prefs.edit().putInt(RESULT, -1).putString("pref_activeTelescope", "aia 0171").commit();
        assertEquals("the service refusing a malformed request", 21, update("aia 0171*pref_lastAttemptResult"));
    }

    @Test
    public void cleanerRefusesAnOfflineFolderAndAFileThatWontDelete() throws Exception {
        ImageCleaner cleaner = new ImageCleaner();
        try {
            // A missing storage root fails in the directory check, before any listing.
            cleaner.removeOldImages("/no/such/storage", "/SDO/data", new ImageSequence(), "0171", 512, Long.MAX_VALUE);
            throw new AssertionError("no ServerException");
        } catch (ServerException expected) {
        }
        List<String> names = Host.writeImages(storage, "0171", 2, 1_700_000_000_000L);
        File stuck = new File(storage, "SDO/data/" + names.get(0));
        stuck.delete();
        // The first image's path becomes a non-empty directory, which File.delete can't remove.
        assertTrue(new File(stuck, "inside").mkdirs());
        ImageSequence sequence = new ImageSequence();
        sequence.loadDirectory(storage.getPath(), "/SDO/data", "0171");
        try {
            // A cutoff just past the first image's time makes only that entry old, so its delete
            // fails and throws before the sequence changes.
            cleaner.removeOldImages(storage.getPath(), "/SDO/data", sequence, "0171", 512, 1_700_000_000_000L + 1);
            throw new AssertionError("no StorageException");
        } catch (StorageException expected) {
        }
        assertTrue(new File(stuck, "inside").delete() && stuck.delete());
        // With cutoff Long.MIN_VALUE no time is old, but the remaining 512 image has another
        // resolution than 1024 and goes. The sequence keeps only the first name, whose file was
        // removed by hand.
        assertEquals(1, cleaner.removeOldImages(storage.getPath(), "/SDO/data", sequence, "0171", 1024, Long.MIN_VALUE));
        assertEquals(1, sequence.count());
    }
}
