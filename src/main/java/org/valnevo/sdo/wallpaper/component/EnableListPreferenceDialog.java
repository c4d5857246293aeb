package org.valnevo.sdo.wallpaper.component;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListAdapter;

/**
 * Shows an EnableListPreference as a single-choice list in which disabled rows cannot be picked.
 */
public class EnableListPreferenceDialog extends android.support.v7.preference.c {
    public static EnableListPreferenceDialog newInstance(String key) {
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);

        EnableListPreferenceDialog dialog = new EnableListPreferenceDialog();
        dialog.g(bundle);

        return dialog;
    }

    @Override
    protected void a(android.support.v7.app.b.a builder)
    {
        EnableListPreference pref = (EnableListPreference)ad();

        int checkedItem = pref.c(pref.p());
        ListAdapter listAdapter = new EnableListAdapter(l(), android.R.layout.select_dialog_singlechoice, pref.m(), pref.getEnabledEntries());

        // This dialog is the click listener, so onClick below receives the tapped row index.
        builder.a(listAdapter, checkedItem, this);

        builder.b("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ImageListPreference pref = (ImageListPreference)ad();

        // The tapped row index selects the element at the same position.
        pref.b(pref.n()[which].toString());

        // One tap closes the dialog; there is no confirm button.
        dialog.dismiss();
    }
}
