/*
 * Read-only diagnostic screen that shows the stored wallpaper and telescope settings as text.
 * onCreate builds a WallpaperSettings from the default shared preferences and the app resources,
 * takes the TelescopeSettings from it, binds each TextView by id, and then calls populateViews,
 * which copies each getter's current value into its view. The order matters: the settings objects
 * and all views must be assigned before populateViews runs, or it fails with a
 * NullPointerException. Nothing is written back to the preferences; the OK button only finishes
 * the activity.
 */
package org.valnevo.sdo.wallpaper.ui;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.valnevo.sdo.wallpaper.R;
import org.valnevo.sdo.wallpaper.patch.TelescopeSettings;
import org.valnevo.sdo.wallpaper.patch.WallpaperSettings;

public class EditActivity extends AppCompatActivity {
    /**
     * Each TextView field mirrors one getter of WallpaperSettings or TelescopeSettings; it is
     * bound in onCreate and written only by populateViews.
     */
    private TextView lastFileNameView;
    private TextView activeTelescopeView;
    private TextView downloadResView;
    private TextView cadenceView;
    private TextView displaySpeedView;
    private TextView showProgressBarView;
    private TextView progressBarOffsetView;
    private TextView updateFrequencyView;
    private TextView updateWifiOnlyView;
    private TextView updateNeverView;
    private TextView eraseTimestampView;
    private TextView notifyView;
    private TextView storageLocationView;
    private TextView storageFilesView;
    private TextView storageBytesUsedView;
    private TextView storageReserveView;
    private TextView storageMaxView;
    private TextView oneTimeDataView;
    private TextView runOnceView;
    private Button okButton;
    /**
     * Default shared preferences for this context, read once in onCreate and handed to
     * WallpaperSettings, which supplies every value shown here.
     */
    private SharedPreferences preferences;
    private Resources resources;
    /**
     * The wallpaper settings object; status below is obtained from it, not built separately, so
     * both reflect the same preference snapshot.
     */
    private WallpaperSettings settings;
    private TelescopeSettings status;
    private TextView fileTagView;
    private TextView fphView;
    private TextView avgImageSizeView;
    private TextView estStorageFilesView;
    private TextView estStorageBytesUsedView;
    private TextView historyHoursView;
    private TextView lastUpdateMSView;
    private TextView lastUpdateUTCView;
    private TextView lastUpdateLocalView;
    private TextView lastUpdateFilesAddedView;
    private TextView lastUpdateFilesRemovedView;
    private TextView lastAttemptResultView;
    private TextView lastAttemptMSView;
    private TextView lastAttemptUTCView;
    private TextView lastAttemptLocalView;
    private TextView firstFileNameView;

    /**
     * Takes a one-time snapshot: the views are filled once per onCreate and are not refreshed if
     * the preferences change while the screen is open.
     */
    private void populateViews() {
        /*
         * Telescope settings
         */
        fileTagView.setText(status.getFileTag());
        // String.valueOf turns numeric and boolean getter results into text; passing an int
        // straight to setText would make TextView treat it as a string resource id instead.
        fphView.setText(String.valueOf(status.getFph()));
        avgImageSizeView.setText(String.valueOf(status.getAvgImageSize()));
        estStorageFilesView.setText(String.valueOf(status.getEstStorageFiles()));
        estStorageBytesUsedView.setText(String.valueOf(status.getEstStorageBytesUsed()));
        historyHoursView.setText(String.valueOf(status.getHistoryHours()));

        // Each last update is shown three ways: the raw millisecond value plus the UTC and local
        // text forms the telescope settings provide.
        lastUpdateMSView.setText(String.valueOf(status.getLastUpdateMS()));
        lastUpdateUTCView.setText(status.getLastUpdateUTC());
        lastUpdateLocalView.setText(status.getLastUpdateLocal());
        lastUpdateFilesAddedView.setText(String.valueOf(status.getFilesAdded()));
        lastUpdateFilesRemovedView.setText(String.valueOf(status.getFilesRemoved()));

        // The last attempt result is shown through String.valueOf, so whatever value the getter
        // returns appears as its plain text form, with no mapping to a message.
        lastAttemptResultView.setText(String.valueOf(status.getLastAttemptResult()));
        lastAttemptMSView.setText(String.valueOf(status.getLastAttemptMS()));
        lastAttemptUTCView.setText(status.getLastAttemptUTC());
        lastAttemptLocalView.setText(status.getLastAttemptLocal());

        firstFileNameView.setText(status.getFirstFileName());
        lastFileNameView.setText(status.getLastFileName());
        /*
         * Wallpaper settings
         */
        activeTelescopeView.setText(settings.getTelescope());
        downloadResView.setText(String.valueOf(settings.getDownloadRes()));
        cadenceView.setText(String.valueOf(settings.getCadence()));
        displaySpeedView.setText(String.valueOf(settings.getDisplaySpeed()));
        showProgressBarView.setText(String.valueOf(settings.getShowProgressBar()));
        progressBarOffsetView.setText(String.valueOf(settings.getProgressBarOffset()));
        updateFrequencyView.setText(String.valueOf(settings.getUpdateFrequency()));
        updateWifiOnlyView.setText(String.valueOf(settings.getUpdateWifiOnly()));
        updateNeverView.setText(String.valueOf(settings.getUpdateNever()));
        eraseTimestampView.setText(String.valueOf(settings.getEraseTimestamp()));
        notifyView.setText(String.valueOf(settings.getNotify()));
        storageLocationView.setText(settings.getStorageLocation());
        storageFilesView.setText(String.valueOf(settings.getStorageFiles()));
        storageBytesUsedView.setText(String.valueOf(settings.getStorageBytesUsed()));
        storageReserveView.setText(String.valueOf(settings.getStorageReserve()));
        storageMaxView.setText(String.valueOf(settings.getStorageMax()));
        oneTimeDataView.setText(String.valueOf(settings.getOneTimeData()));
        runOnceView.setText(String.valueOf(settings.getRunOnce()));
    }

