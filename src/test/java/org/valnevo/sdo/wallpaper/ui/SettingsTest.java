/*
 * Robolectric tests of SettingsFragment inside SettingsActivity. open() builds the activity and
 * finds the fragment. pref, summary and click read its preferences; click idles the main looper so
 * the shown dialog exists before it is fetched. Each test seeds the default preferences, where
 * values for one telescope carry a prefix such as "aia_0171*". It then checks summaries, number
 * bounds, list dialogs and storage moves and deletes. Those storage jobs run off the main thread,
 * and idleUntil waits for them. setUp resets Engines and creates a storage folder through Host.
 */
package org.valnevo.sdo.wallpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valnevo.sdo.wallpaper.Engines;
import org.valnevo.sdo.wallpaper.Host;
import org.valnevo.sdo.wallpaper.R;
import org.valnevo.sdo.wallpaper.component.EnableListPreference;
import org.valnevo.sdo.wallpaper.component.IntEditTextPreference;
import org.valnevo.sdo.wallpaper.component.NumberPickerPreference;
import org.valnevo.sdo.wallpaper.support.StorageUtils;

/** The settings screen: summaries, dialogs and checks of SettingsFragment on SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Must equal the tag under which the support preference fragment adds the dialog fragment it
     * shows for a preference.
     */
    private static final String DIALOG = "android.support.v7.preference.PreferenceFragment.DIALOG";
    private SharedPreferences prefs;
    private File storage;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        Engines.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        storage = Host.storage(1_000_000);
    }

    private void open() {
        activity = Robolectric.setupActivity(SettingsActivity.class);
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private String summary(String key) {
        return String.valueOf(pref(key).getSummary());
    }

    private Dialog click(String key) {
        pref(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fragment.getFragmentManager().findFragmentByTag(DIALOG);
        // Dialog preferences are found by that tag. Preferences that open their own AlertDialog
        // have no such fragment, so the latest shown dialog is used for them.
        return dialog != null ? dialog.getDialog() : ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The text of the latest dialog that shows a message (a refused storage click also opens the list). */
    private static String latestMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest, so the most recent message dialog wins over a list dialog
        // opened by the same click. Returns null when no shown dialog has a message view.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(android.R.id.message) != null) {
                return message(shown.get(i));
            }
        }
        return null;
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with a 20 ms sleep, about 4 s in all, because the move or delete
        // runs on another thread. Each round idles the main looper so results posted back are
        // handled. The method never throws: if done stays false, the caller's asserts fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void summariesShowTheStoredValuesAndFollowChanges() throws Exception {
        File data = new File(storage, "SDO/data");
        data.mkdirs();
        // One 1500-byte file with an image-style name gives "1.50 KB in 1 files" below, so sizes
        // are shown with 1000 bytes to the KB.
        try (FileOutputStream out = new FileOutputStream(new File(data, "20240101_000000_1024_0171.jpg"))) {
            out.write(new byte[1500]);
        }
        prefs.edit().putInt("pref_cadence", 2).putInt("pref_storageReserve", 500).putInt("pref_storageMax", 100_000)
                .putLong("aia_0171*pref_lastUpdateMS", 1).putString("aia_0171*pref_lastUpdateUTC", "2024-01-01 00:00:00")
                .putString("aia_0171*pref_lastUpdateLocal", "2024-01-01 01:00:00")
                .putInt("aia_0171*pref_lastUpdateFilesAdded", 7).putInt("aia_0171*pref_lastUpdateFilesRemoved", 3).commit();
        open();
        assertEquals("AIA 171 Å", summary("pref_activeTelescope"));
        // 96 files in 24 hours means 4 an hour. 19.20 MB over 96 files implies 200 KB per AIA 171
        // image: 96 × 200 KB = 19 200 KB.
        assertEquals("24 hours (1.0 days)\nAbout 19.20 MB in 96 files", summary("pref_historyHours"));
        assertEquals("Show every second image", summary("pref_cadence"));
        assertEquals("100 milliseconds per frame", summary("pref_displaySpeed"));
        assertEquals("The progress bar is shown", summary("pref_showProgressBar"));
        assertEquals("0 pixels below the image", summary("pref_progressBarOffset"));
        assertEquals("Every 6 hours", summary("pref_updateFrequency"));
        assertEquals("Updates only over Wi-Fi", summary("pref_updateWifiOnly"));
        assertEquals("Updates are turned on", summary("pref_updateNever"));
        assertEquals("The timestamp is painted over", summary("pref_eraseTimestamp"));
        assertEquals("Every update is announced", summary("pref_notify"));
        assertEquals("2024-01-01 00:00:00 UTC\n2024-01-01 01:00:00 local\n7 added, 3 removed", summary("pref_lastUpdateDisplay"));
        assertEquals("No attempt yet", summary("pref_lastAttemptDisplay"));
        // No live wallpaper was set in this test, so no next attempt is shown.
        assertEquals("The wallpaper is not active", summary("pref_nextAttemptDisplay"));
        assertEquals(storage.getAbsolutePath() + " (online)", summary("pref_storageLocation"));
        assertTrue(summary("pref_storageDisplay").startsWith("1.50 KB in 1 files, "));
        // 500 stored gives "500.00 MB", and storageMax 100 000 gives "100.00 GB", that is 1000 MB
        // to the GB.
        assertEquals("Keep 500.00 MB free", summary("pref_storageReserve"));
        assertEquals("Use at most 100.00 GB", summary("pref_storageMax"));

        // Summaries change without reopening the screen: cadence 5 reads "every 5th" where 2 read
        // "every second", and frequency 1 reads "Every hour".
        prefs.edit().putInt("pref_cadence", 5).putBoolean("pref_notify", false).putInt("pref_updateFrequency", 1).commit();
        assertEquals("Show every 5th image", summary("pref_cadence"));
        assertEquals("Only errors are announced", summary("pref_notify"));
        assertEquals("Every hour", summary("pref_updateFrequency"));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_okButton).getVisibility());
        // The OK button closes the settings screen.
        activity.findViewById(R.id.settings_okButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void numberPickerStepsAndStoresThroughTheCheck() throws Exception {
        prefs.edit().putInt("pref_displaySpeed", 100).commit();
        open();
        Dialog dialog = click("pref_displaySpeed");
        NumberPicker picker = dialog.findViewById(R.id.numberpicker);
        assertEquals(20, picker.getMinValue());
        assertEquals(2000, picker.getMaxValue());
        assertEquals(100, picker.getValue());
        assertEquals(activity.getString(R.string.pref_displaySpeed_subtitle),
                ((TextView) dialog.findViewById(R.id.subtitle)).getText().toString());

        // The picker's value-change listener is private, so reflection fetches it to fire one step
        // the way a swipe would. Going from 100 to 101 snaps to 110, so steps are 10 ms.
        java.lang.reflect.Field listener = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
        listener.setAccessible(true);
        ((NumberPicker.OnValueChangeListener) listener.get(picker)).onValueChange(picker, 100, 101);
        assertEquals("a step moves by the step size", 110, picker.getValue());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(110, prefs.getInt("pref_displaySpeed", 0));
        assertEquals("110 milliseconds per frame", summary("pref_displaySpeed"));
    }

    @Test
    public void numbersOutsideTheirBoundsOrNotDigitsAreRefused() {
        open();
        NumberPickerPreference history = (NumberPickerPreference) pref("pref_historyHours");
        // Each value goes through the preference's change check. "12a" fails with the numeric
        // toast and "" fails too. 1 and 720 both pass, so the bounds are inclusive, and 721 fails
        // with the range toast. storageMax refuses 9 because its minimum is 10.
        assertFalse(history.callChangeListener("12a"));
        assertEquals(activity.getString(R.string.error_numeric), ShadowToast.getTextOfLatestToast());
        assertFalse(history.callChangeListener(""));
        assertTrue(history.callChangeListener(1));
        assertTrue(history.callChangeListener(720));
        assertFalse(history.callChangeListener(721));
        assertEquals("History must be from 1 to 720 hours (default 24)", ShadowToast.getTextOfLatestToast());
        assertFalse(((NumberPickerPreference) pref("pref_storageMax")).callChangeListener(9));
        assertEquals("The maximum must be from 10 to 100000 MB (default 500)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void telescopeDialogListsEveryTelescopeAndATapSwitchesToIt() throws Exception {
        open();
        AlertDialog dialog = (AlertDialog) click("pref_activeTelescope");
        ListView list = dialog.getListView();
        // The list has 20 entries. Index 2 is AIA 171 and shows checked, since no telescope was
        // stored and it is the one shown by default.
        assertEquals(20, list.getAdapter().getCount());
        CheckedTextView current = list.getAdapter().getView(2, null, list).findViewById(R.id.image_list_button);
        assertEquals("AIA 171 Å", current.getText().toString());
        assertTrue(current.isChecked());

        // Tapping entry 5 closes the dialog and stores aia_0304. It also writes that telescope's
        // file tag and average size under its own prefix. The history estimate then uses 170 KB:
        // 96 × 170 KB = 16.32 MB.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("aia_0304", prefs.getString("pref_activeTelescope", ""));
        assertEquals("AIA 304 Å", summary("pref_activeTelescope"));
        assertEquals("0304", prefs.getString("aia_0304*pref_fileTag", ""));
        assertEquals(170, prefs.getInt("aia_0304*pref_avgImageSize", 0));
        assertEquals("24 hours (1.0 days)\nAbout 16.32 MB in 96 files", summary("pref_historyHours"));
    }

    @Test
    public void storageDialogListsTheRootsAndAChangeMovesTheImages() throws Exception {
        // the primary root, which this host's StorageUtils read once, as the stored location
        storage = new File(StorageUtils.getStorageLocations().get(0));
        storage.mkdirs();
        prefs.edit().putString("pref_storageLocation", storage.getAbsolutePath()).commit();
        Host.writeImages(storage, "0171", 3, 1_700_000_000_000L);
        File card = new File(storage.getParentFile(), "card");
        card.mkdirs();
        open();
        EnableListPreference location = (EnableListPreference) pref("pref_storageLocation");
        // The primary root is enabled in the list, so it can be chosen.
        assertTrue(location.getEnabledFlags()[0]);
        AlertDialog dialog = (AlertDialog) click("pref_storageLocation");
        ListView list = dialog.getListView();
        assertEquals(location.getEntries().length, list.getAdapter().getCount());
        assertTrue(list.getAdapter().isEnabled(0));
        // Choosing the location already in use closes the dialog and leaves the stored path as it
        // was.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(storage.getAbsolutePath(), prefs.getString("pref_storageLocation", ""));

        // Setting a new path asks before moving. Yes shows a progress dialog while the files move,
        // and the wait ends when the old SDO folder is gone. All 3 images then sit under
        // card/SDO/data.
        location.setValue(card.getAbsolutePath());
        AlertDialog move = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.move_message), message(move));
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idleUntil(() -> !new File(storage, "SDO").exists());
        assertFalse(new File(storage, "SDO").exists());
        assertEquals(3, new File(card, "SDO/data").list().length);

        location.setValue(storage.getAbsolutePath());
        move = (AlertDialog) ShadowDialog.getLatestDialog();
        // No on the move question restores the old value, so the stored location stays on card.
        move.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel goes back to the old location", card.getAbsolutePath(), prefs.getString("pref_storageLocation", ""));
    }

    @Test
    public void moveAndDeleteAreRefusedWhileUpdatingOrOffline() throws Exception {
        open();
        // A last-attempt result of 1 makes both the move and the delete refuse with their
        // update-active messages.
        prefs.edit().putInt("aia_0171*pref_lastAttemptResult", 1).commit();
        click("pref_storageLocation");
        assertEquals(activity.getString(R.string.move_update_active), latestMessage());
        click("pref_deleteData");
        assertEquals(activity.getString(R.string.delete_update_active), latestMessage());

        prefs.edit().putInt("aia_0171*pref_lastAttemptResult", 0).commit();
        File card = new File(storage.getParentFile(), "card2");
        card.mkdirs();
        // Renaming the storage folder away leaves the stored location missing. A move to the new
        // card is then refused as offline, and a later delete is refused the same way.
        assertTrue(storage.renameTo(new File(storage.getParentFile(), "gone")));
        ((EnableListPreference) pref("pref_storageLocation")).setValue(card.getAbsolutePath());
        assertEquals(activity.getString(R.string.move_source_offline), latestMessage());
        assertTrue(card.delete());
        click("pref_deleteData");
        assertEquals(activity.getString(R.string.delete_source_offline), latestMessage());
    }

    @Test
    public void deleteDataAsksThenRemovesTheImagesAndZeroesTheTotals() throws Exception {
        Host.writeImages(storage, "0171", 3, 1_700_000_000_000L);
        open();
        // After open, the file total reads the 3 written images.
        assertEquals(3, prefs.getInt("pref_storageFiles", 0));
        AlertDialog ask = (AlertDialog) click("pref_deleteData");
        assertEquals(activity.getString(R.string.delete_message), message(ask));
        // Yes runs the delete behind a progress dialog. The wait covers both the SDO folder
        // vanishing and the file total reaching 0, since the total may be saved after the folder
        // is gone. The byte total drops to 0 as well.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idleUntil(() -> !new File(storage, "SDO").exists() && prefs.getInt("pref_storageFiles", -1) == 0);
        assertFalse(new File(storage, "SDO").exists());
        assertEquals(0, prefs.getInt("pref_storageFiles", -1));
        assertEquals(0, prefs.getLong("pref_storageBytesUsed", -1));
    }

    @Test
    public void storedValuesScreenOpensFromSettingsAndShowsTheStoredValues() {
        prefs.edit().putLong("aia_0171*pref_lastUpdateMS", 123).putLong("aia_0171*pref_lastAttemptMS", 456).commit();
        open();
        // This preference opens EditActivity. Built from that intent, it shows the raw stored
        // millisecond values for the active telescope, and OK closes it.
        pref("pref_editValues").performClick();
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        assertEquals("123", ((TextView) edit.findViewById(R.id.edit_lastUpdateMS)).getText().toString());
        assertEquals("456", ((TextView) edit.findViewById(R.id.edit_lastAttemptMS)).getText().toString());
        edit.findViewById(R.id.edit_okButton).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void intEditTextPreferenceStoresAnIntegerAndShowsItBack() {
        open();
        IntEditTextPreference typed = new IntEditTextPreference(fragment.getPreferenceManager().getContext(), null);
        typed.setKey("pref_typed");
        fragment.getPreferenceScreen().addPreference(typed);
        // Text is saved as an int, so "42" reads back with getInt.
        typed.setText("42");
        assertEquals(42, prefs.getInt("pref_typed", 0));
        // Empty text is refused and the stored 42 stays.
        typed.setText("");
        assertEquals("cleared text is refused, the stored number stays", 42, prefs.getInt("pref_typed", 0));
        // A new preference on the same key reads the stored int back as its text "42".
        IntEditTextPreference again = new IntEditTextPreference(fragment.getPreferenceManager().getContext(), null);
        again.setKey("pref_typed");
        fragment.getPreferenceScreen().addPreference(again);
        assertEquals("42", again.getText());
    }

    @Test
    public void nextAttemptTellsWhyAndWhen() throws Exception {
        Host.setLiveWallpaper();
        // With this wallpaper active, a result of -1 gives the never text and 1 gives the now
        // text.
        prefs.edit().putInt("aia_0171*pref_lastAttemptResult", -1).commit();
        open();
        assertEquals(activity.getString(R.string.result_noError_never), summary("pref_nextAttemptDisplay"));
        prefs.edit().putInt("aia_0171*pref_lastAttemptResult", 1).commit();
        assertEquals(activity.getString(R.string.pref_nextAttemptDisplay_now), summary("pref_nextAttemptDisplay"));
        // With the last attempt at 0 ms and result 10, the next attempt is shown as 0 plus the
        // default 6 hours, 1970-01-01 06:00:00 UTC. The no-Wi-Fi reason follows on the next line.
        prefs.edit().putLong("aia_0171*pref_lastAttemptMS", 0).putInt("aia_0171*pref_lastAttemptResult", 10).commit();
        assertEquals("1970-01-01 06:00:00 UTC", summary("pref_nextAttemptDisplay").split("\n")[0]);
        assertTrue(summary("pref_nextAttemptDisplay").endsWith("\n" + activity.getString(R.string.pref_nextAttemptDisplay_summary_3_noWifi)));
        // Updates turned off replace the time with their own text. Result 30 then gives the fatal
        // text, even while updates are still off.
        prefs.edit().putBoolean("pref_updateNever", true).commit();
        assertEquals(activity.getString(R.string.pref_nextAttemptDisplay_summary_updateNever), summary("pref_nextAttemptDisplay"));
        prefs.edit().putInt("aia_0171*pref_lastAttemptResult", 30).commit();
        assertEquals(activity.getString(R.string.pref_nextAttemptDisplay_summary_fatal), summary("pref_nextAttemptDisplay"));
    }
}
