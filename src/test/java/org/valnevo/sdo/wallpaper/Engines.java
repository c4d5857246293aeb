/*
 * Sets SunWallpaperEngine's static fields back by reflection: the four objects to null, the three
 * flags to false and both engine counts to zero. This way a test doesn't see an earlier test's
 * engines or images.
 */
package org.valnevo.sdo.wallpaper;

import java.lang.reflect.Field;

/** Test helper: clears SunWallpaperEngine's shared state, which outlives one test's application. */
public final class Engines {
    private Engines() {
    }

    public static void reset() throws Exception {
        for (String name : new String[] {"settings", "currentImage", "pendingImage", "imageCache"}) {
            set(name, null);
        }
        for (String name : new String[] {"updateRunning", "showingStandIn", "updatePending"}) {
            set(name, false);
        }
        set("visibleEngines", 0);
        set("previewEngines", 0);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = SunWallpaperEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
