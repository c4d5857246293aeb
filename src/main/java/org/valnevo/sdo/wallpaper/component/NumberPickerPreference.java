/*
 * Keeps an int setting that is picked in a dialog, with range, step, wrap, summary and format
 * options read from styled attributes in the constructor. setValue stores the int, optionally
 * rewrites the summary, and persists it. On first attach, onSetInitialValue seeds the value either
 * from storage or from the default parsed by onGetDefaultValue. When the preference is not
 * persistent, onSaveInstanceState packs the attributes and value into SavedState and
 * onRestoreInstanceState unpacks them; getters expose the settings to callers.
 */
package org.valnevo.sdo.wallpaper.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import org.valnevo.sdo.wallpaper.R;
import org.valnevo.sdo.wallpaper.resources.Styleables;

@SuppressWarnings("unused")
public class NumberPickerPreference extends DialogPreference {
    private int value;
    private int defaultValue;
    private int minValue;
    private boolean showSummary;
    private String valueFormat;
    private int maxValue;
    private boolean wrapSelectorWheel;
    private String summaryText;
    private int stepSize;
    private int descendantFocusability;

    public NumberPickerPreference(Context context) {
        this(context, null);
    }
    /**
     * Uses the numberPickerPreferenceStyle theme attribute as the default style.
     */
    public NumberPickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.numberPickerPreferenceStyle);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs,defStyleAttr, 0);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Indices into the NumberPickerPreference styleable
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.NumberPickerPreference, defStyleAttr, defStyleRes);
        // Attributes missing from both the XML and the style fall back to the second argument of
        // each get call, such as 0 for minValue and 131072 for maxValue.
        defaultValue = a.getInt(3, 0);
        minValue = a.getInt(2, 0);
        showSummary = a.getBoolean(6, false);
        valueFormat = a.getString(5);
        maxValue = a.getInt(0, 131072);
        wrapSelectorWheel = a.getBoolean(7, true);
        summaryText = a.getString(4);
        stepSize = a.getInt(1, 1);
        descendantFocusability = a.getInt(8, 0);
        a.recycle();
    }

    public int getValue() {
        return value;
    }

    public int getStepSize() {
        return stepSize;
    }

    public int getDescendantFocusability() {
        return descendantFocusability;
    }

    /**
     * Called with the index of the preference's default value attribute. If that attribute is
     * absent, a positive styleable defaultValue is used, and a zero or negative one becomes 0, so
     * -5 yields 0.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Return a default value to use when a value is not defined.
        return a.getInt(index, (defaultValue > 0) ? defaultValue: 0);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked; null or any other state type, subclasses included,
        // goes straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        // Restore state
        SavedState myState = (SavedState) state;
        // The wrapped superclass state is restored first. value is assigned directly, so neither
        // the summary nor storage is updated here.
        super.onRestoreInstanceState(myState.getSuperState());
        defaultValue = myState.defaultValue;
        minValue = myState.minValue;
        showSummary = myState.showSummary;
        valueFormat = myState.valueFormat;
        maxValue = myState.maxValue;
        wrapSelectorWheel = myState.wrapSelectorWheel;
        summaryText = myState.summaryText;
        value = myState.value;
    }

    /**
     * With restorePersistedValue true, the stored int is read with the current field as the
     * fallback; otherwise the default from onGetDefaultValue is applied. Both paths go through
     * setValue, so the value is also written back to storage.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Restore existing state
        setValue(restorePersistedValue ? getPersistedInt(this.value) : (Integer) defaultValue);
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    /**
     * Saves the attributes and the current value of this preference.
     *
     * @return the instance state of this Preference, to be saved
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Persistent preferences reload their value from storage, so only the superclass state is
        // returned and SavedState is skipped.
        if (isPersistent()) {
            // No need to save instance state
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.defaultValue = defaultValue;
        myState.minValue = minValue;
        myState.showSummary = showSummary;
        myState.valueFormat = valueFormat;
        myState.maxValue = maxValue;
        myState.wrapSelectorWheel = wrapSelectorWheel;
        myState.summaryText = summaryText;
        // stepSize and descendantFocusability are not copied; after a restore they keep the values
        // read in the constructor.
        myState.value = value;
        return myState;
    }

    public void setValue(int value) {
        this.value = value;
        // With valueFormat set, the summary comes from String.format, so "%d px" with 12 gives "12
        // px"; otherwise it is the plain number.
        if (showSummary) {
            setSummary((valueFormat != null) ? String.format(valueFormat, value) : Integer.toString(value));
        }
        persistInt(value);
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public boolean isWrapSelectorWheel() {
        return wrapSelectorWheel;
    }

    public String getSummaryText() {
        return summaryText;
    }

    /**
     * Saved state of a NumberPickerPreference.
     */
    private static class SavedState extends Preference.BaseSavedState {
        private int defaultValue;
        private int minValue;
        private boolean showSummary;
        private String valueFormat;
        private int maxValue;
        private boolean wrapSelectorWheel;
        private String summaryText;
        private int value;

        /**
         * Fields are read in exactly the order writeToParcel writes them; changing one side
         * without the other misreads every later field.
         */
        public SavedState(Parcel source) {
            super(source);

            // Restore the stored value.
            defaultValue = source.readInt();
            minValue = source.readInt();
            // Booleans go through readValue to match the writeValue calls, and the cast unboxes
            // them.
            showSummary = (boolean) source.readValue(null);
            valueFormat = source.readString();
            maxValue = source.readInt();
            wrapSelectorWheel = (boolean) source.readValue(null);
            summaryText = source.readString();
            value = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            // Save all items
            dest.writeInt(defaultValue);
            dest.writeInt(minValue);
            dest.writeValue(showSummary);
            dest.writeString(valueFormat);
            dest.writeInt(maxValue);
            dest.writeValue(wrapSelectorWheel);
            dest.writeString(summaryText);
            dest.writeInt(value);
        }

        //required field that makes Parcelables from a Parcel
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
