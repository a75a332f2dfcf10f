package com.lanvedex.play.fragment;

import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.lanvedex.play.R;
import com.lanvedex.play.adapter.SpinAdaptereq;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

/**
 * Dialog that attaches an Equalizer and a BassBoost to the audio session given in the "session"
 * argument. It keeps settings in the default SharedPreferences under "bass_eq", "seek_<band>" and
 * "position_present".
 */
public class EqualizerFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public static final int MAX_SLIDERS = 5;

    public int mAudioSession = 0;
    public int positionpres = 0;
    public int presetReset = 0;
    public int bassprogres = 0;

    // These are the widgets in the UI
    public SeekBar bass_boost = null;
    public CheckBox enabled = null;
    public Button flat = null;
    public Boolean save = false ;

    // These are the Equalizer settings
    public Equalizer eq = null;
    public BassBoost bb = null;

    // These hold the discovered levels of the Equalizer (will get updated when
    // the Equalizer is initialised)
    public int min_level = 0;
    public int max_level = 100;

    public final SeekBar[] sliders = new SeekBar[MAX_SLIDERS];
    public final TextView[] slider_labels = new TextView[MAX_SLIDERS];

    public int num_sliders = 0;
    public SharedPreferences sharedPreferences;


    // Listen for seekbar changes
    //
    // Called when the progress level has changed. Updates the appropriate
    // Equalizer slider
    //
    // progress is the new progress value
    // fromUser is true if the user initiated this change
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // The bass boost bar changed
        if (seekBar == bass_boost ) if (bb != null) {
            try {
                bb.setStrength((short) progress);
                if(sharedPreferences!=null){
                    sharedPreferences.edit().putInt( "bass_eq", progress).apply();
                }
            }  catch (Exception ignore){}
            // A progress level greater than 0 means the bass boost is enabled
            try {
                // A strength of 0 turns the boost off.
                bb.setEnabled((progress > 0));
            }catch (Exception ignore){}
        }

        // Some other slider - let's see whose it is
        // I assume here that the index [i] in sliders[] matches the
        // band index in the effect.
        if (eq == null) {
            return;
        }
        // Maps progress 0..100 linearly onto min_level..max_level. For a range of -1500..1500 and
        // progress 50: -1500 + 3000*50/100 = 0. Integer division truncates.
        int bandlevel = min_level + (((max_level - min_level) * progress) / 100);
        for (int i = 0; i < num_sliders && i < MAX_SLIDERS; i++) {
            // Slider index i is used directly as the equaliser band index.
            if (sliders[i] == seekBar) { // got it
                try {
                    eq.setBandLevel((short) i, (short) bandlevel);
                    if(sharedPreferences!=null){
                        sharedPreferences.edit().putInt( "seek_" + i, bandlevel).apply();
                        // The first user drag after a preset choice stores preset 0, so the preset
                        // is not reapplied over custom bands on the next open. presetReset limits
                        // this to one write until a new preset is picked.
                        if(fromUser && presetReset==0){
                            sharedPreferences.edit().putInt( "position_present", 0).apply();
                            presetReset =1;
                        }
                    }
                }catch (Exception ignore){}
                return;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // Listen for Checkbox changes
    //
    // Handles user interaction with the checkbox
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == enabled) { // Enable/disable the whole equalising
                                        // effect
            save = isChecked;
            enableEqualisingEffect(isChecked);
        }

    }

    // Enable / disable the effect
    //
    // Called when the effect class has been initialised and by the checkbox
    private void enableEqualisingEffect(boolean enable) {

        if (eq != null) {
            save = enable;
            try {
                eq.setEnabled(enable);
            }catch (Exception ignore){}
        }
    }

    // Listen for button clicks
    //
    // Handles user interaction with the button(s)
    @Override
    public void onClick(View v) {

        if (v == flat) {
            setFlat();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.equliserfrag, container,
                false);
        final Spinner spinner;
        // Set up my activity widgetry
        FragmentActivity activity = getActivity();
        // Let the fragment arguments set my session ID
        Bundle bundle = getArguments();
        if(bundle != null) {
            try {
                // Without a "session" argument, mAudioSession stays 0.
                mAudioSession = bundle.getInt("session");
            } catch (Exception ignore) {
            }
        }
        TextView slider_label_1;
        TextView slider_label_2;
        TextView slider_label_3;
        TextView slider_label_4;
        LinearLayout buttonl;
        LinearLayout liner_bar_ss;
        RelativeLayout error;

        TextView bass_boost_label;
        // Set up the spinner with the preset list
        spinner = view.findViewById(R.id.preset2);

        if(activity!=null){
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        }

        // Stored values are read only when present; otherwise positionpres and bassprogres stay 0.
        if(sharedPreferences !=null){
            if(sharedPreferences.contains("position_present")){
                positionpres = sharedPreferences.getInt( "position_present", 0);
            }
        }

        if(sharedPreferences !=null){
            if(sharedPreferences.contains("bass_eq")){
                bassprogres = sharedPreferences.getInt( "bass_eq", 0);
            }
        }

        enabled = view.findViewById(R.id.enabled);
        enabled.setOnCheckedChangeListener(this);
        flat = view.findViewById(R.id.flat);
        buttonl = view.findViewById(R.id.linerbuttondialog);
        liner_bar_ss = view.findViewById(R.id.linerssibar);
        error = view.findViewById(R.id.relavitiveerro);
        flat.setOnClickListener(this);
        // Grab the bass boost widget and tell it I'm interested
        bass_boost = view.findViewById(R.id.bass_boost);
        bass_boost_label = view.findViewById(R.id.bass_boost_label);
        bass_boost.setOnSeekBarChangeListener(this);

        // Grab the slider widgets and tell them I'm interested.
        // Grabbing the text views as well because they need to be hidden if there
        // aren't enough bands.
        int i = 0;

        sliders[i] = view.findViewById(R.id.slider_1);
        slider_label_1 = view.findViewById(R.id.slider_label_1);
        slider_labels[i++] = slider_label_1;

        sliders[i] = view.findViewById(R.id.slider_2);
        slider_label_2 = view.findViewById(R.id.slider_label_2);
        slider_labels[i++] = slider_label_2;

        sliders[i] = view.findViewById(R.id.slider_3);
        slider_label_3 = view.findViewById(R.id.slider_label_3);
        slider_labels[i++] = slider_label_3;

        sliders[i] = view.findViewById(R.id.slider_4);
        slider_label_4 = view.findViewById(R.id.slider_label_4);
        // Only four slider widgets are wired. The band loop below resets i to 0.
        slider_labels[i] = slider_label_4;

        // Create the Equalizer class and set everything up appropriately

        initEqualizer(mAudioSession);

        try {
            // Created after initEqualizer, with the same priority of 1000. A failure leaves bb
            // null and hides the bass widgets.
            bb = new BassBoost(1000, mAudioSession);
        }catch (Exception ignore){}
        if (bb == null) { // Hide the bass boost widget.
            bass_boost.setVisibility(View.GONE);
            bass_boost_label.setVisibility(View.GONE);
        } else { // Not all bass boosts support strength, so I need to check
            // that feature
            if (!bb.getStrengthSupported())
            { // Not supported, so hide the bass boost widget.
                bass_boost.setVisibility(View.GONE);
                bass_boost_label.setVisibility(View.GONE);
            }
            else if(bb!=null && bassprogres>0){
                try {
                    bb.setStrength((short) bassprogres);
                    if(sharedPreferences!=null){
                        sharedPreferences.edit().putInt( "bass_eq", bassprogres).apply();
                    }
                }  catch (Exception ignore){}
                // A progress level greater than 0 means the bass boost is enabled
                try {
                    bb.setEnabled((bassprogres > 0));
                }catch (Exception ignore){}
                // Force the UI to reflect the effect parameters
                updateBassBoost();
            }
        }
        // The bands UI is also hidden without an activity, because the spinner adapter needs it as
        // context.
        if (eq == null || activity==null) { // Hide the bands interface as well then as the Equalizer failed to initialise.
            liner_bar_ss.setVisibility(View.GONE);
            buttonl.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);

        } else {
            short num_presets = 0; // Set up the display and spinner
            try {
                num_presets = eq.getNumberOfPresets();
            }catch (Exception ignore){}

            if (num_presets != 0) { // Not all implementations have presets
                ArrayList<String> items = new ArrayList<>();
                for (short j = 0; j < num_presets; j++) {
                    try {
                        items.add(eq.getPresetName(j));
                    }catch (Exception ignore){}
                }
                try {
                    if (items.size() > 0) {
                        SpinAdaptereq adapter = new SpinAdaptereq(activity, items);
                        spinner.setAdapter(adapter);

                        // Preset 0 is not selected explicitly. The listener applies a preset only
                        // when its position differs from the one stored or last picked, so
                        // restoring the saved selection never overwrites custom band levels.
                        if(positionpres!=0){
                            spinner.setSelection(positionpres);
                        }
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View selectedView,
                                                   int position, long id) {
                            if (positionpres !=position)
                            {
                                // Re-arms the one-time "position_present" reset for the next user
                                // drag.
                                presetReset=0;
                                try {
                                    setPresent(position);
                                }catch (Exception ignore){}
                                positionpres = position;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }else {
                        spinner.setVisibility(View.GONE);
                    }
                }catch (Exception ignore){}    // End of spinner setup
            } else { // Hide the preset spinner
                spinner.setVisibility(View.GONE);
            }

            // The band count can exceed MAX_SLIDERS, so the labelling loop is bounded by both.
            num_sliders = eq.getNumberOfBands();     	// Set up the bars

            short[] band_levels = eq.getBandLevelRange();

            // Android reports band levels in millibels: [0] is the minimum, [1] the maximum.
            min_level = band_levels[0];
            max_level = band_levels[1];

            // Attach me as listener and label each slider
            for (i = 0; i < num_sliders && i < MAX_SLIDERS; i++) {
                try {
                    int[] freq_range = eq.getBandFreqRange((short) i);
                    sliders[i].setOnSeekBarChangeListener(this);
                    // Band frequency ranges come in milliHertz.
                    slider_labels[i].setText(formatBandLabel(freq_range)); // and label it
                }catch (Exception ignore){}
            }              // End of setting the sliders

            // Hide the rest of the bands
            while (i < MAX_SLIDERS) { // Have to hide text label too
                try {
                    try {
                        sliders[i].setVisibility(ViewGroup.GONE);
                    }catch (Exception ignore){}
                    slider_labels[i].setVisibility(ViewGroup.GONE);
                }catch (Exception ignore){}
                i++;
            } // End of hiding the rest of the bands

            // Force the UI to reflect the effect parameters
            updateUI();
        } // End of bands setup

        return view;
    }

    @Override
    public void onDestroyView() {
        if(enabled!=null){
            // A checked checkbox, or an effect enabled by initEqualizer, leaves the equaliser
            // enabled when the view goes.
            if(save)
                enableEqualisingEffect(true);
        }
        super.onDestroyView();
    }

    // Format the Hertz display
    //
    // Generates a reasonable representation of the band
    // frequency range
    private String formatBandLabel(int[] freq_range) {
        return milliHzToString(freq_range[0]) + "-" +
               milliHzToString(freq_range[1]);
    }

    /**
     * Integer division truncates: 60000 gives "60Hz" and 3600000 gives "3kHz". Anything under 1 Hz
     * gives an empty string.
     */
    private String milliHzToString(int milliHz) {
        if (milliHz < 1000) return "";
        if (milliHz < 1000000) return milliHz / 1000 + "Hz";
        return milliHz / 1000000 + "kHz";
    }

    // Initialises the Equalizer
    //
    // It is expected that it's OK to simply instantiate it
    // The 1000 is the effect priority.
    private void initEqualizer(int audiosession) {
        try {
            eq = new Equalizer(1000, audiosession);
            // A new Equalizer starts disabled. Enabling it here also sets save.
            if(!eq.getEnabled())
                enableEqualisingEffect( true);
        }
        catch (Exception e) {
           // On failure eq stays null, which hides the bands UI.
           Crashlytics.logException(e);
        }
    }

    // Sets the current setting to Flat
    //
    // Updates the UI to reflect the setting
    private void setFlat() {
        if (eq != null) {
            for (short i =0; i < num_sliders; i++) {
                try {
                    eq.setBandLevel(i, (short) 0);
                }catch (Exception ignore){}
            }
        }

        // Flat turns the boost off and puts every band at level 0, which updateSliders shows as
        // 50.
        if (bb != null) { // If the bass boost is supported...
            if (bb.getStrengthSupported()) {
                try {
                    bb.setEnabled(false);
                }catch (Exception ignore){}
                try {
                    bb.setStrength((short) 0);
                }catch (Exception ignore){}
            }
        }
        // Update the UI
        updateUI();
    }

    // Sets the current setting to the specified Preset
    //
    // Updates the UI to reflect the setting
    private void setPresent(int val) {
        if (eq != null) { // Set it in the equaliser and let all the other values
            try {
                                     // fall appropriately
                eq.usePreset((short) val);
                if(sharedPreferences !=null){
                    sharedPreferences.edit().putInt( "position_present", val).apply(); // Remember for the new one
                }
            }catch (Exception ignore){}
                                 // Update the UI
            updateUI();
        }
    }

    // Updates the UI
    //
    // Sets the various elements the UI to reflect the current effect parameters
    private void updateUI() {                 // Force the UI to reflect the parameters
        // setProgress re-enters onProgressChanged with fromUser false. That writes each level back
        // to the effect and to "seek_i" (and "bass_eq") but leaves "position_present" alone.
        updateSliders();
        updateBassBoost();
        try {
            // setChecked fires onCheckedChanged, which updates save. If eq is null, the exception
            // is swallowed and the checkbox keeps its state.
            enabled.setChecked(eq.getEnabled()); // in case the call was programmatic
        }catch (Exception ignore){}
    }

    // Updates the bass boost slider
    //
    // Sets the bass boost slider to reflect the current bass boost level
    private void updateBassBoost() {
        try {
            if(bb!=null){
                bass_boost.setProgress(bb.getRoundedStrength());
            }else{
                bass_boost.setProgress(0);
            }
        }catch (Exception ignore){}
    }

    // Updates the display
    //
    // Sets the various sliders to reflect the current Equaliser levels
    private void updateSliders() {             // If we have sliders, update them all
        for (int i = 0; i < num_sliders; i++) { // set the slider ...
            // If reading the level fails, the slider shows level 0, the midpoint.
            short level = 0;
            if(eq!=null){
                try {
                    level = eq.getBandLevel((short) i); // using the level used by the
                }catch (Exception ignore){}              // class to force display range
            }                                     // from 0-100% rather than
            // Inverse of the mapping in onProgressChanged when the range is centred on zero. For a
            // range of -1500..1500 and level 750: 100*750/3000 + 50 = 75. Multiplying before
            // dividing keeps precision, and a short level times 100 cannot overflow int.
            int progress = 100 * level / (max_level - min_level) + 50;   // using the actual min_level to max_level

            try {
                sliders[i].setProgress(progress);
            }catch (Exception ignore){}
        }
    }
}
