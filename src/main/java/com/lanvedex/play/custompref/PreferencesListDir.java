package com.lanvedex.play.custompref;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.lanvedex.play.R;

/**
 * The download folder ("directorio"). Its dialog is PreferenceListDirFragment, which fills the
 * dirList/dirBreadcrumb layout set here and saves the chosen path itself.
 */
public class PreferencesListDir extends DialogPreference {

    public PreferencesListDir(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.custompref_dir_dialog);
    }
}
