/*
 * Builds the app's settings screen from an XML preference resource and attaches behaviour to
 * individual entries. In onCreatePreferences the fragment sets up an ad-consent form, hides or
 * shows entries depending on device capabilities, resolves the folder offered to the directory
 * picker, and wires click and change listeners. Backup and restore copy the app's shared_prefs
 * folder to and from a fixed folder on external storage. When storage permission is missing, the
 * fragment requests it with one of three request codes, and onRequestPermissionsResult resumes the
 * matching action. Directory and colour entries open custom dialogs through
 * onDisplayPreferenceDialog instead of the library's default dialog.
 */
package com.lanvedex.play.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.lanvedex.play.MainActivity;
import com.lanvedex.play.R;
import com.lanvedex.play.colorpicker.ColorPickerPopup;
import com.lanvedex.play.custompref.ColorListDialogPref;
import com.lanvedex.play.custompref.PreferenceListDirFragment;
import com.lanvedex.play.custompref.PreferencesListDir;
import com.lanvedex.play.custompref.SeekBarCustomPreference;
import com.lanvedex.play.helper.Util;
import com.lanvedex.play.service.BackupAgent;
import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.net.URL;
import java.util.Objects;

public class PreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * resume the directory picker (0), the backup (1) or the restore (2) that asked for the
     * permission.
     */
    public final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 0;
    public final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BACKUP = 1;
    public final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_RESTORE = 2;
    /**
     * Consent form built in onCreatePreferences; it stays null if building throws, and the GDPR
     * entry is then left hidden.
     */
    public ConsentForm form = null;
    public ConsentInformation consentInformation;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public PreferencesFragment() {

    }

    /**
     * Default shared preferences of the application context, assigned in onCreatePreferences and
     * read by the listeners, the colour dialog and setFirstRunDefaults.
     */
    public SharedPreferences prefs;
    /**
     * Starting folder for the directory picker dialog; onCreatePreferences resolves it before any
     * dialog can be opened.
     */
    public File dowloaddir;

    /**
     * Runs once when the preference hierarchy is created; every lookup below depends on the keys
     * defined in the XML resource loaded first.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.fragment_preferences);
        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.configuraciones));
            try {
                // Consent setup is wrapped in its own try blocks so any failure just leaves form
                // null and the screen still loads.
                consentInformation = ConsentInformation.getInstance(getActivity());
                consentInformation.setTagForUnderAgeOfConsent(true);
                URL privacyUrl = null;
                try {
                    privacyUrl = new URL("https://privacy-policy.example/privacy_policy_2/");
                } catch (Exception e) {
                }

                if (privacyUrl != null) {
                    try {
                        form = new ConsentForm.Builder(getActivity(), privacyUrl)
                                .withListener(new ConsentFormListener() {
                                    @Override
                                    public void onConsentFormLoaded() {
                                        // Consent form loaded successfully.

                                    }

                                    @Override
                                    public void onConsentFormOpened() {
                                        // Consent form was displayed.
                                    }

                                    // Stores the status the user chose so the consent library
                                    // keeps it; a failure while storing is ignored.
                                    @Override
                                    public void onConsentFormClosed(
                                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                        if (consentInformation != null)
                                            try {
                                                consentInformation.setConsentStatus(consentStatus);
                                            } catch (Exception e) {
                                            }
                                    }

                                    @Override
                                    public void onConsentFormError(String errorDescription) {
                                        // Consent form error.
                                    }
                                })
                                .withPersonalizedAdsOption()
                                .withNonPersonalizedAdsOption()
                                .withAdFreeOption()
                                .build();
                    } catch (Exception e) {
                    }
                }


                // Loading happens only when both objects exist, so a failed build never reaches
                // form.load().
                if (form != null && consentInformation != null)
                    form.load();

            } catch (Exception e) {
            }
        }
        // The restart entry restarts the app on click; returning false tells the library the click
        // was not fully handled.
        Preference button = getPreferenceManager().findPreference("restart");
        if (button != null) {
            try {
                button.setOnPreferenceClickListener(preference -> {
                    Util.getInstance().restartApp(getContext());
                    return false;
                });
            } catch (Exception e) {
            }
        }

        Preference eqpref = getPreferenceManager().findPreference("eqanother");

        if (eqpref != null) {
            // Hidden first so that the entry stays hidden when the lookup below throws or no app
            // can handle the intent.
            eqpref.setVisible(false);
        }
        try {

            // The equalizer entry is shown only if some installed activity resolves the standard
            // audio-effect control panel intent.
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

            //noinspection ConstantConditions
            if (eqpref != null && getContext() != null && getContext().getPackageManager().resolveActivity(intent, 0) != null) {
                eqpref.setVisible(true);
            }
        } catch (Exception e) {
        }

        Preference gdpr = getPreferenceManager().findPreference(".");

        if (gdpr != null) {
            gdpr.setVisible(false);
        }

        try {
            // The GDPR entry appears only when the consent form exists and the user is in the EEA
            // or the location is unknown; the under-age tag is always true here because it is set
            // above.
            if (gdpr != null && consentInformation != null && form != null && consentInformation.isRequestLocationInEeaOrUnknown() && consentInformation.isTaggedForUnderAgeOfConsent()) {
                gdpr.setVisible(true);
                // Showing the form is done from the change listener; returning false keeps the
                // preference's own value unchanged.
                gdpr.setOnPreferenceChangeListener((preference, newValue) -> {
                    try {
                        if (!form.isShowing()) {
                            try {
                                form.show();
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }

                        }
                    } catch (Exception e) {
                    }
                    return false;
                });
            }
        } catch (Exception e) {
        }

        // When the primary colour changes, the activity's bar colours are reapplied; returning
        // false stops the library from persisting, but onColorPicked has already persisted the
        // value before calling this listener.
        final ColorListDialogPref colorcontrolprimario = getPreferenceManager().findPreference("primario");

        colorcontrolprimario.setOnPreferenceChangeListener((preference, newValue) -> {

            ((MainActivity) Objects.requireNonNull(getActivity())).setColorToBars();
            return false;
        });


        prefs = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getActivity()).getApplicationContext());


        // Fallback chain for the picker's start folder: app-specific external files folder, then
        // internal files folder, then the app's data directory.
        if (getActivity() != null) {
            dowloaddir = getActivity().getExternalFilesDir(null);
            if (dowloaddir == null)
                dowloaddir = getActivity().getFilesDir();
            if (dowloaddir == null)
                dowloaddir = new File(getActivity().getApplicationInfo().dataDir);
        }

        // A previously saved folder replaces the default only if it still exists and is a
        // directory, so a deleted folder falls back silently.
        if (prefs != null && prefs.contains("directorio")) {
            File saveddir = new File(prefs.getString("directorio", dowloaddir.getAbsolutePath()));
            if (saveddir.exists() && saveddir.isDirectory()) {
                dowloaddir = saveddir;

            }
        }

        //grid columns
        Preference grid_columns = getPreferenceManager().findPreference("grid_columns");
        // The manual column count is editable only while automatic detection is off.
        if (prefs.getBoolean("grid_columns_automatic_detection", true)) {
            grid_columns.setEnabled(false);
        } else {
            grid_columns.setEnabled(true);
        }
        SwitchPreferenceCompat grid_columns_automatic_detection = getPreferenceManager().findPreference("grid_columns_automatic_detection");
        // The listener runs before the new value is saved, so the stored value is still the old
        // one: old true means the switch is being turned off and grid_columns is enabled, old
        // false means it is being turned on and grid_columns is disabled. Returning true lets the
        // new value persist.
        grid_columns_automatic_detection.setOnPreferenceChangeListener((preference, newValue) -> {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getContext()));
            Preference grid_columns_pref = getPreferenceManager().findPreference("grid_columns");
            if (prefs.getBoolean("grid_columns_automatic_detection", true)) {
                grid_columns_pref.setEnabled(true);
            } else {
                grid_columns_pref.setEnabled(false);
            }

            return true;
        });
        Preference backupsettings = getPreferenceManager().findPreference("backup_settings");
        backupsettings.setOnPreferenceClickListener(preference -> {
            // Without storage permission the backup waits for onRequestPermissionsResult with the
            // backup request code.
            if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BACKUP);
            } else {

                File folderprefsbackup = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/audioeng/shared_prefs_backup");
                // An existing non-empty backup is only overwritten after the user confirms through
                // the snackbar action; an empty or missing folder is backed up straight away.
                if (folderprefsbackup.list() != null && folderprefsbackup.list().length > 0) {
                    Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.replace_backup, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setAction("OK", view -> backupPreferences());
                    if (MainActivity.colors != null)
                        snackbar.getView().setBackgroundColor(MainActivity.colors[0]); // snackbar background
                    snackbar.show();
                } else
                    backupPreferences();
            }
            return true;
        });

        Preference playback_columns = getPreferenceManager().findPreference("playback_columns");
        // The playback seek bar is enabled only when the playback setting is on.
        if (prefs.getBoolean("playback", false)) {
            playback_columns.setEnabled(true);
        } else {
            playback_columns.setEnabled(false);
        }
        SeekBarCustomPreference playback_columns_seekbar = getPreferenceManager().findPreference("playback_columns");
        playback_columns_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stores progress plus one under "backsec", so the lowest seek bar position 0 is
                // saved as 1.
                if (prefs != null)
                    prefs.edit().putInt("backsec", seekBar.getProgress() + 1).apply();
            }
        });
        Preference backup = getPreferenceManager().findPreference("backup_online");
        backup.setOnPreferenceClickListener(preference -> {
            try {
                //create a backup request
                BackupAgent.requestBackup(getContext());
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return true;
        });
        // Tapping this entry offers an app restart through the snackbar action.
        Preference problemsound = getPreferenceManager().findPreference("disable_sleep");
        problemsound.setOnPreferenceClickListener(preference -> {

            Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.restart_app, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setAction(android.R.string.ok, view -> Util.getInstance().restartApp(getContext()));
            if (MainActivity.colors != null)
                snackbar.getView().setBackgroundColor(MainActivity.colors[0]); // snackbar background
            snackbar.show();
            return true;
        });
        Preference restoresettings = getPreferenceManager().findPreference("restore_settings");
        restoresettings.setOnPreferenceClickListener(preference -> {

            // With a MainActivity host its own permission helpers are used; otherwise the fragment
            // requests permission itself with the restore code, and the restore is confirmed
            // through a snackbar.
            final MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                if (mainActivity.isStoragePermissionGiven()) {
                    Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.backup_restore, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setAction("Ok", view -> restorePreferences());
                    if (MainActivity.colors != null)
                        snackbar.getView().setBackgroundColor(MainActivity.colors[0]); // snackbar background
                    snackbar.show();
                } else {
                    mainActivity.requestStoragePermissions();
                }
            } else {
                if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permissions, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_RESTORE);
                } else {
                    Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.backup_restore, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setAction("Ok", view -> restorePreferences());
                    if (MainActivity.colors != null)
                        snackbar.getView().setBackgroundColor(MainActivity.colors[0]); // snackbar background
                    snackbar.show();
                }
            }
            return true;
        });
        // Must run after prefs is assigned, since setFirstRunDefaults reads and writes it.
        setFirstRunDefaults();


    }

    /**
     * Converts the screen width in pixels to density-independent units, allows one column per 150
     * units, and clamps the result to 2..6. Example: 1080 px at density 2.625 gives about 411
     * units, 411/150 = 2.74, which truncates to 2; 1600 px at density 1 gives 10.67, which is
     * clamped to 6.
     */
    private int getGridColumnSizeFromWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = (int) (dm.widthPixels / getResources().getDisplayMetrics().density / 150);
        if (width < 2)
            width = 2;
        else if (width > 6)
            width = 6;
        return width;

    }

    /**
     * Replaces the external backup with a copy of every file in the app's shared_prefs folder; the
     * old backup is deleted first, so files that no longer exist do not survive in it.
     */
    private void backupPreferences() {

        String sourceFolder = Objects.requireNonNull(getContext()).getApplicationInfo().dataDir + "/shared_prefs/";
        File folderprefs = new File(sourceFolder);

        String destFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audioeng/shared_prefs_backup";
        File folderprefsbackup = new File(destFolder);
        Util.getInstance().deleteRecursive(folderprefsbackup);//delete old backup
        try {
            //noinspection ResultOfMethodCallIgnored
            folderprefsbackup.mkdirs();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // requireNonNull throws if the shared_prefs folder cannot be listed; a single file that
        // fails to copy is skipped and the loop goes on.
        for (String file : Objects.requireNonNull(folderprefs.list())) {
            try {
                File fileo = new File(folderprefsbackup.getPath(), file);
                Util.getInstance().copyFile(new File(folderprefs.getPath(), file), fileo);
            } catch (Exception ignored) {

            }
        }

    }

    /**
     * "version_code" is missing only before this method has ever run, so the computed column count
     * is written just once; afterwards the fixed value written at the end makes the check fail on
     * every later call.
     */
    private void setFirstRunDefaults() {
        if (prefs.getInt("version_code", -1) == -1) {
            SharedPreferences.Editor editor = prefs.edit();
            int col = getGridColumnSizeFromWidth();
            // Stored as a string, which is the form the grid_columns entry reads, and the seek bar
            // is updated so it shows the same count.
            editor.putString("grid_columns", String.valueOf(col)).apply();
            SeekBarCustomPreference grid_columns = getPreferenceManager().findPreference("grid_columns");
            grid_columns.setProgress(col);
        }
        prefs.edit().putInt("version_code", 122).apply();
    }

    /**
     * Mirrors backupPreferences in the other direction: it wipes the app's shared_prefs folder,
     * copies the backup files into it, then restarts the app.
     */
    private void restorePreferences() {

        String destFolder = Objects.requireNonNull(getContext()).getApplicationInfo().dataDir + "/shared_prefs/";
        File folderprefs = new File(destFolder);

        String sourceFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audioeng/shared_prefs_backup";
        File folderprefsbackup = new File(sourceFolder);
        // The check runs before anything is deleted, so a missing or empty backup never wipes the
        // current settings.
        if (folderprefsbackup.list() == null || folderprefsbackup.list().length == 0) {
            Util.getInstance().showFastSnackBar(getString(R.string.preferences_backup_not_found), getView(), getContext());
            return;
        }
        Util.getInstance().deleteRecursive(folderprefs);//delete old shared prefs
        try {
            //noinspection ResultOfMethodCallIgnored
            folderprefs.mkdirs();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        for (String file : folderprefsbackup.list()) {
            try {
                File nf = new File(folderprefs.getPath() + "/" + file);
                Util.getInstance().copyFile(new File(folderprefsbackup.getPath() + "/" + file), nf);
            } catch (Exception ignored) {

            }
        }
        // The restart is the last step, so it happens only after the copy loop has finished.
        Util.getInstance().restartApp(getContext());

    }

    /**
     * Makes this fragment the one the preference library asks for callbacks.
     */
    @Override
    public Fragment getCallbackFragment() {
        return this;
    }


    /**
     * Intercepts dialog requests so the two custom preference types open their own dialogs; every
     * other type falls through to the library's default.
     */
    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        PreferenceListDirFragment dialogFragment;
        if (preference instanceof PreferencesListDir) {
            if (dowloaddir != null) {
                final MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    if (mainActivity.isStoragePermissionGiven()) {

                        // The dialog gets the resolved start folder and this fragment as its
                        // target; the tag is a fixed string used when the dialog is added to the
                        // fragment manager.
                        dialogFragment = PreferenceListDirFragment.newInstance(preference, dowloaddir, getView());
                        dialogFragment.setTargetFragment(this, 0);

                        //noinspection ConstantConditions
                        if (getFragmentManager() != null) {
                            dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                        }
                    } else {
                        mainActivity.requestStoragePermissions();
                    }
                } else {
                    // Without a MainActivity host, a missing permission is requested with request
                    // code 0, and onRequestPermissionsResult then reopens this dialog for the
                    // "directorio" entry.
                    if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        requestPermissions(permissions, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                    } else {
                        dialogFragment = PreferenceListDirFragment.newInstance(preference, dowloaddir, getView());
                        dialogFragment.setTargetFragment(this, 0);

                        //noinspection ConstantConditions
                        if (getFragmentManager() != null) {
                            dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                        }
                    }
                }
            }
        } else if (preference instanceof ColorListDialogPref) {
            final ColorListDialogPref colorListDialogPref = (ColorListDialogPref) preference;
            int color;
            // Only the "secundario" key gets its own default; every other colour entry reads and
            // defaults as the primary colour.
            if (preference.getKey().equals("secundario")) {
                color = -0xd8d5c8;
                if (prefs != null && prefs.contains("secundario")) {
                    color = prefs.getInt("secundario", color);
                }
            } else {
                color = -0xd5ad42;
                if (prefs != null && prefs.contains("primario")) {
                    color = prefs.getInt("primario", color);
                }
            }

            new ColorPickerPopup.Builder(getActivity())
                    .initialColor(color)
                    .enableBrightness(true)
                    .enableAlpha(true)
                    .okTitle(Objects.requireNonNull(getActivity()).getString(R.string.ok))
                    .cancelTitle(Objects.requireNonNull(getActivity()).getString(R.string.no))
                    .showIndicator(true)
                    .showValue(false)
                    .build()
                    .show(getView(), new ColorPickerPopup.ColorPickerObserver() {

                        @Override
                        public void onColor(int color, boolean fromUser) {
                        }

                        @Override
                        public void onColorPicked(int color) {
                            // The colour is persisted and the icon updated before the change
                            // listener runs, so the choice is kept even when the listener returns
                            // false, as the primary colour's listener does.
                            colorListDialogPref.persistInt(color);
                            colorListDialogPref.setIconChange();
                            try {
                                // Only a listener that accepts the value triggers a second persist
                                // and a change notification; any exception from the listener is
                                // ignored.
                                if (colorListDialogPref.callChangeListener(color)) {
                                    colorListDialogPref.persistInt(color);
                                    colorListDialogPref._notifyChanged();
                                }
                            } catch (Exception ignored) {

                            }
                        }

                    });
        } else {
            super.onDisplayPreferenceDialog(preference);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Each case checks that the first result is granted; an empty result array, which can
        // happen when the request is interrupted, counts as denied and shows a toast.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                try {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        final Preference preference = getPreferenceManager().findPreference("directorio");
                        onDisplayPreferenceDialog(preference);
                    } else {// permission denied

                        Util.getInstance().toast(getContext(), getString(R.string.storage_permission_denied));


                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BACKUP:

                try {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        // Repeats the backup click logic now that permission is granted: confirm
                        // before overwriting a non-empty backup, otherwise back up straight away.
                        File folderprefsbackup = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/audioeng/shared_prefs_backup");
                        if (folderprefsbackup.list() != null && folderprefsbackup.list().length > 0) {
                            Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.replace_backup, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setAction("Ok", view -> backupPreferences());
                            if (MainActivity.colors != null)
                                snackbar.getView().setBackgroundColor(MainActivity.colors[0]); // snackbar background
                            snackbar.show();
                        } else
                            backupPreferences();

                    } else {// permission denied

                        Util.getInstance().toast(getContext(), getString(R.string.storage_permission_denied));

                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_RESTORE:

                try {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.backup_restore, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setAction("Ok", view -> restorePreferences());
                        if (MainActivity.colors != null)
                            snackbar.getView().setBackgroundColor(MainActivity.colors[0]); // snackbar background
                        snackbar.show();
                    } else {// permission denied

                        Util.getInstance().toast(getContext(), getString(R.string.storage_permission_denied));

                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                break;
            // Request codes not issued by this fragment go to the default handling.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the settings action, since the user is already on the settings screen.
        menu.findItem(R.id.action_settings).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Reapplies the bar colours and the title each time the screen returns, which also covers
     * colour changes made while it was open.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setColorToBars();
        }
        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.configuraciones));
        }
    }
}
