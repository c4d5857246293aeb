/*
 * Preference dialog that lists a ListPreference's entries with a picture beside each one. The
 * pictures come from a string array resource and are resolved by drawable name. Tapping a row
 * stores that entry's value, and the key is passed in the fragment arguments.
 */
package org.valnevo.sdo.wallpaper.component;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;
import android.widget.ListAdapter;

import org.valnevo.sdo.wallpaper.R;

public class ImageListPreferenceDialog extends ListPreferenceDialogFragmentCompat
{
    public static ImageListPreferenceDialog newInstance(String key)
	{
		Bundle	bundle = new Bundle(1);
		bundle.putString("key", key);

		ImageListPreferenceDialog dialog = new ImageListPreferenceDialog();
		dialog.setArguments(bundle);

		return dialog;
	}


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        // entry images are given as "type/name"; only the name is looked up
        String[] entryImages = getContext().getResources().getStringArray(R.array.telescope_entryImages);
        int[] resIds = new int[entryImages.length];
        for (int i = 0;  i < entryImages.length;  ++i)
        {
            // For example "drawable/foo" yields "foo"; a string with no slash gives indexOf -1, so
            // the whole string is kept.
            String resName = entryImages[i].substring(entryImages[i].indexOf('/') + 1);
            // getIdentifier returns 0 when no drawable has that name in this package.
            resIds[i] = getContext().getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
        }

        ListPreference pref = (ListPreference)getPreference();

        int checkedItem = pref.findIndexOfValue(pref.getValue());
        // The image array is read separately from the preference's entries, so it must have at
        // least as many items as there are entries.
        ListAdapter listAdapter = new ImageListAdapter(getContext(), R.layout.image_list_item, pref.getEntries(), resIds, checkedItem);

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
        // Clicks need the preference to be an ImageListPreference; the stored value is the entry
        // value at the tapped position.
        ImageListPreference pref = (ImageListPreference)getPreference();

        pref.setValue(pref.getEntryValues()[which].toString());

        dialog.dismiss();
    }
}
