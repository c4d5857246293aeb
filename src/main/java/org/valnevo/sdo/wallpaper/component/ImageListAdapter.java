/*
 * List adapter that pairs each text entry with a drawable. It inflates an image row for every
 * position and checks the row whose position equals the index given to the constructor.
 */
package org.valnevo.sdo.wallpaper.component;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import org.valnevo.sdo.wallpaper.R;

public class ImageListAdapter extends ArrayAdapter<CharSequence>
{
    private int checkedIndex = 0;
    private int[] imageResIds = null;


    public ImageListAdapter(Context context, int resource, CharSequence[] objects, int[] resIds, int checkedIndex)
    {
        super(context, resource, objects);

        this.checkedIndex = checkedIndex;
        imageResIds = resIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The context must be an Activity because its inflater is used; any other context fails
        // this cast.
        Activity activity = (Activity)getContext();
        LayoutInflater inflater = activity.getLayoutInflater();
        // convertView is never reused, so every call inflates a fresh row in its layout state, and
        // only the matching row needs setChecked.
        View view = inflater.inflate(R.layout.image_list_item, parent, false);

        ImageView imageView = (ImageView)view.findViewById(R.id.image_list_image);
        // resIds needs an entry for every item position.
        imageView.setImageResource(imageResIds[position]);

        CheckedTextView button = (CheckedTextView)view.findViewById(R.id.image_list_button);
        button.setText(getItem(position));
        if (position == checkedIndex)
            button.setChecked(true);

        return view;
    }
}
