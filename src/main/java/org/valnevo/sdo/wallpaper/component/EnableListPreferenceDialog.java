/*
 * Preference dialog that shows an EnableListPreference's entries as single-choice rows, some
 * disabled through EnableListAdapter. A tapped row writes the matching entry value back to the
 * preference. The preference key travels in the fragment arguments so the base class can find the
 * preference.
 */
package org.valnevo.sdo.wallpaper.component;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;
import android.widget.ListAdapter;

public class EnableListPreferenceDialog extends ListPreferenceDialogFragmentCompat {
    public static EnableListPreferenceDialog newInstance(String key) {
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);

        EnableListPreferenceDialog dialog = new EnableListPreferenceDialog();
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        EnableListPreference pref = (EnableListPreference)getPreference();

        // findIndexOfValue gives -1 when the stored value matches no entry, and then no row starts
        // checked.
        int checkedItem = pref.findIndexOfValue(pref.getValue());
        ListAdapter listAdapter = new EnableListAdapter(getContext(), android.R.layout.select_dialog_singlechoice, pref.getEntries(), pref.getEnabledFlags());

        builder.setSingleChoiceItems(listAdapter, checkedItem, this);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        EnableListPreference pref = (EnableListPreference)getPreference();

        // The tapped position indexes the entry values, so entries and entry values must line up.
        // The explicit dismiss closes the dialog because single-choice clicks do not close it on
        // their own.
        pref.setValue(pref.getEntryValues()[which].toString());

        dialog.dismiss();
    }
}
