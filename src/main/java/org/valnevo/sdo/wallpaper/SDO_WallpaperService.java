package org.valnevo.sdo.wallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The live wallpaper service. Each engine draws through a SunWallpaperEngine built on the
 * engine's own surface holder and hands it the surface and visibility events.
 */
public class SDO_WallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new SunEngine();
    }

    class SunEngine extends Engine {
        private SunWallpaperEngine sunEngine;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            sunEngine = new SunWallpaperEngine(SDO_WallpaperService.this, surfaceHolder, true);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            sunEngine.setVisible(visible);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            sunEngine.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            sunEngine.onSurfaceDestroyed(holder);
        }
    }
}
