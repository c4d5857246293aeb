package org.valnevo.sdo.wallpaper.component;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.widget.ListAdapter;

import org.valnevo.sdo.wallpaper.R;

public class ImageListPreferenceDialog extends android.support.v7.preference.c
{
    public static ImageListPreferenceDialog newInstance(String key)
	{
		Bundle	bundle = new Bundle(1);
		bundle.putString("key", key);

		ImageListPreferenceDialog dialog = new ImageListPreferenceDialog();
		dialog.g(bundle);

		return dialog;
	}


    @Override
    protected void a(android.support.v7.app.b.a builder)
    {
        // entry images are given as "type/name"; only the name is looked up
        String[] entryImages = l().getResources().getStringArray(R.array.telescope_entryImages);
        // The adapter reads these ids by row position, so the array must list at least as many
        // items as the entries, in the same order.
        int[] resIds = new int[entryImages.length];
        for (int i = 0;  i < entryImages.length;  ++i)
        {
            // "drawable/foo" yields "foo". With no '/', indexOf gives -1 and the whole string is
            // used.
            String resName = entryImages[i].substring(entryImages[i].indexOf('/') + 1);
            // getIdentifier returns 0 when no drawable has that name.
            resIds[i] = l().getResources().getIdentifier(resName, "drawable", l().getPackageName());
        }

        ListPreference pref = (ListPreference)ad();

        int checkedItem = pref.c(pref.p());
        ListAdapter listAdapter = new ImageListAdapter(l(), R.layout.image_list_item, pref.m(), resIds, checkedItem);

        // This dialog is the click listener, so onClick below gets the tapped row index.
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

        // The tapped index picks the value, and the dialog closes on that single tap.
        pref.b(pref.n()[which].toString());

        dialog.dismiss();
    }
}
