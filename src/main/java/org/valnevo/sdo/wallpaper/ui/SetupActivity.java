/*
 * First-run setup screen: two linked switches edit the mobile-data options of WallpaperSettings
 * and save on every change, while a third switch decides whether the main button opens the system
 * live-wallpaper picker or MainActivity. Both are launched for a result, and onActivityResult
 * marks setup as done through applySetup and closes the screen when MainActivity returns or when
 * this app's wallpaper is now active. The static helpers compare the active live wallpaper's
 * package with this app's own.
 */
package org.valnevo.sdo.wallpaper.ui;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import org.valnevo.sdo.wallpaper.R;
import org.valnevo.sdo.wallpaper.SDO_WallpaperService;
import org.valnevo.sdo.wallpaper.patch.WallpaperSettings;

public class SetupActivity extends AppCompatActivity {
    private static final String NAME = "SetupActivity";
    private static final String LOG_TAG = "SDO:" + NAME;

    private WallpaperSettings settings;

    private SharedPreferences preferences;

    private Resources resources;

    private SwitchCompat oneTimeDataSwitch;

    private SwitchCompat dataAlwaysSwitch;

    private SwitchCompat setWallpaperSwitch;

    private Button sunButton;

    private Button laterButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resources
        resources = getResources();
        // Settings
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The upgrade step runs on the raw preferences before the WallpaperSettings wrapper is
        // built over them.
        WallpaperSettings.upgradeIfNeeded(this, preferences);
        settings = new WallpaperSettings(preferences, resources);
        settings.setCaching(true);

        setContentView(R.layout.setup_holder);

        setTitle(R.string.setup_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_launcher_4_text2);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        setWallpaperSwitch = (SwitchCompat) findViewById(R.id.setup_setWallpaperCheckBox);
        oneTimeDataSwitch = (SwitchCompat) findViewById(R.id.setup_oneTimeDataCheckBox);
        // State is loaded before the listener is attached, so filling in the switch does not
        // trigger a save.
        oneTimeDataSwitch.setChecked(settings.getOneTimeData());
        oneTimeDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching one-time data off also turns data-always off; that setChecked fires
                // the other listener when the state changes, which saves again.
                if (!isChecked)
                    dataAlwaysSwitch.setChecked(false);
                saveSettings();
            }
        });
        dataAlwaysSwitch = (SwitchCompat) findViewById(R.id.setup_dataAlwaysCheckBox);
        // Inverted mapping: the switch shows data on any network while the setting stores Wi-Fi
        // only, so checked means updateWifiOnly is false.
        dataAlwaysSwitch.setChecked(!settings.getUpdateWifiOnly());
        dataAlwaysSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking data-always forces one-time data on; together with the listener above,
                // data-always is never left on while one-time data is off.
                if (isChecked)
                    oneTimeDataSwitch.setChecked(true);
                saveSettings();
            }
        });

        laterButton = (Button)findViewById(R.id.setup_laterButton);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling applySetup, so the run-once flag is not set here.
                finish();
            }
        });

        sunButton = (Button)findViewById(R.id.setup_sunButton);
        sunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseWallpaper();
            }
        });
    }

    /**
     * True only when the active live wallpaper comes from this app's own package.
     */
    public static boolean isWallpaperSet(Context context) {
        if (getWallpaperPackageName(context).equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static String getWallpaperPackageName(Context context) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        WallpaperInfo wallpaperInfo = manager.getWallpaperInfo();
        // With no live wallpaper active, getWallpaperInfo gives null and an empty string is
        // returned, so the package comparison in isWallpaperSet fails.
        return wallpaperInfo != null ? wallpaperInfo.getPackageName() : "";
    }

    /**
     * Writes both switch states together, whichever switch changed, then commits them.
     */
    private void saveSettings() {
        settings.setOneTimeData(oneTimeDataSwitch.isChecked());
        settings.setUpdateWifiOnly(!dataAlwaysSwitch.isChecked());
        settings.commitEdits();
    }

    /**
     * Sets the run-once flag that StartActivity.continueToApp reads to send later launches to
     * MainActivity instead of this screen.
     */
    private void applySetup() {
        settings.setRunOnce(true);
        settings.commitEdits();
    }

    private void chooseWallpaper() {
        if (setWallpaperSwitch.isChecked())
            startLiveWallpaperPicker();
        else
            startMainActivity();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 2);
    }

    /**
     * On API 16 and up the picker opens with this app's SDO_WallpaperService preselected; older
     * versions only get the general live-wallpaper chooser, where the user must find it.
     */
    private void startLiveWallpaperPicker() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, SDO_WallpaperService.class));
        } else {
            intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * resultCode is ignored: returning from MainActivity (request 2) always completes setup, while
     * the picker (request 1) counts only if isWallpaperSet now holds; otherwise, e.g. after a
     * cancelled picker, this screen stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 2 ||
                (requestCode == 1 && isWallpaperSet(this))) {
            applySetup();
            finish();
        }
    }
}
