package org.valnevo.sdo.wallpaper.resources;

import org.valnevo.sdo.wallpaper.R;

/**
 * Attribute id arrays for obtainStyledAttributes, in the order of the indices their readers use.
 */
public final class Styleables {
    /**
     * NumberPickerPreference: 0 maxValue, 1 stepSize, 2 minValue, 3 android:defaultValue,
     * 4 summaryText, 5 valueFormat, 6 showSummary, 7 wrapSelectorWheel, 8 pickerFocusability.
     */
    public static final int[] NumberPickerPreference = {
            R.attr.maxValue, R.attr.stepSize, R.attr.minValue, android.R.attr.defaultValue,
            R.attr.summaryText, R.attr.valueFormat, R.attr.showSummary, R.attr.wrapSelectorWheel,
            R.attr.pickerFocusability };

    private Styleables() {
    }
}
