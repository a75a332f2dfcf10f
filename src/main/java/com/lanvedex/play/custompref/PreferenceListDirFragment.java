/*
 * A preference dialog for choosing a folder: it opens at the saved path (or fileDir), lists its
 * entries, and on each tap rebuilds the list for the chosen subfolder or, for "..", the parent.
 * Pressing OK creates the folder if it is missing. If the folder then exists, the path is written
 * under the preference's key in the default SharedPreferences, and the user is told through a
 * snackbar offering a restart or through a toast. It must be created with newInstance so that
 * parent, fileDir and anchorView are set; after recreation only parent and fileDir are recovered.
 */
package com.lanvedex.play.custompref;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lanvedex.play.R;
import com.lanvedex.play.fragment.PreferencesFragment;
import com.lanvedex.play.helper.Util;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;

/**
 * Dialog
 */

public class PreferenceListDirFragment extends PreferenceDialogFragmentCompat {

    public ListView dirs;
    public TextView dirs_path;
    public Context context;
    public File fileDir;
    /**
     * The browsed path, kept ending in "/" so that picked names can be appended directly.
     */
    public String actual;
    public View anchorView;
    public PreferencesListDir parent;

    /**
     * getContext() returns null before the fragment is attached, so context is only usable after
     * onBindDialogView sets it.
     */
    public PreferenceListDirFragment() {
        context = getContext();
    }

    public static PreferenceListDirFragment newInstance(Preference preference,
                                                        @NonNull File fileDir,
                                                        View anchorView) {
        PreferenceListDirFragment fragment = new PreferenceListDirFragment();
        fragment.setParent((PreferencesListDir) preference, fileDir, anchorView);

        // PreferenceDialogFragmentCompat's getPreference() looks the preference up by this "key"
        // argument, which is what lets onBindDialogView recover parent.
        Bundle b = new Bundle(1);
        b.putString("key", preference.getKey());
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onBindDialogView(@NonNull View view) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A dialog the system recreated through the empty constructor has neither field set.
        if (parent == null) parent = (PreferencesListDir) getPreference();
        // Requires the target fragment to be a PreferencesFragment.
        if (fileDir == null) fileDir = ((PreferencesFragment) getTargetFragment()).dowloaddir;
        if (sharedPreferences != null && parent != null && parent.getKey() != null)
            actual = sharedPreferences.getString(parent.getKey(), fileDir.getAbsolutePath());
        else
            actual = fileDir.getAbsolutePath();
        if (!actual.endsWith("/")) actual += "/"; // picked names are appended as "name/"

        dirs = view.findViewById(R.id.dirList);
        dirs_path = view.findViewById(R.id.dirBreadcrumb);

        context = getActivity();

        ArrayList<String> subfiles = Util.getInstance().dirList(actual);
        ArrayAdapterDirectory arrayAdapterDirectory = new ArrayAdapterDirectory(context, R.layout.listitem_dir, subfiles);

        dirs_path.setText(actual);
        dirs.setAdapter(arrayAdapterDirectory);
        // Inside this lambda, parent is the clicked AdapterView, not the preference field.
        dirs.setOnItemClickListener((parent, itemView, position, id) -> {
            String choosen = (String) dirs.getItemAtPosition(position);

            if (!choosen.equals(".."))
                actual += choosen + "/";
            else {
                // Going up: "/a/b/c/" loses its trailing slash to give "/a/b/c", then is cut after
                // the last slash to give "/a/b/".
                actual = actual.substring(0, actual.lastIndexOf("/"));
                actual = actual.substring(0, actual.lastIndexOf("/") + 1);
            }
            ArrayList<String> upSubfiles = Util.getInstance().dirList(actual);
            // Uses the context field set from getActivity() above, since the adapter casts it to
            // Activity.
            ArrayAdapterDirectory arrayAdapterD = new ArrayAdapterDirectory(PreferenceListDirFragment.this.context, R.layout.listitem_dir, upSubfiles);

            dirs_path.setText(actual);
            dirs.setAdapter(arrayAdapterD);
        });

        super.onBindDialogView(view);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // nothing to do, but we must have empty implementation
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        builder.setPositiveButton(getContext().getString(android.R.string.ok), (dialog, which) -> {
            File newFile = new File(actual, "");
            try {
                // The results and exceptions of both calls are ignored; whether the folder is
                // usable is decided only by exists() in the finally block, which also runs if
                // createNewFile throws.
                newFile.mkdirs();
            } catch (Exception e) {
            }
            try {
                newFile.createNewFile();
            } catch (Exception e) {
            } finally {
                if (newFile.exists()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    // The stored value keeps its trailing slash.
                    editor.putString(parent.getKey(), actual);
                    editor.apply();
                    // Only a dialog built by newInstance with a view has an anchor; otherwise a
                    // toast reports the change.
                    if (anchorView != null) {
                        try {
                            Snackbar.make(anchorView, context.getResources().getString(R.string.restart_app),
                                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setAction(
                                    context.getResources().getString(R.string.ok),
                                    view -> Util.getInstance().restartApp(context)).show();
                        } catch (Exception ignored) {
                        }
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.folder_changed),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.unwritable_folder),
                            Toast.LENGTH_SHORT).show();
                }
                // The dialog closes whatever the outcome.
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getContext().getString(android.R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        });

        super.onPrepareDialogBuilder(builder);
    }

    public void setParent(PreferencesListDir parent, File fileDir,
                          View anchorView) {
        this.parent = parent;
        this.fileDir = fileDir;
        this.anchorView = anchorView;
    }

    public PreferencesListDir getParent() {
        return parent;
    }
}
