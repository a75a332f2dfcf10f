/*
 * Feeds equalizer preset names to a Spinner, with one layout for the closed spinner and another
 * for each row of its open drop-down list.
 */
package com.lanvedex.play.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.lanvedex.play.R;

import java.util.ArrayList;

/**
 * Spinner adapter for the equalizer preset names.
 */
public class SpinAdaptereq extends ArrayAdapter<String> {

    public SpinAdaptereq(@NonNull Context context, @NonNull ArrayList<String> items) {
        super(context, R.layout.adapter_spin_eq_item, items);
        setDropDownViewResource(R.layout.adapter_spin_eq_dropdown_item);
    }
}
