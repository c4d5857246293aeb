// Stand-in (stubs/) for a class the Android host lacks; see the README.
package android.app.wallpaper;

/**
 * Stand-in for the host's missing class: Robolectric 4.18.1's WallpaperManager shadow names this
 * Android 16 class, which android-all 15 lacks. It has no members because nothing here calls any.
 */
public class WallpaperDescription {
}