    /**
     * Setup order here is preferences and resources, then layout, then settings objects, then view
     * lookups, then populateViews; each step depends on the ones before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The layout must be inflated before the findViewById calls below, otherwise every lookup
        // returns null.
        setContentView(R.layout.edit_holder);

        // Dereferences the support action bar directly, so the theme must supply one or this
        // throws.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_launcher_4_text2);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        setTitle(R.string.edit_view_title);
        /*
         * Create the wallpaper settings and telescope settings objects used by this activity
         */
        settings = new WallpaperSettings(preferences, resources);
        status = settings.getTelescopeSettings();
        /*
         * Find all the view components that we need to update
         */
        fileTagView = (TextView) findViewById(R.id.edit_fileTag);
        fphView = (TextView) findViewById(R.id.edit_fph);
        avgImageSizeView = (TextView) findViewById(R.id.edit_avgImageSize);
        estStorageFilesView = (TextView) findViewById(R.id.edit_estStorageFiles);
        estStorageBytesUsedView = (TextView) findViewById(R.id.edit_estStorageBytesUsed);
        historyHoursView = (TextView) findViewById(R.id.edit_historyHours);

        lastUpdateMSView = (TextView) findViewById(R.id.edit_lastUpdateMS);
        lastUpdateUTCView = (TextView) findViewById(R.id.edit_lastUpdateUTC);
        lastUpdateLocalView = (TextView) findViewById(R.id.edit_lastUpdateLocal);
        lastUpdateFilesAddedView = (TextView) findViewById(R.id.edit_lastUpdateFilesAdded);
        lastUpdateFilesRemovedView = (TextView) findViewById(R.id.edit_lastUpdateFilesRemoved);

        lastAttemptResultView = (TextView) findViewById(R.id.edit_lastAttemptResult);
        lastAttemptMSView = (TextView) findViewById(R.id.edit_lastAttemptMS);
        lastAttemptUTCView = (TextView) findViewById(R.id.edit_lastAttemptUTC);
        lastAttemptLocalView = (TextView) findViewById(R.id.edit_lastAttemptLocal);

        firstFileNameView = (TextView) findViewById(R.id.edit_firstFileName);
        lastFileNameView = (TextView) findViewById(R.id.edit_lastFileName);

        activeTelescopeView = (TextView) findViewById(R.id.edit_activeTelescope);
        downloadResView = (TextView) findViewById(R.id.edit_downloadRes);
        cadenceView = (TextView) findViewById(R.id.edit_cadence);
        displaySpeedView = (TextView) findViewById(R.id.edit_displaySpeed);
        showProgressBarView = (TextView) findViewById(R.id.edit_showProgressBar);
        progressBarOffsetView = (TextView) findViewById(R.id.edit_progressBarOffset);
        updateFrequencyView = (TextView) findViewById(R.id.edit_updateFrequency);
        updateWifiOnlyView = (TextView) findViewById(R.id.edit_updateWifiOnly);
        updateNeverView = (TextView) findViewById(R.id.edit_updateNever);
        eraseTimestampView = (TextView) findViewById(R.id.edit_eraseTimestamp);
        notifyView = (TextView) findViewById(R.id.edit_notify);
        storageLocationView = (TextView) findViewById(R.id.edit_storageLocation);
        storageFilesView = (TextView) findViewById(R.id.edit_storageFiles);
        storageBytesUsedView = (TextView) findViewById(R.id.edit_storageBytesUsed);
        storageReserveView = (TextView) findViewById(R.id.edit_storageReserve);
        storageMaxView = (TextView) findViewById(R.id.edit_storageMax);
        oneTimeDataView = (TextView) findViewById(R.id.edit_oneTimeData);
        runOnceView = (TextView) findViewById(R.id.edit_runOnce);
        /*
         * Update the textViews with the appropriate settings
         */
        populateViews();
        /*
         * Find and manage the OK button
         */
        okButton = (Button) findViewById(R.id.edit_okButton);
        // The button carries no save logic because this screen only displays values.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing simply returns to the launching activity; nothing has been changed.
                finish();
            }
        });
    }
}
