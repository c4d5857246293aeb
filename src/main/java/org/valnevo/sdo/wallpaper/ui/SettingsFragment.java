/*
 * Android settings screen for the wallpaper: it loads the preference hierarchy, wraps the stored
 * values in WallpaperSettings and its TelescopeSettings, and rewrites each preference summary from
 * those values. onStart refreshes every summary, and while the fragment is resumed,
 * onSharedPreferenceChanged sends each changed key through refreshPreference to the matching
 * updater. The seven numeric preferences are checked by validateNumberPreference before a value is
 * stored. Changing the storage location or pressing delete leads to a confirmation dialog and then
 * to MoveDataTask or DeleteDataTask, which work off the UI thread behind a progress dialog. The
 * fields previousLocation and moveInProgress carry the state of a move between the listener, the
 * dialogs and the task.
 */
package org.valnevo.sdo.wallpaper.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import org.valnevo.sdo.wallpaper.R;
import org.valnevo.sdo.wallpaper.component.EnableListPreference;
import org.valnevo.sdo.wallpaper.component.EnableListPreferenceDialog;
import org.valnevo.sdo.wallpaper.component.ImageListPreference;
import org.valnevo.sdo.wallpaper.component.ImageListPreferenceDialog;
import org.valnevo.sdo.wallpaper.component.NumberPickerPreference;
import org.valnevo.sdo.wallpaper.component.NumberPickerPreferenceDialog;
import org.valnevo.sdo.wallpaper.patch.TelescopeSettings;
import org.valnevo.sdo.wallpaper.patch.WallpaperSettings;
import org.valnevo.sdo.wallpaper.support.DateUtils;
import org.valnevo.sdo.wallpaper.support.StorageUtils;

