package org.valnevo.sdo.wallpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.service.wallpaper.WallpaperService;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.valnevo.sdo.wallpaper.Engines;
import org.valnevo.sdo.wallpaper.Host;
import org.valnevo.sdo.wallpaper.R;
import org.valnevo.sdo.wallpaper.SDO_WallpaperService;

/**
 * Each screen opens with its layout and shows its views. StartActivity's store page, About, Help
 * and the stored-values screen open in their job tests (LaunchTest, ViewerTest, SettingsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() throws Exception {
        Engines.reset();
    }

    private static void assertShown(android.app.Activity activity, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            assertNotNull(activity.getResources().getResourceEntryName(id), view);
            assertEquals(View.VISIBLE, view.getVisibility());
        }
    }

    @Test
    public void setupShowsItsSwitchesAndButtons() {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        assertShown(activity, R.id.setup_setWallpaperCheckBox, R.id.setup_oneTimeDataCheckBox,
                R.id.setup_dataAlwaysCheckBox, R.id.setup_sunButton, R.id.setup_laterButton);
    }

    @Test
    public void mainShowsTheViewerOfItsBrowserFragment() throws Exception {
        // one stored image: the viewer then asks for no download that would outlive the test
        Host.writeImages(Host.storage(1000), "0171", 1, 1_700_000_000_000L);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertShown(activity, R.id.toolbar, R.id.browser_sunView, R.id.browser_progressBar,
                R.id.browser_first_button, R.id.browser_fast_rev_button, R.id.browser_rev_button,
                R.id.browser_stop_button, R.id.browser_fwd_button, R.id.browser_fast_fwd_button,
                R.id.browser_last_button);
    }

    @Test
    public void settingsHostsTheSettingsFragment() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
        assertTrue(fragment instanceof SettingsFragment);
        assertShown(activity, R.id.settings_okButton);
    }

    @Test
    public void wallpaperServiceCreatesAnEngine() {
        SDO_WallpaperService service = Robolectric.setupService(SDO_WallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        assertNotNull(engine);
    }
}
