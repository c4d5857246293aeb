/*
 * Dialog that edits an integer preference with a NumberPicker bounded by the preference's min and
 * max. The picker value survives recreation: onSaveInstanceState stores it, onCreate reads it
 * back, and onBindDialogView uses it in place of the preference value. Single steps are widened to
 * the preference's step size. The value is written back only on a positive close, and only if the
 * change listener accepts it.
 */
package org.valnevo.sdo.wallpaper.component;

import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.valnevo.sdo.wallpaper.R;

public class NumberPickerPreferenceDialog extends PreferenceDialogFragmentCompat {
    private NumberPicker picker;
    /**
     * True only when the fragment was rebuilt from saved state; savedValue then replaces the
     * preference value in the picker.
     */
    private boolean hasSavedValue;
    private int savedValue;

    private NumberPickerPreference getNumberPickerPreference() {
        return (NumberPickerPreference) getPreference();
    }

    public static NumberPickerPreferenceDialog newInstance(String key) {
        // create NumberPickerPreferenceDialog and return it
        NumberPickerPreferenceDialog dialog = new NumberPickerPreferenceDialog();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            hasSavedValue = true;
            savedValue = savedInstanceState.getInt("number_picker_value");
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        NumberPickerPreference pref = getNumberPickerPreference();

        picker = (NumberPicker) view.findViewById(R.id.numberpicker);

        // The bounds are set before the value, since NumberPicker keeps setValue inside its
        // current range.
        picker.setMinValue(pref.getMinValue());
        picker.setMaxValue(pref.getMaxValue());
        int value = hasSavedValue ? savedValue : pref.getValue();
        picker.setValue(value);

        // Only a positive focusability value is applied; otherwise the picker keeps its default.
        if (pref.getDescendantFocusability() > 0) {
            picker.setDescendantFocusability(pref.getDescendantFocusability());
        }

        picker.setWrapSelectorWheel(pref.isWrapSelectorWheel());

        TextView subTitle = (TextView) view.findViewById(R.id.subtitle);
        subTitle.setText(pref.getSummaryText());

        // single steps move by the preference's step size; jumps to the bounds are kept
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // With step 5 and old value 10, a move to 11 becomes 15 and a move to 9 becomes 5.
                // Any other jump, such as a wrap from max to min, keeps newVal. setValue then
                // keeps a result past a bound inside the picker's range and does not fire this
                // listener again.
                int v = newVal;
                if (newVal == oldVal + 1)
                    v = oldVal + getNumberPickerPreference().getStepSize();
                else
                if (newVal == oldVal - 1)
                    v = oldVal - getNumberPickerPreference().getStepSize();
                else if (newVal != oldVal) {
                    if (newVal == getNumberPickerPreference().getMaxValue())
                        v = getNumberPickerPreference().getMaxValue();
                    else if (newVal == getNumberPickerPreference().getMinValue())
                        v = getNumberPickerPreference().getMinValue();
                }

                picker.setValue(v);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key that onCreate(Bundle) reads back.
        outState.putInt("number_picker_value", picker.getValue());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {
            // Clearing focus commits any number typed into the picker's text field before the
            // value is read.
            picker.clearFocus();
            int newValue = picker.getValue();
            // callChangeListener lets listeners reject the value, and only an accepted value is
            // stored.
            if (getNumberPickerPreference().callChangeListener(newValue))
                getNumberPickerPreference().setValue(newValue);
        }
    }
}
