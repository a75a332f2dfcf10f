package com.lanvedex.play.custompref;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

/**
 * Keeps a colour as an int under its key and shows it as the preference icon. The dialog is the
 * colour picker PreferencesFragment opens for it.
 */
public class ColorListDialogPref extends DialogPreference {
    // the same defaults PreferencesFragment and ThemeColors use
    public int defaultColor;

    public ColorListDialogPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultColor = "secundario".equals(getKey()) ? -0xd8d5c8 : -0xd5ad42;
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        setIconChange();
    }

    @Override
    public boolean persistInt(int value) {
        return super.persistInt(value);
    }

    // the icon is a round swatch of the saved colour
    public void setIconChange() {
        int size = Math.round(24 * getContext().getResources().getDisplayMetrics().density);
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setSize(size, size);
        swatch.setColor(getPersistedInt(defaultColor));
        swatch.setStroke(1, 0xFF545454);
        setIcon(swatch);
    }

    public void _notifyChanged() {
        notifyChanged();
    }
}
