/*
 * Array adapter for a single-choice list whose rows can be disabled one by one; both a row's look
 * and whether it can be clicked come from one boolean array indexed by position.
 */
package org.valnevo.sdo.wallpaper.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class EnableListAdapter extends ArrayAdapter<CharSequence>
{
    private boolean[] enabledFlags = null;


    public EnableListAdapter(Context context, int resource, CharSequence[] objects, boolean[] enabled)
    {
        super(context, resource, objects);

        enabledFlags = enabled;
    }


    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the list ask isEnabled for each row.
        return false;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = super.getView(position, convertView, parent);

        v.setEnabled(isEnabled(position));

        return v;
    }


    @Override
    public boolean isEnabled(int position)
    {
        // The flags array needs an entry for every item, or this throws
        // ArrayIndexOutOfBoundsException.
        return enabledFlags[position];
    }
}
