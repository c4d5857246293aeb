package org.valnevo.sdo.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.net.Socket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test and start helper: the device's part. The SDO stand-in in its own process, network and
 * storage state as a device would report them, the live wallpaper setting, and a surface on a
 * Bitmap (Robolectric's surfaces give no canvas).
 */
public final class Host {
    private static Process standIn;

    private Host() {
    }

    /** Starts stubs/' SDO stand-in once per JVM and waits until it answers on 443. */
    public static synchronized void startStandIn() throws Exception {
        if (standIn == null) {
            standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "sdo.standin.SdoServer",
                    System.getProperty("sdo.server.keystore"), "changeit").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        }
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The SDO stand-in did not start");
    }

    /** Stops the stand-in, as a service that doesn't answer; the next startStandIn starts it again. */
    public static synchronized void stopStandIn() throws Exception {
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor();
            standIn = null;
        }
    }

    public static void setNetwork(boolean wifi, boolean mobile) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
    }

    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** The external storage root, as the app's default storage location, with this many free blocks of 4 kB. */
    public static File storage(int freeBlocks) {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        ShadowStatFs.registerStats(root, freeBlocks * 2, freeBlocks, freeBlocks);
        // the app's default location is read once per class load, and Robolectric's root changes per test
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("pref_storageLocation", root.getAbsolutePath()).commit();
        return root;
    }

    /**
     * Writes count small JPEGs of one colour each (shade i) in storage/SDO/data, 15 minutes apart,
     * named as the SDO service names them; returns the names in order.
     */
    public static java.util.List<String> writeImages(File storage, String tag, int count, long firstMS) throws Exception {
        File dir = new File(storage, "SDO/data");
        dir.mkdirs();
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            String name = format.format(firstMS + i * 900_000L) + "_512_" + tag + ".jpg";
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(android.graphics.Color.rgb(40 + 40 * i, 200, 40));
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, name))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            names.add(name);
        }
        return names;
    }

    /** SunWallpaperEngine's shared image list, as the engines see it. */
    public static ImageSequence imageCache() throws Exception {
        java.lang.reflect.Field field = SunWallpaperEngine.class.getDeclaredField("imageCache");
        field.setAccessible(true);
        return (ImageSequence) field.get(null);
    }

    /** Makes this app's service the live wallpaper, as the picker would. */
    public static void setLiveWallpaper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, SDO_WallpaperService.class));
    }

    /** The live wallpaper's engine on this surface, created and made visible as the system would. */
    public static android.service.wallpaper.WallpaperService.Engine visibleWallpaper(BitmapHolder surface) {
        android.service.wallpaper.WallpaperService.Engine engine =
                org.robolectric.Robolectric.setupService(SDO_WallpaperService.class).onCreateEngine();
        engine.onCreate(surface);
        engine.onSurfaceChanged(surface, android.graphics.PixelFormat.RGBA_8888, surface.bitmap.getWidth(),
                surface.bitmap.getHeight());
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** A surface whose canvas draws on a Bitmap. */
    public static class BitmapHolder implements SurfaceHolder {
        public final Bitmap bitmap;

        public BitmapHolder(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Surface getSurface() { return null; }
    }
}
