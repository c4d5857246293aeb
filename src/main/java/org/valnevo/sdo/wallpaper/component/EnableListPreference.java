package org.valnevo.sdo.wallpaper.component;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

import org.valnevo.sdo.wallpaper.R;

/**
 * A ListPreference with one enabled flag per entry and a fixed layout resource.
 */
public class EnableListPreference extends ListPreference {
    private boolean[] enabledFlags = null;
    private int layoutResource = R.layout.preference_list_fragment;

    public EnableListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }
    public EnableListPreference(Context context) {
        this(context, null);
    }

    public EnableListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public EnableListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Customized items
    public void setEnabledFlags(boolean[] enabledFlags) {
        // Call only after setEntries has set the entries, since the flags array is null until then. Only
        // the overlapping prefix is copied; any other flags keep their values.
        for (int i = 0; i < Math.min(this.enabledFlags.length, enabledFlags.length); i++)
            this.enabledFlags[i] = enabledFlags[i];
    }

    // Every entry starts out enabled
    @Override
    public void setEntries(CharSequence[] entries) {
        // Replaces the flag array with one sized to the new entries, so earlier flags are lost.
        this.enabledFlags = new boolean[entries.length];
        for (int i = 0; i < entries.length; i++)
            this.enabledFlags[i] = true;
        super.setEntries(entries);
    }

    /**
     * Returns the internal array itself, so a caller's writes change this preference's flags.
     */
    public boolean[] getEnabledFlags() {
        return enabledFlags;
    }

    @Override
    public int getDialogLayoutResource() {
        return layoutResource;
    }
}
