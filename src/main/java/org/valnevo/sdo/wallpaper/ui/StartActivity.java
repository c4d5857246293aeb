/*
 * Launch gate: builds whose package name contains .debug, or that were installed by the installer
 * package named in isStoreOrDebugBuild, must hold external-storage write permission before the app
 * continues, while other installs see a screen with a button to the store listing. continueToApp
 * then routes to MainActivity once setup has run, or to SetupActivity otherwise, and closes this
 * activity. A denied permission shows a toast and closes the activity.
 */
package org.valnevo.sdo.wallpaper.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import org.valnevo.sdo.wallpaper.R;
import org.valnevo.sdo.wallpaper.patch.WallpaperSettings;

public class StartActivity extends AppCompatActivity {
    private static final String NAME = "StartActivity";
    private static final String LOG_TAG = "SDO:" + NAME;

    private WallpaperSettings settings;
    private SharedPreferences preferences;
    private Resources resources;

    private Button getItButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isStoreOrDebugBuild()) {
            requestStoragePermission();
        } else {
            setContentView(R.layout.start_activity);

            getItButton = (Button)findViewById(R.id.start_getit_button);
            getItButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drops .debug so a debug build links to the release listing, e.g. a.b.debug
                    // becomes a.b.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName().replace(".debug", ""));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(StartActivity.this, getText(R.string.action_rate_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void startSetupActivity() {
        Intent intent = new Intent(this, SetupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int RC_HANDLE_EXT_STORAGE_PERM = 0;

    private void requestStoragePermission() {
        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // When the permission is already granted, no prompt or toast appears and the app continues
        // at once.
        if (!hasPermission(storagePermission)) {
            String[] permissions = new String[]{storagePermission};
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_EXT_STORAGE_PERM);
        } else {
            continueToApp();
        }
    }

    private boolean isStoreOrDebugBuild() {
        String packageName = getPackageName();
        // The installer name can be null, so it is checked before equals; && binds tighter than
        // ||, so a .debug package passes whatever its installer.
        String installerPackageName = getPackageManager().getInstallerPackageName(packageName);
        return packageName.contains(".debug")
                || installerPackageName != null && installerPackageName.equals("com.android.vending");
    }

    /**
     * Picks the next screen from the run-once flag set by SetupActivity.applySetup; finish removes
     * this activity so going back does not return here.
     */
    public void continueToApp() {
        // Resources
        resources = getResources();

        // Settings
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        WallpaperSettings.upgradeIfNeeded(this, preferences);
        settings = new WallpaperSettings(preferences, resources);
        settings.setCaching(true);

        if (settings.getRunOnce())
            startMainActivity();
        else
            startSetupActivity();

        finish();
    }

    public void showStoragePermissionToast() {
        Toast.makeText(this, this.getResources().getString(R.string.start_toast_storage_permission), Toast.LENGTH_LONG).show();
    }

    public void showStoragePermissionDeniedToast() {
        Toast.makeText(this, this.getResources().getString(R.string.start_toast_storage_no_permission), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as denial; the request
        // code is checked only on the grant path, so any denial shows the toast and finishes.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == RC_HANDLE_EXT_STORAGE_PERM) {
                showStoragePermissionToast();
                continueToApp();
            }
        } else {
            showStoragePermissionDeniedToast();
            finish();
        }
    }
}
