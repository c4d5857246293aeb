/*
 * Robolectric tests of StartActivity and SetupActivity. On launch, StartActivity checks the
 * installer package: without the store it shows a get-it button, and with it it asks for
 * WRITE_EXTERNAL_STORAGE. Once granted, it starts SetupActivity on the first run or MainActivity
 * once pref_runOnce is set, then finishes itself. The setup tests check how the two data switches
 * hold each other and which preferences they save. They also check that pref_runOnce turns true
 * only when setup ends through the sun button, never through the later button. All tests share the
 * default preferences, the reset Engines and Robolectric's package manager.
 */
package org.valnevo.sdo.wallpaper.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.valnevo.sdo.wallpaper.Engines;
import org.valnevo.sdo.wallpaper.Host;
import org.valnevo.sdo.wallpaper.R;
import org.valnevo.sdo.wallpaper.SDO_WallpaperService;

/** The launcher's install-source check and storage permission, and the first-run setup. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Must be the application id, because both the installer lookup and the market URI are keyed
     * on it.
     */
    private static final String PACKAGE = "org.valnevo.sdo.wallpaper";
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Engines.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Test code only: the installer is set to the store, as a store install would have it. */
    private static void installFromStore() {
        // With the store set as installer, launch takes the permission path instead of showing the
        // get-it button.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(PACKAGE, "com.android.vending");
    }

    private static StartActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PACKAGE, StartActivity.class.getName());
        // setup() runs the whole start lifecycle, so the install check and any permission request
        // have happened before the activity is returned.
        return Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
    }

    @Test
    public void outsideAStoreInstallGetItOpensTheStoreListing() {
        // With activity checks on, starting an intent that nothing resolves throws. The first
        // click therefore meets no store and shows the rate-error toast, and writes no preference.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        StartActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_getit_button).getVisibility());
        activity.findViewById(R.id.start_getit_button).performClick();
        assertEquals(activity.getString(R.string.action_rate_error), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getAll().isEmpty());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registering a store activity for the market URI lets the second click start it with that
        // exact data.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
        activity.findViewById(R.id.start_getit_button).performClick();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aStoreInstallAsksForStorageAndGrantedOpensSetup() {
        installFromStore();
        StartActivity activity = launch();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The permission callback is invoked directly with a granted result, as the system would
        // after the request above. A toast is shown, pref_vesionCode is stored as 1, SetupActivity
        // starts and the launcher finishes.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.start_toast_storage_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("pref_vesionCode", 0));
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onceSetUpAGrantedStartOpensTheViewerAndDeniedCloses() {
        installFromStore();
        prefs.edit().putBoolean("pref_runOnce", true).commit();
        // With the permission already granted and setup done, no request is needed, and launch
        // goes straight to MainActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity activity = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = launch();
        // A denied result shows the no-permission toast and closes the launcher without starting
        // anything.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.start_toast_storage_no_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setupDataSwitchesKeepTheirRuleAndAreSaved() {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        for (int id : new int[] {R.id.setup_setWallpaperCheckBox, R.id.setup_oneTimeDataCheckBox,
                R.id.setup_dataAlwaysCheckBox, R.id.setup_sunButton, R.id.setup_laterButton}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        SwitchCompat oneTime = activity.findViewById(R.id.setup_oneTimeDataCheckBox);
        SwitchCompat always = activity.findViewById(R.id.setup_dataAlwaysCheckBox);
        // Turning on the always switch also turns on the one-time switch, stores pref_oneTimeData
        // true and clears Wi-Fi-only. Always thus implies one-time.
        always.setChecked(true);
        assertTrue(oneTime.isChecked());
        assertTrue(prefs.getBoolean("pref_oneTimeData", false));
        assertFalse(prefs.getBoolean("pref_updateWifiOnly", true));

        // The rule holds in reverse: turning off one-time also turns off always and sets
        // Wi-Fi-only back to true.
        oneTime.setChecked(false);
        assertFalse(always.isChecked());
        assertFalse(prefs.getBoolean("pref_oneTimeData", true));
        assertTrue(prefs.getBoolean("pref_updateWifiOnly", false));

        // Later closes setup but leaves pref_runOnce false, so the next launch shows setup again.
        activity.findViewById(R.id.setup_laterButton).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(prefs.getBoolean("pref_runOnce", false));
    }

    @Test
    public void sunOpensThePickerAndSetupIsDoneOnceThisWallpaperIsActive() throws Exception {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        activity.findViewById(R.id.setup_sunButton).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(activity, SDO_WallpaperService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // A cancelled picker result, while this wallpaper is not active, keeps setup open for
        // another try.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        // After Host marks this wallpaper as the live one, an OK result from a second picker
        // finishes setup and sets pref_runOnce.
        Host.setLiveWallpaper();
        activity.findViewById(R.id.setup_sunButton).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getBoolean("pref_runOnce", false));
    }

    @Test
    public void sunWithoutTheWallpaperOpensTheViewerAndComingBackEndsSetup() {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        ((SwitchCompat) activity.findViewById(R.id.setup_setWallpaperCheckBox)).setChecked(false);
        activity.findViewById(R.id.setup_sunButton).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), viewer.getComponent().getClassName());
        shadowOf(activity).receiveResult(viewer, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getBoolean("pref_runOnce", false));
    }
}
