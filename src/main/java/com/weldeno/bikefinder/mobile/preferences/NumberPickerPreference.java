/*
 * Dialog-based setting that lets the user choose an integer between configurable limits and stores
 * it as an int preference. Binding the dialog seeds a NumberPicker with the current value. Each
 * scroll updates pendingValue through onValueChange, and only an OK close copies it into value and
 * persists it, so Cancel leaves value unchanged. onSetInitialValue loads the stored int or the XML
 * default. SavedState carries the pending choice across instance-state saves when the preference
 * is not persisted.
 */
package com.weldeno.bikefinder.mobile.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.weldeno.bikefinder.R;

public class NumberPickerPreference extends DialogPreference implements NumberPicker.OnValueChangeListener {

    /**
     * Exists only after the dialog view is bound; it is reassigned each time the dialog opens.
     */
    private NumberPicker picker;
    /**
     * Uncommitted choice of the open dialog, reset to value on every bind.
     */
    private int pendingValue;
    /**
     * Last committed choice, the same number that persistInt last wrote.
     */
    private int value;

    private int minValue;
    private int maxValue;

    /**
     * Fallback used both by onGetDefaultValue and by getPersistedInt when nothing is stored.
     */
    private static int DEFAULT_VALUE = 1;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.numberpicker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference, 0, 0);
        try {
            // lowerLimit is the minimum (default 1) and upperLimit the maximum (default 20).
            minValue = attributes.getInt(R.styleable.NumberPickerPreference_lowerLimit, 1);
            maxValue = attributes.getInt(R.styleable.NumberPickerPreference_upperLimit, 20);
        }
        finally {
            attributes.recycle();
        }
        setDialogIcon(null);
    }

    public int getValue() {
        return this.value;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker = (NumberPicker) view.findViewById(R.id.thresholdPicker);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(value);
        // Starting from value means pressing OK without scrolling re-saves the same number.
        pendingValue = value;
        picker.setOnValueChangedListener(this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel or dismissal gives false, and pendingValue is discarded.
        if (positiveResult) {
            value = pendingValue;
            persistInt(pendingValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, DEFAULT_VALUE);
    }

    /**
     * The parcel holds the superclass state followed by one int. The Parcel constructor and
     * writeToParcel must keep that order.
     */
    static private class SavedState extends Preference.BaseSavedState {
        int value;

        SavedState(Parcel source) {
            super(source);
            value = source.readInt();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class match rather than instanceof, so only this preference's own SavedState is
        // unwrapped. Any other state goes to the superclass as it is.
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            picker.setValue(myState.value);
        }
        else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference saves only the superclass state; a non-persistent one also saves
        // pendingValue.
        if (!isPersistent()) {
            final SavedState myState = new SavedState(superState);
            myState.value = pendingValue;
            return myState;
        }
        return superState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, it reads the stored int, or DEFAULT_VALUE if there is none. Otherwise it
        // takes the Integer built by onGetDefaultValue and writes it, so later reads find it.
        if (restoreValue) {
            value = getPersistedInt(DEFAULT_VALUE);
        }
        else {
            value = (Integer) defaultValue;
            persistInt(value);
        }
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        // Only records the choice; nothing is stored until onDialogClosed sees OK.
        this.pendingValue = newValue;
    }
}
