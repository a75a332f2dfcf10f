/*
 * Binds a SeekBar and a value label to an int that is saved as a string. The constructor reads min
 * and max, and onSetInitialValue loads and clamps the saved value. onBindViewHolder maps the value
 * to the SeekBar's 0-based progress and installs a listener that saves user moves and passes every
 * callback on to listener. setProgress changes the value from code and triggers a rebind.
 */
package com.lanvedex.play.custompref;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.lanvedex.play.R;

/**
 * A preference with a SeekBar. The value runs from android:min to android:max (default 0..100)
 * and is saved as a String, because "grid_columns" is read back with getString and parseInt.
 * A listener set with setOnSeekBarChangeListener gets the SeekBar's own callbacks, with the
 * SeekBar progress counted from 0.
 */
public class SeekBarCustomPreference extends Preference {
    public int min;
    public int max;
    public int value;
    public SeekBar.OnSeekBarChangeListener listener;

    public SeekBarCustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attribute ids in ascending order: max, min
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.min});
        max = a.getInt(0, 100);
        min = a.getInt(1, 0);
        a.recycle();
        // Stays at min until onSetInitialValue has loaded the saved value.
        value = min;
        setLayoutResource(R.layout.custompref_seekbar);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default is read as a string to match the way the value is stored.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Falls back to the XML default when nothing is saved; a saved "150" with max 100 becomes
        // 100, and a null or non-numeric string leaves min.
        String saved = getPersistedString(defaultValue == null ? null : defaultValue.toString());
        try {
            value = clamp(Integer.parseInt(saved));
        } catch (Exception e) {
            value = min;
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SeekBar seekBar = (SeekBar) holder.findViewById(R.id.custompref_seekbar);
        final TextView valueText = (TextView) holder.findViewById(R.id.custompref_seekbar_value);
        // Cleared first, so setMax and setProgress below do not call a listener left over from an
        // earlier binding of this recycled view.
        seekBar.setOnSeekBarChangeListener(null);
        // The SeekBar counts from 0, so min 2 and max 10 give it max 8, and value 5 becomes
        // progress 3.
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        valueText.setText(String.valueOf(value));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    String newValue = String.valueOf(progress + min);
                    // A change listener can refuse the new value; then nothing is saved, but the
                    // label below still shows the thumb position.
                    if (callChangeListener(newValue)) {
                        value = progress + min;
                        persistString(newValue);
                    }
                }
                valueText.setText(String.valueOf(progress + min));
                if (listener != null)
                    listener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    // sets and saves the value (not the SeekBar's 0-based progress)
    public void setProgress(int progress) {
        value = clamp(progress);
        persistString(String.valueOf(value));
        // Triggers a rebind, so a visible SeekBar and label show the new value.
        notifyChanged();
    }

    private int clamp(int v) {
        return Math.max(min, Math.min(max, v));
    }
}
