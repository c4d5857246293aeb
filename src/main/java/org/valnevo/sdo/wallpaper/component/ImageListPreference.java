/*
 * A list preference whose dialog inflates the preference_list_fragment layout. Every constructor
 * funnels into the four-argument one, so all other attribute and style handling is left to
 * ListPreference.
 */
package org.valnevo.sdo.wallpaper.component;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

import org.valnevo.sdo.wallpaper.R;

/**
 * Differs from ListPreference only in the layout resource returned by getDialogLayoutResource.
 */
public class ImageListPreference extends ListPreference {
    private int layoutResource = R.layout.preference_list_fragment;

    public ImageListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }
    public ImageListPreference(Context context) {
        this(context, null);
    }

    public ImageListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // The style attribute id is also passed as the default style resource, so both style
        // arguments carry the same value.
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public ImageListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getDialogLayoutResource() {
        return layoutResource;
    }
}
