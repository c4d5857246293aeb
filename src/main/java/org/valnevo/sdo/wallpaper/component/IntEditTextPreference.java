package org.valnevo.sdo.wallpaper.component;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;

public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected boolean persistString(String value) {
        // Empty or non-numeric text is rejected and the stored int is kept.
        try {
            return persistInt(Integer.valueOf(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * defaultReturnValue is ignored; -1 is passed to getPersistedInt instead.
     */
    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The value is stored as an int and handed back as text
        return String.valueOf(getPersistedInt(-1));
    }
}