/**
 * Listens to its own shared preferences: onResume registers it and onPause unregisters it, so
 * summaries follow changes only while the fragment is resumed.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String SIMPLE_NAME = SettingsFragment.class.getSimpleName();
    /**
     * Prefix plus class name; buildErrorDialog logs exception messages under this tag.
     */
    private static final String LOG_TAG = "SDO:" + SIMPLE_NAME;

    /**
     * Unit formats used by formatBytes, with units in steps of 1000. Bytes are shown as whole
     * numbers and every larger unit with two decimals, with thousands grouped.
     */
    private static final DecimalFormat BYTES_FORMAT = new DecimalFormat("#,##0 bytes");
    private static final DecimalFormat KB_FORMAT = new DecimalFormat("#,##0.00 KB");
    private static final DecimalFormat MB_FORMAT = new DecimalFormat("#,##0.00 MB");
    private static final DecimalFormat GB_FORMAT = new DecimalFormat("#,##0.00 GB");
    private static final DecimalFormat TB_FORMAT = new DecimalFormat("#,##0.00 TB");
    private static final DecimalFormat PB_FORMAT = new DecimalFormat("#,##0.00 PB");

    // The SharedPreferences storing all of the preferences.
    private SharedPreferences sharedPreferences;
    // The root preference screen.
    private PreferenceScreen screen;
    /**
     * Built in onCreatePreferences with caching switched on. In this class every group of setter
     * calls on it ends with commitEdits.
     */
    private WallpaperSettings settings;
    /**
     * Replaced by a new instance in onSharedPreferenceChanged whenever the active telescope
     * changes, so read it from this field each time rather than holding an older reference.
     */
    private TelescopeSettings telescopeSettings;

    /**
     * The location the data is taken to live in. onStart sets it, and so do a finished move and a
     * move refused for an unwritable source. MoveDataTask copies from it, DeleteDataTask deletes
     * under it, and cancelMove writes it back into the location list.
     */
    private String previousLocation;
    /**
     * While true, further pref_storageLocation changes do not open another move confirmation. This
     * includes the change that cancelMove causes when it restores previousLocation, because
     * cancelMove clears the flag only after that write.
     */
    private boolean moveInProgress;

    /**
     * This section declares preferences referenced from Java.
     */
    private ImageListPreference telescopePref;
    private NumberPickerPreference historyHoursPref;
    private NumberPickerPreference displaySpeedPref;
    private SwitchPreferenceCompat showProgressBarPref;
    private NumberPickerPreference progressBarOffsetPref;
    private SwitchPreferenceCompat eraseTimestampPref;
    private SwitchPreferenceCompat notifyPref;
    private NumberPickerPreference cadencePref;
    private SwitchPreferenceCompat updateNeverPref;
    private SwitchPreferenceCompat updateWifiOnlyPref;
    private NumberPickerPreference updateFrequencyPref;
    private Preference lastUpdatePref;
    private Preference lastAttemptPref;
    private Preference nextAttemptPref;
    private EnableListPreference storageLocationPref;
    private Preference storageDisplayPref;
    private NumberPickerPreference storageReservePref;
    private NumberPickerPreference storageMaxPref;
    private Preference deleteDataPref;

    private Resources resources;

    /**
     * Accepts only non-empty strings of ASCII digits, so "", "-5" and "12a" all throw. The length
     * check is needed because the pattern \d* alone also matches an empty string. A digit string
     * too large for an int, such as "99999999999", still throws from parseInt; the caller catches
     * any Exception and shows the same toast.
     */
    private int parseNumber(Object newValue) throws Exception {
        if (newValue == null || newValue.toString().length() <= 0
                || !newValue.toString().matches("\\d*")) {
            throw new Exception();
        }

        return Integer.parseInt(newValue.toString());
    }

    /**
     * Chooses the unit by the absolute value, so negative inputs keep their sign, e.g. -2500 gives
     * "-2.50 KB". Likewise 1,536,000 is at least 1,000,000, so it is divided to 1.536 and shown as
     * "1.54 MB", while 999 stays "999 bytes".
     */
    private String formatBytes(long value) {
        DecimalFormat format;
        // Kept as a double so that the divisions below keep fractions instead of truncating as
        // long division would.
        double scaled = value;
        if (Math.abs(value) >= 1_000_000_000_000_000L) {
            format = PB_FORMAT;
            scaled /= 1_000_000_000_000_000L;
        } else if (Math.abs(value) >= 1_000_000_000_000L) {
            format = TB_FORMAT;
            scaled /= 1_000_000_000_000L;
        } else if (Math.abs(value) >= 1_000_000_000L) {
            format = GB_FORMAT;
            scaled /= 1_000_000_000L;
        } else if (Math.abs(value) >= 1_000_000L) {
            format = MB_FORMAT;
            scaled /= 1_000_000L;
        } else if (Math.abs(value) >= 1_000L) {
            format = KB_FORMAT;
            scaled /= 1_000L;
        } else {
            format = BYTES_FORMAT;
        }

        return format.format(scaled);
    }

    /**
     * The file count is cadence times history, and the byte total is that count times
     * imageSize*1000. For example, size 500, cadence 4 and history 24 give 96 files and 96 *
     * 500,000 = 48,000,000 bytes. Both results are committed to telescopeSettings, where
     * updateHistoryHoursSummary reads them back.
     */
    private void estimateStorage(int imageSize, int cadence, int history) {
        int estimatedFiles = cadence * history;
        long estimatedBytes = estimatedFiles * ((long) imageSize * 1000);

        telescopeSettings.setEstStorageFiles(estimatedFiles);
        telescopeSettings.setEstStorageBytesUsed(estimatedBytes);
        telescopeSettings.commitEdits();
    }

    /**
     * Shows a non-cancelable dialog built by buildErrorDialog. This must run on the UI thread,
     * which is why the background tasks reach it through runOnUiThread.
     */
    private void showError(final int message, Exception e) {
        AlertDialog dialog = buildErrorDialog(message, e);
        dialog.show();
    }

    /**
     * Returning false rejects the change, so the stored value stays as it was. A value that does
     * not parse gets a generic toast. A value for a known numeric preference is checked against
     * its inclusive min and max integer resources, and the toast then names min, max and default.
     */
    private boolean validateNumberPreference(Preference preference, Object newValue) {
        int intValue;

        try {
            intValue = parseNumber(newValue);
        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.error_numeric), Toast.LENGTH_LONG).show();
            return false;
        }

        String errorMsg;
        Object[] args;
        // Matches by reference, which works because these fields hold the same Preference objects
        // that the framework passes to the listener.
        if (preference == historyHoursPref) {
            if (intValue >= resources.getInteger(R.integer.pref_historyHours_min)
                    && intValue <= resources.getInteger(R.integer.pref_historyHours_max)) {
                return true;
            } else {
                errorMsg = getString(R.string.error_numeric_historyHoursPref);
                args = new Object[]{resources.getInteger(R.integer.pref_historyHours_min),
                        resources.getInteger(R.integer.pref_historyHours_max),
                        resources.getInteger(R.integer.pref_historyHours_default)};
            }
        } else if (preference == progressBarOffsetPref) {
            if (intValue >= resources.getInteger(R.integer.pref_progressBarOffset_min)
                    && intValue <= resources.getInteger(R.integer.pref_progressBarOffset_max)) {
                return true;
            } else {
                errorMsg = getString(R.string.error_numeric_progressBarOffsetPref);
                args = new Object[]{resources.getInteger(R.integer.pref_progressBarOffset_min),
                        resources.getInteger(R.integer.pref_progressBarOffset_max),
                        resources.getInteger(R.integer.pref_progressBarOffset_default)};
            }
        } else if (preference == cadencePref) {
            if (intValue >= resources.getInteger(R.integer.pref_cadence_min)
                    && intValue <= resources.getInteger(R.integer.pref_cadence_max)) {
                return true;
            } else {
                errorMsg = getString(R.string.error_numeric_cadencePref);
                args = new Object[]{resources.getInteger(R.integer.pref_cadence_min),
                        resources.getInteger(R.integer.pref_cadence_max),
                        resources.getInteger(R.integer.pref_cadence_default)};
            }
        } else if (preference == displaySpeedPref) {
            if (intValue >= resources.getInteger(R.integer.pref_displaySpeed_min)
                    && intValue <= resources.getInteger(R.integer.pref_displaySpeed_max)) {
                return true;
            } else {
                errorMsg = getString(R.string.error_numeric_displaySpeedPref);
                args = new Object[]{resources.getInteger(R.integer.pref_displaySpeed_min),
                        resources.getInteger(R.integer.pref_displaySpeed_max),
                        resources.getInteger(R.integer.pref_displaySpeed_default)};
            }
        } else if (preference == updateFrequencyPref) {
            if (intValue >= resources.getInteger(R.integer.pref_updateFrequency_min)
                    && intValue <= resources.getInteger(R.integer.pref_updateFrequency_max)) {
                return true;
            } else {
                errorMsg = getString(R.string.error_numeric_updateFrequencyPref);
                args = new Object[]{resources.getInteger(R.integer.pref_updateFrequency_min),
                        resources.getInteger(R.integer.pref_updateFrequency_max),
                        resources.getInteger(R.integer.pref_updateFrequency_default)};
            }
        } else if (preference == storageReservePref) {
            if (intValue >= resources.getInteger(R.integer.pref_storageReserve_min)
                    && intValue <= resources.getInteger(R.integer.pref_storageReserve_max)) {
                return true;
            } else {
                errorMsg = getString(R.string.error_numeric_storageReservePref);
                args = new Object[]{resources.getInteger(R.integer.pref_storageReserve_min),
                        resources.getInteger(R.integer.pref_storageReserve_max),
                        resources.getInteger(R.integer.pref_storageReserve_default)};
            }
        } else if (preference == storageMaxPref) {
            if (intValue >= resources.getInteger(R.integer.pref_storageMax_min)
                    && intValue <= resources.getInteger(R.integer.pref_storageMax_max)) {
                return true;
            } else {
                errorMsg = getString(R.string.error_numeric_storageMaxPref);
                args = new Object[]{resources.getInteger(R.integer.pref_storageMax_min),
                        resources.getInteger(R.integer.pref_storageMax_max),
                        resources.getInteger(R.integer.pref_storageMax_default)};
            }
        } else {
            // Each of the seven preferences given this validator in onCreatePreferences has a
            // branch above, so this branch only accepts other preferences, once their value
            // parses.
            return true;
        }

        // Each error string is a format taking min, max and default in that order, matching how
        // args is built above. For example, bounds 1 and 72 with default 24 fill it as 1, 72, 24.
        errorMsg = String.format(errorMsg, args);
        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();

        return false;
    }

    /**
     * The reserve is stored in megabytes, so 250 becomes 250,000,000 bytes and "250.00 MB". The
     * storage display is refreshed as well, because its free-space figure subtracts the reserve.
     */
    private void updateStorageReserveSummary() {
        String summary = String.format(getString(R.string.pref_storageReserve_summary),
                formatBytes(settings.getStorageReserve() * 1_000_000L));

        storageReservePref.setSummary(summary);
        updateStorageDisplaySummary();
    }

    /**
     * Same megabyte scaling as the reserve, e.g. 2000 gives "2.00 GB". The storage display is
     * refreshed afterwards too.
     */
    private void updateStorageMaxSummary() {
        String summary = String.format(getString(R.string.pref_storageMax_summary),
                formatBytes(settings.getStorageMax() * 1_000_000L));

        storageMaxPref.setSummary(summary);
        updateStorageDisplaySummary();
    }

    private void onDeleteCancelled() {

    }

    /**
     * Puts the old path back into the list. setValue stores it and raises a location change while
     * moveInProgress is still true, so that change refreshes the summary without asking to move
     * again.
     */
    private void cancelMove() {
        storageLocationPref.setValue(previousLocation);
        moveInProgress = false;
    }

    /**
     * The summary is the display entry of the selected telescope. The storage estimate is then
     * recomputed from the current telescopeSettings before the history summary is rebuilt from it.
     */
    private void refreshTelescopeSummary() {
        String newValue = telescopePref.getEntry().toString();

        telescopePref.setSummary(newValue);
        estimateStorage(telescopeSettings.getAvgImageSize(),
                telescopeSettings.getFph(), telescopeSettings.getHistoryHours());
        updateHistoryHoursSummary();
    }

    /**
     * Recomputes the estimate and the history summary without touching the telescope summary. The
     * listener uses this path for pref_historyHours.
     */
    private void refreshHistoryEstimate() {
        estimateStorage(telescopeSettings.getAvgImageSize(),
                telescopeSettings.getFph(), telescopeSettings.getHistoryHours());
        updateHistoryHoursSummary();
    }

    /**
     * Reads the stored estimate rather than computing one, so estimateStorage must run first for
     * the numbers to be current. Days are hours / 24 as a float, so 36 hours shows as 1.5 days.
     */
    private void updateHistoryHoursSummary() {
        String summaryN = getString(R.string.pref_historyHours_summary_N);
        String summaryEst = getString(R.string.pref_historyHours_summary_estimate);

        String newValue = "";
        int historyHours = telescopeSettings.getHistoryHours();
        float historyDays = historyHours / 24f;
        int estimatedFiles = telescopeSettings.getEstStorageFiles();
        long estimatedBytes = telescopeSettings.getEstStorageBytesUsed();

        // summaryN takes hours then days, and summaryEst takes the formatted byte total then the
        // file count.
        newValue += String.format(summaryN, historyHours, historyDays);
        newValue += "\n" + String.format(summaryEst, formatBytes(estimatedBytes), estimatedFiles);

        historyHoursPref.setSummary(newValue);
    }

    /**
     * Cadences 1, 2 and 3 each have their own wording. Any other value, including 0, uses the N
     * string, and every choice receives the cadence as its argument.
     */
    private void updateCadenceSummary() {
        int cadence = settings.getCadence();
        String summary = String.format(getString(
                cadence == 1 ? R.string.pref_cadence_summary_1
                : cadence == 2 ? R.string.pref_cadence_summary_2
                : cadence == 3 ? R.string.pref_cadence_summary_3
                : R.string.pref_cadence_summary_N),
                cadence);

        cadencePref.setSummary(summary);
    }

    private void updateDisplaySpeedSummary() {
        int displaySpeed = settings.getDisplaySpeed();
        String summary = String.format(getString(R.string.pref_displaySpeed_summary_N), displaySpeed);

        displaySpeedPref.setSummary(summary);
    }

    /**
     * The boolean only chooses between two fixed strings; no value is formatted in.
     */
    private void updateShowProgressBarSummary() {
        String summary = getString(settings.getShowProgressBar()
                    ? R.string.pref_showProgressBar_summary_true
                    : R.string.pref_showProgressBar_summary_false);

        showProgressBarPref.setSummary(summary);
    }

    private void updateProgressBarOffsetSummary() {
        int progressBarOffset = settings.getProgressBarOffset();
        String summary = String.format(getString(R.string.pref_progressBarOffset_summary_N),
                progressBarOffset);

        progressBarOffsetPref.setSummary(summary);
    }

    /**
     * A frequency of 1 takes the singular string and any other value the N string. The
     * next-attempt summary is refreshed too, because its time is the base time plus this many
     * hours.
     */
    private void updateUpdateFrequencySummary() {
        int updateFrequency = settings.getUpdateFrequency();
        String summary = String.format(getString(updateFrequency == 1
                ? R.string.pref_updateFrequency_summary_1
                : R.string.pref_updateFrequency_summary_N), updateFrequency);

        updateFrequencyPref.setSummary(summary);
        updateNextAttemptSummary();
    }

    private void updateWifiOnlySummary() {
        String summary = getString(settings.getUpdateWifiOnly()
                ? R.string.pref_updateWifiOnly_summary_true
                : R.string.pref_updateWifiOnly_summary_false);

        updateWifiOnlyPref.setSummary(summary);
    }

    /**
     * The next-attempt text depends on this switch, so it is rebuilt as well.
     */
    private void updateNeverSummary() {
        String summary = getString(settings.getUpdateNever()
                ? R.string.pref_updateNever_summary_true
                : R.string.pref_updateNever_summary_false);

        updateNeverPref.setSummary(summary);
        updateNextAttemptSummary();
    }

    private void updateEraseTimestampSummary() {
        String summary = getString(settings.getEraseTimestamp()
                ? R.string.pref_eraseTimestamp_summary_true
                : R.string.pref_eraseTimestamp_summary_false);

        eraseTimestampPref.setSummary(summary);
    }

    private void updateNotifySummary() {
        String summary = getString(settings.getNotify()
                ? R.string.pref_notify_summary_true
                : R.string.pref_notify_summary_false);

        notifyPref.setSummary(summary);
    }

    /**
     * A last-update time of 0 is treated as no update yet. Otherwise three lines follow: UTC time,
     * local time, and files added and removed. The data directory is then rescanned, so the stored
     * file and byte counts match what is on disk.
     */
    private void updateLastUpdateSummary() {
        String summary;

        if (telescopeSettings.getLastUpdateMS() == 0) {
            summary = getString(R.string.pref_lastUpdateDisplay_none);
        } else {
            String summary1 = getString(R.string.pref_lastUpdateDisplay_summary_1);
            String summary2 = getString(R.string.pref_lastUpdateDisplay_summary_2);
            String summary3 = getString(R.string.pref_lastUpdateDisplay_summary_3);

            summary = String.format(summary1, telescopeSettings.getLastUpdateUTC())
                    + "\n" + String.format(summary2, telescopeSettings.getLastUpdateLocal())
                    + "\n" + String.format(summary3,
                    telescopeSettings.getFilesAdded(), telescopeSettings.getFilesRemoved());
        }

        lastUpdatePref.setSummary(summary);
        recalculateStorageUsage(settings.getStorageLocation());
    }

    /**
     * Result 0 shows only the success text, without times. Any other recorded result, including 1,
     * shows both times plus the message that WallpaperSettings.resultMessageFor maps to that
     * result.
     */
    private void updateLastAttemptSummary() {
        String summary;
        int lastAttemptResult = telescopeSettings.getLastAttemptResult();

        // -1: never attempted, 0: last attempt succeeded
        if (lastAttemptResult == -1) {
            summary = getString(R.string.pref_lastAttemptDisplay_none);
        } else if (lastAttemptResult != 0) {
            String summary1 = getString(R.string.pref_lastAttemptDisplay_summary_1);
            String summary2 = getString(R.string.pref_lastAttemptDisplay_summary_2);

            summary = String.format(summary1, telescopeSettings.getLastAttemptUTC()) + "\n"
                    + String.format(summary2, telescopeSettings.getLastAttemptLocal()) + "\n"
                    + getString(WallpaperSettings.resultMessageFor(lastAttemptResult));
        } else {
            summary = getString(R.string.result_noError_ok);
        }

        lastAttemptPref.setSummary(summary);
    }

    /**
     * The branch order decides the text. An inactive wallpaper outranks everything. With updates
     * switched off, the text is the fatal one if the category is 12 and the update-never one
     * otherwise. With updates on, results -1 and 1 get fixed texts, and every other result gets a
     * computed time.
     */
    private void updateNextAttemptSummary() {
        String summary;
        int lastAttemptResult = telescopeSettings.getLastAttemptResult();
        int statusCategory = WallpaperSettings.statusCategory(lastAttemptResult);
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getContext());
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        // Counts as active only when a live wallpaper is set and it belongs to this app's package.
        // getWallpaperInfo returns null for a static image wallpaper.
        boolean wallpaperActive = wallpaperInfo != null
                && wallpaperInfo.getPackageName().equals(getContext().getPackageName());

        // Status category 12 is fatal; result -1 means never attempted, 1 means updating now.
        if (!wallpaperActive) {
            summary = getString(R.string.pref_nextAttemptDisplay_summary_notActive);
        } else if (statusCategory != 12 && settings.getUpdateNever()) {
            summary = getString(R.string.pref_nextAttemptDisplay_summary_updateNever);
        } else if (statusCategory == 12 && settings.getUpdateNever()) {
            summary = getString(R.string.pref_nextAttemptDisplay_summary_fatal);
        } else if (lastAttemptResult == -1) {
            summary = getString(R.string.result_noError_never);
        } else if (lastAttemptResult == 1) {
            summary = getString(R.string.pref_nextAttemptDisplay_now);
        } else {
            summary = buildNextAttemptText();
        }

        nextAttemptPref.setSummary(summary);
    }

    /**
     * The base time is the last successful update when the last result is 0, and the last attempt
     * otherwise; the update frequency in hours is then added. For example, base 1,000,000 ms and
     * frequency 6 give 1,000,000 + 21,600,000 = 22,600,000 ms, shown in UTC and in local time.
     */
    private String buildNextAttemptText() {
        int lastAttemptResult = telescopeSettings.getLastAttemptResult();
        int statusCategory = WallpaperSettings.statusCategory(lastAttemptResult);

        long timeBase;
        if (lastAttemptResult == 0) {
            timeBase = telescopeSettings.getLastUpdateMS();
        } else {
            timeBase = telescopeSettings.getLastAttemptMS();
        }

        // 3,600,000 is one hour in milliseconds; the long literal keeps the product in long
        // arithmetic.
        long nextAttemptTimestamp = timeBase + (3_600_000L * settings.getUpdateFrequency());

        String summary1 = getString(R.string.pref_nextAttemptDisplay_summary_1);
        String summary2 = getString(R.string.pref_nextAttemptDisplay_summary_2);
        String summary3 = "";
        String nextAttemptText = String.format(summary1, DateUtils.formatUtc(nextAttemptTimestamp))
                + "\n" + String.format(summary2, DateUtils.formatLocal(nextAttemptTimestamp));

        // Status category 10: the update was delayed; explain why.
        if (statusCategory == 10) {
            // Within category 10, results 11, 10 and 12 each add their own third line. Any other
            // result in that category leaves summary3 empty, so only a trailing newline is
            // appended. The 12 tested here is a result code, not the status category.
            if (lastAttemptResult == 11) {
                summary3 = getString(R.string.pref_nextAttemptDisplay_summary_3_noConnection);
            } else if (lastAttemptResult == 10) {
                summary3 = getString(R.string.pref_nextAttemptDisplay_summary_3_noWifi);
            } else if (lastAttemptResult == 12) {
                summary3 = getString(R.string.pref_nextAttemptDisplay_summary_3_noStorage);
            }

            nextAttemptText += "\n" + summary3;
        }

        return nextAttemptText;
    }

    /**
     * The location counts as online only if the path exists, is a directory and is writable. The
     * storage display is refreshed too, because its free space is measured at this location.
     */
    private void updateStorageLocationSummary() {
        String storageLocation = settings.getStorageLocation();
        File storageDir = new File(storageLocation);

        String summary = getString(storageDir.exists() && storageDir.isDirectory()
                && storageDir.canWrite() ? R.string.pref_storageLocation_summary_online
                    : R.string.pref_storageLocation_summary_offline);

        storageLocationPref.setSummary(storageLocation + " " + summary);
        updateStorageDisplaySummary();
    }

    /**
     * A negative value from getAvailableBytes selects the offline text. Otherwise the reserve is
     * taken off the free space: 5,000,000,000 bytes free with a reserve of 500 leaves
     * 4,500,000,000, shown as "4.50 GB". If the reserve exceeds the free space, the figure shown
     * is negative.
     */
    private void updateStorageDisplaySummary() {
        int storageFiles = settings.getStorageFiles();
        long storageBytes = settings.getStorageBytesUsed();
        long freeSpace = StorageUtils.getAvailableBytes(settings.getStorageLocation());
        int reserve = settings.getStorageReserve();

        String summary;

        if (freeSpace < 0) {
            summary = String.format(getString(R.string.pref_storageDisplay_summary_offline));
        } else {
            // The long literal widens the reserve before multiplying, so large megabyte values
            // stay exact.
            long freeBytes = freeSpace - (reserve * 1_000_000L);
            summary = String.format(getString(R.string.pref_storageDisplay_summary),
                    formatBytes(storageBytes), storageFiles, formatBytes(freeBytes));
        }

        storageDisplayPref.setSummary(summary);
    }

    /**
     * The title comes from the resource id. The exception message is logged and used as the body
     * only when an exception is given. The dialog cannot be cancelled, so the OK button is the
     * only way to close it, and its listener adds nothing beyond the dismissal the button already
     * does.
     */
    private AlertDialog buildErrorDialog(int message, Exception e) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle(message);

        if (e != null) {
            Log.e(LOG_TAG, e.getMessage());
            alertBuilder.setMessage(e.getMessage());
        }

        alertBuilder.setIcon(R.drawable.ic_launcher_4_text2);
        alertBuilder.setCancelable(false);

        alertBuilder.setPositiveButton(R.string.error_dialog_okButton,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }

                });

        return alertBuilder.create();
    }

    /**
     * Sends each key to the single updater for its summary, and several of those updaters chain
     * into others. Unknown keys are ignored, so a new preference needs its own branch here to keep
     * its summary current.
     */
    private void refreshPreference(String key) {
        if (key.equals("pref_activeTelescope")) {
            refreshTelescopeSummary();
        } else if (key.equals("pref_historyHours")) {
            refreshHistoryEstimate();
        } else if (key.equals("pref_estStorageFiles")
                || key.equals("pref_estStorageBytesUsed")) {
            // Written by estimateStorage; they feed only the history summary, not a preference of
            // their own.
            updateHistoryHoursSummary();
        } else if (key.equals("pref_cadence")) {
            updateCadenceSummary();
        } else if (key.equals("pref_displaySpeed")) {
            updateDisplaySpeedSummary();
        } else if (key.equals("pref_showProgressBar")) {
            updateShowProgressBarSummary();
        } else if (key.equals("pref_progressBarOffset")) {
            updateProgressBarOffsetSummary();
        } else if (key.equals("pref_updateFrequency")) {
            updateUpdateFrequencySummary();
        } else if (key.equals("pref_updateWifiOnly")) {
            updateWifiOnlySummary();
        } else if (key.equals("pref_updateNever")) {
            updateNeverSummary();
        } else if (key.equals("pref_eraseTimestamp")) {
            updateEraseTimestampSummary();
        } else if (key.equals("pref_notify")) {
            updateNotifySummary();
        } else if (key.equals("pref_lastUpdateMS")) {
            updateLastUpdateSummary();
        } else if (key.equals("pref_lastAttemptMS")) {
            updateLastAttemptSummary();
        } else if (key.equals("pref_lastAttemptResult")) {
            updateNextAttemptSummary();
        } else if (key.equals("pref_storageLocation")) {
            updateStorageLocationSummary();
        } else if (key.equals("pref_storageFiles")
                || key.equals("pref_storageBytesUsed")) {
            updateStorageDisplaySummary();
        } else if (key.equals("pref_storageReserve")) {
            updateStorageReserveSummary();
        } else if (key.equals("pref_storageMax")) {
            updateStorageMaxSummary();
        }
    }

    /**
     * Counts only regular files directly inside <location>/SDO/data; subdirectories and their
     * contents are skipped. listFiles gives null for a missing or unreadable directory, and then
     * zero files and zero bytes are stored. DeleteDataTask calls this from its background thread.
     */
    private void recalculateStorageUsage(String storageLocation) {
        File contents = new File(storageLocation + "/SDO/data");
        File files[] = contents.listFiles();
        int fileCount = 0;
        long byteCount = 0;

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    byteCount += file.length();
                    fileCount++;
                }
            }
        }

        settings.setStorageFiles(fileCount);
        settings.setStorageBytesUsed(byteCount);
        settings.commitEdits();
    }

    /**
     * If an update is running (result 1), an error is shown. If the source is a writable
     * directory, the confirmation dialog opens and the method returns early so no error follows.
     * Otherwise an offline error is shown.
     */
    private void confirmDelete(final String source) {
        Exception e = null;

        // Result 1: an update is currently running.
        if (telescopeSettings.getLastAttemptResult() == 1) {
            e = new Exception(getString(R.string.delete_update_active));
        } else if (StorageUtils.isWritableDirectory(source)) {
            AlertDialog dialog = buildDeleteDialog(source);
            dialog.show();
            return;
        } else {
            e = new Exception(getString(R.string.delete_source_offline));
        }

        showError(R.string.delete_error, e);
    }

    /**
     * Cannot be dismissed by tapping outside, so the user must choose. Yes starts the delete task;
     * cancel calls onDeleteCancelled and then closes the dialog.
     */
    private AlertDialog buildDeleteDialog(final String source) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle(R.string.delete_title);
        alertBuilder.setMessage(R.string.delete_message);
        alertBuilder.setIcon(R.drawable.ic_launcher_4_text2);
        alertBuilder.setCancelable(false);

        alertBuilder.setPositiveButton(R.string.delete_yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startDelete(source);
                    }
                });

        alertBuilder.setNegativeButton(R.string.delete_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onDeleteCancelled();
                        dialogInterface.cancel();
                    }
                });

        return alertBuilder.create();
    }

    /**
     * Starts the delete on an AsyncTask, which takes its directory from previousLocation.
     */
    private void startDelete(final String source) {
        new DeleteDataTask().execute();
    }

    /**
     * If an update is running, an error is shown. If the source is writable, the confirmation
     * dialog opens. If the source is not writable, the error is shown, the newly chosen location
     * becomes previousLocation and the move flag is cleared, so the choice stands without copying
     * data.
     */
    private void confirmMove(final String source) {
        Exception e = null;

        // Result 1: an update is currently running.
        if (telescopeSettings.getLastAttemptResult() == 1) {
            e = new Exception(getString(R.string.move_update_active));
            showError(R.string.move_error, e);
        } else if (StorageUtils.isWritableDirectory(source)) {
            AlertDialog dialog = buildMoveDialog(source);
            dialog.show();
        } else {
            e = new Exception(getString(R.string.move_source_offline));
            showError(R.string.move_error, e);
            previousLocation = settings.getStorageLocation();
            moveInProgress = false;
        }
    }

    /**
     * Uses the same yes and cancel labels as the delete dialog. Yes starts MoveDataTask; cancel
     * runs cancelMove, which restores the previous location in the list.
     */
    private AlertDialog buildMoveDialog(final String source) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle(R.string.move_title);
        alertBuilder.setMessage(R.string.move_message);
        alertBuilder.setIcon(R.drawable.ic_launcher_4_text2);
        alertBuilder.setCancelable(false);

        alertBuilder.setPositiveButton(R.string.delete_yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startMove(source);
                    }
                });

        alertBuilder.setNegativeButton(R.string.delete_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelMove();
                        dialogInterface.cancel();
                    }
                });

        return alertBuilder.create();
    }

    private void startMove(final String source) {
        new MoveDataTask().execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Loads the preference hierarchy and attaches the listeners.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Kept in a field for the range lookups in validateNumberPreference and for the
        // TelescopeSettings built in onSharedPreferenceChanged.
        resources = getResources();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Runs before WallpaperSettings is constructed, so the settings object reads the stored
        // values only after any upgrade has happened.
        WallpaperSettings.upgradeIfNeeded(getContext(), sharedPreferences);
        settings = new WallpaperSettings(sharedPreferences, resources);

        telescopeSettings = settings.getTelescopeSettings();

        // From here on, the changes this class makes through these objects are followed by
        // commitEdits.
        settings.setCaching(true);
        telescopeSettings.setCaching(true);

        addPreferencesFromResource(R.xml.settings_fragment);
        screen = getPreferenceScreen();

        // Each cast assumes settings_fragment declares that key with that type. A different type
        // throws ClassCastException, and a missing key leaves the field null.
        telescopePref = (ImageListPreference) screen.findPreference("pref_activeTelescope");
        historyHoursPref = (NumberPickerPreference) screen.findPreference("pref_historyHours");
        displaySpeedPref = (NumberPickerPreference) screen.findPreference("pref_displaySpeed");
        showProgressBarPref = (SwitchPreferenceCompat) screen.findPreference("pref_showProgressBar");
        progressBarOffsetPref = (NumberPickerPreference) screen.findPreference("pref_progressBarOffset");
        eraseTimestampPref = (SwitchPreferenceCompat) screen.findPreference("pref_eraseTimestamp");
        notifyPref = (SwitchPreferenceCompat) screen.findPreference("pref_notify");
        cadencePref = (NumberPickerPreference) screen.findPreference("pref_cadence");
        updateNeverPref = (SwitchPreferenceCompat) screen.findPreference("pref_updateNever");
        updateWifiOnlyPref = (SwitchPreferenceCompat) screen.findPreference("pref_updateWifiOnly");
        updateFrequencyPref = (NumberPickerPreference) screen.findPreference("pref_updateFrequency");
        lastUpdatePref = screen.findPreference("pref_lastUpdateDisplay");
        lastAttemptPref = screen.findPreference("pref_lastAttemptDisplay");
        nextAttemptPref = screen.findPreference("pref_nextAttemptDisplay");
        storageLocationPref = (EnableListPreference) screen.findPreference(
                "pref_storageLocation");
        storageDisplayPref = screen.findPreference("pref_storageDisplay");
        storageReservePref = (NumberPickerPreference) screen.findPreference("pref_storageReserve");
        storageMaxPref = (NumberPickerPreference) screen.findPreference("pref_storageMax");
        deleteDataPref = screen.findPreference("pref_deleteData");

        // Entries and values are the same path strings, so the shown text equals the stored value.
        // areWritable gives the flags that EnableListPreference uses to enable or disable each
        // entry, and setValue then selects the current location.
        List<String> storageList = StorageUtils.getStorageLocations();
        String entries[] = storageList.toArray(new String[storageList.size()]);
        String entryValues[] = storageList.toArray(new String[storageList.size()]);

        storageLocationPref.setEntryValues(entryValues);
        storageLocationPref.setEntries(entries);
        storageLocationPref.setEnabledFlags(StorageUtils.areWritable(storageList));
        storageLocationPref.setValue(settings.getStorageLocation());

        // Attach preference change listeners to the following preferences to ensure only
        // reasonable values are entered.
        Preference.OnPreferenceChangeListener numberValidator =
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        return validateNumberPreference(preference, newValue);
                    }
                };
        // One validator instance serves all seven numeric preferences; validateNumberPreference
        // tells them apart by identity.
        historyHoursPref.setOnPreferenceChangeListener(numberValidator);
        displaySpeedPref.setOnPreferenceChangeListener(numberValidator);
        progressBarOffsetPref.setOnPreferenceChangeListener(numberValidator);
        cadencePref.setOnPreferenceChangeListener(numberValidator);
        updateFrequencyPref.setOnPreferenceChangeListener(numberValidator);
        storageReservePref.setOnPreferenceChangeListener(numberValidator);
        storageMaxPref.setOnPreferenceChangeListener(numberValidator);

        // While an update is running (result 1), the click shows the move error and returns true
        // to report that it handled the click. Otherwise it returns false and normal handling goes
        // on.
        storageLocationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Result 1: an update is currently running.
                if (telescopeSettings.getLastAttemptResult() == 1) {
                    showError(R.string.move_error,
                            new Exception(SettingsFragment.this.getString(R.string.move_update_active)));
                    return true;
                }
                return false;
            }
        });

        // Deletion always targets the current stored location, and confirmDelete decides whether
        // to ask or to refuse.
        deleteDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                confirmDelete(settings.getStorageLocation());
                return false;
            }
        });
    }

    /**
     * The three custom preference types need their own dialog fragments. Other types fall back to
     * the default handling and return early. Making this fragment the target lets each dialog find
     * its preference by key.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment dialogFragment;

        if (preference instanceof ImageListPreference) {
            dialogFragment = ImageListPreferenceDialog.newInstance(preference.getKey());
        } else if (preference instanceof EnableListPreference) {
            dialogFragment = EnableListPreferenceDialog.newInstance(preference.getKey());
        } else if (preference instanceof NumberPickerPreference) {
            dialogFragment = NumberPickerPreferenceDialog.newInstance(preference.getKey());
        } else {
            super.onDisplayPreferenceDialog(preference);
            return;
        }

        dialogFragment.setTargetFragment(this, 0);
        // The same tag string the support library uses for its own preference dialogs.
        dialogFragment.show(getFragmentManager(),
                "android.support.v7.preference.PreferenceFragment.DIALOG");
    }

    /**
     * Registers the change listener. onPause() removes the same listener, so the two must stay paired.
     */
    @Override
    public void onResume() {
        // onStart runs before this, so the summary refreshes there happen before this fragment
        // starts listening.
        super.onResume();
        screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        screen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Rebuilds every summary from the stored values each time the fragment becomes visible. Some
     * updaters commit recalculated counts and estimates along the way.
     */
    @Override
    public void onStart() {
        super.onStart();
        refreshTelescopeSummary();
        refreshHistoryEstimate();
        updateHistoryHoursSummary();
        updateCadenceSummary();
        updateDisplaySpeedSummary();
        updateShowProgressBarSummary();
        updateProgressBarOffsetSummary();
        updateUpdateFrequencySummary();
        updateWifiOnlySummary();
        updateNeverSummary();
        updateEraseTimestampSummary();
        updateNotifySummary();
        updateLastUpdateSummary();
        updateLastAttemptSummary();
        updateNextAttemptSummary();
        updateStorageLocationSummary();
        updateStorageDisplaySummary();
        updateStorageReserveSummary();
        updateStorageMaxSummary();
        // Commits whatever edits settings still holds after the refresh chain.
        settings.commitEdits();
        // Records where the data currently lives, as the baseline for the next location change.
        previousLocation = settings.getStorageLocation();
    }

    /**
     * Called by the system when a preference is added, modified, or removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Special handling for keys that have side effects.
        if (key.equals("pref_activeTelescope")) {
            // A new telescope gets its own TelescopeSettings, and settings is told about both the
            // telescope and its settings object. Whatever branch runs, the key then goes to
            // refreshPreference with everything up to and including '*' removed; without a '*',
            // indexOf gives -1, so substring(0) keeps a key like "pref_cadence" whole.
            telescopeSettings = new TelescopeSettings(sharedPreferences, resources, settings,
                    telescopePref.getValue().toString());
            telescopeSettings.setCaching(true);

            settings.setTelescope(telescopePref.getValue().toString());
            settings.setTelescopeSettings(telescopeSettings);
            settings.commitEdits();
        } else if (key.equals("pref_storageLocation") && !moveInProgress) {
            // The flag is set before asking, so any location change made while the dialog or task
            // is open skips this branch. The old path, previousLocation, is passed as the move
            // source.
            moveInProgress = true;
            confirmMove(previousLocation);
        }

        // Strip any prefix up to and including '*' from the key.
        refreshPreference(key.substring(key.indexOf("*") + 1));
    }

    /**
     * Copies the data on a background thread while a progress dialog sized to the stored file
     * count is shown. Whether or not the copy failed, handleResult dismisses the dialog, adopts
     * the current location as previousLocation and clears moveInProgress.
     */
    public class MoveDataTask extends AsyncTask<Object, Object, Integer> {

        ProgressDialog progressDialog;

        public MoveDataTask() {
            progressDialog = new ProgressDialog(getContext());
        }

        /**
         * The destination is the location already stored in settings, since the listener fires
         * after the new value is saved. The source is previousLocation.
         */
        protected Integer runInBackground(Object... args) {
            final String sourceRoot = previousLocation + "/SDO/data";
            File sourceDir = new File(sourceRoot);

            String storageLocation = settings.getStorageLocation();
            File destDir = new File(storageLocation + "/SDO/data");

            try {
                StorageUtils.createDownloadDirectory(settings.getStorageLocation(), "/SDO/data");
                StorageUtils.copyFiles(progressDialog, sourceDir, destDir);
                // Deletes the whole SDO folder above the old data directory. It runs only when
                // creating the directory and copying raised no IOException, because the exception
                // skips this line.
                StorageUtils.deleteRecursively(null, sourceDir.getParentFile());
            } catch (final IOException e) {
                progressDialog.dismiss();

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(R.string.move_error, e);
                    }
                });
            }

            return null;
        }

        /**
         * Reached through onPostExecute on the UI thread. It calls the superclass onPostExecute
         * directly because this method is not itself an override.
         */
        protected void handleResult(Integer result) {
            progressDialog.dismiss();

            previousLocation = settings.getStorageLocation();
            moveInProgress = false;

            super.onPostExecute(result);
        }

        @Override
        protected Integer doInBackground(Object... args) {
            return runInBackground(args);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle(R.string.move_progress_title);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            // The bar's maximum is the file count stored by the last recount.
            progressDialog.setMax(settings.getStorageFiles());
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Same task structure as MoveDataTask, but the background step deletes the SDO folder under
     * previousLocation and then rescans the current location.
     */
    public class DeleteDataTask extends AsyncTask<Object, Object, Integer> {

        ProgressDialog progressDialog;

        public DeleteDataTask() {
            progressDialog = new ProgressDialog(getContext());
        }

        /**
         * Deletion starts at the parent of <previousLocation>/SDO/data, i.e. the whole SDO folder.
         * The counts are zeroed only if no FileNotFoundException occurred; on that exception the
         * dialog is dismissed and the error is posted to the UI thread.
         */
        protected Integer runInBackground(Object... args) {
            final String sourceRoot = previousLocation + "/SDO/data";
            File sourceDir = new File(sourceRoot);

            try {
                StorageUtils.deleteRecursively(progressDialog, sourceDir.getParentFile());
                settings.setStorageFiles(0);
                settings.setStorageBytesUsed(0);
                settings.commitEdits();
            } catch (final FileNotFoundException e) {
                progressDialog.dismiss();

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(R.string.delete_error, e);
                    }
                });
            }

            // Runs whether or not the delete failed, so the stored counts end up matching what
            // remains on disk.
            recalculateStorageUsage(settings.getStorageLocation());

            return null;
        }

        /**
         * Only dismisses the dialog; unlike the move task, no location state changes here.
         */
        protected void handleResult(Integer result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected Integer doInBackground(Object... args) {
            return runInBackground(args);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle(R.string.delete_progress_title);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(settings.getStorageFiles());
            progressDialog.show();
            super.onPreExecute();
        }
    }

}
