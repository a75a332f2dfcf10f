/*
 * Builds a colour picker dialog from the Builder's settings and reports the result to a
 * ColorPickerObserver. show inflates the layout and sets hue, saturation, brightness and alpha
 * from initialColor. It then gives the wheel and both sliders one shared onChange callback, which
 * rebuilds selectedColor from hsv and alpha, redraws the bars, swatch and hex text, and tells the
 * observer. The hsv array, alpha and selectedColor are fields that these lambdas share for as long
 * as the dialog is open.
 */
package com.lanvedex.play.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvedex.play.R;

import java.util.Locale;

/**
 * Colour picker dialog: a hue/saturation wheel, optional brightness and alpha sliders, an
 * indicator of the chosen colour and OK/cancel. OK hands the colour to the observer.
 */
public class ColorPickerPopup {
    public Context context;
    public int initialColor;
    public boolean enableBrightness;
    public boolean enableAlpha;
    public String okTitle;
    public String cancelTitle;
    public boolean showIndicator;
    public boolean showValue;

    public AlertDialog dialog;
    public int selectedColor;
    public float[] hsv = new float[3];
    public int alpha;

    /**
     * Copies every Builder setting, so later changes to the builder do not reach this popup.
     */
    public ColorPickerPopup(Builder builder) {
        this.context = builder.context;
        this.initialColor = builder.initialColor;
        this.enableBrightness = builder.enableBrightness;
        this.enableAlpha = builder.enableAlpha;
        this.okTitle = builder.okTitle;
        this.cancelTitle = builder.cancelTitle;
        this.showIndicator = builder.showIndicator;
        this.showValue = builder.showValue;
    }

    /**
     * The dialog belongs to the builder's context (the activity), so parent, which may be null,
     * is not needed.
     */
    public void show(View parent, final ColorPickerObserver observer) {
        // Inflated with no parent because the view only becomes the dialog's content through
        // setView below.
        View layout = LayoutInflater.from(context).inflate(R.layout.colorpicker_popup, null);
        final ColorWheelView wheel = layout.findViewById(R.id.colorpicker_wheel);
        final ColorSliderView brightness = layout.findViewById(R.id.colorpicker_brightness);
        final ColorSliderView alphaSlider = layout.findViewById(R.id.colorpicker_alpha);
        final View indicator = layout.findViewById(R.id.colorpicker_indicator);
        final TextView value = layout.findViewById(R.id.colorpicker_value);
        Button ok = layout.findViewById(R.id.colorpicker_ok);
        Button cancel = layout.findViewById(R.id.colorpicker_cancel);

        selectedColor = initialColor;
        // The unsigned shift gives the alpha byte as 0..255; for 0x80FF0000 it yields 128, where a
        // signed shift would give -128.
        alpha = initialColor >>> 24;
        // Fills hsv from the RGB part only; opaque magenta 0xFFFF00FF becomes hue 300, saturation
        // 1, value 1.
        ColorWheelView.colorToHsv(initialColor, hsv);
        wheel.setHueSaturation(hsv[0], hsv[1]);
        brightness.value = hsv[2];
        // The slider works in 0..1, so alpha 128 becomes about 0.502.
        alphaSlider.value = alpha / 255f;
        // hidden sliders keep the initial brightness and alpha
        brightness.setVisibility(enableBrightness ? View.VISIBLE : View.GONE);
        alphaSlider.setVisibility(enableAlpha ? View.VISIBLE : View.GONE);
        indicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
        value.setVisibility(showValue ? View.VISIBLE : View.GONE);

        // Redraws everything derived from selectedColor and hsv; it runs after each change and
        // once before the dialog opens.
        final Runnable refresh = () -> {
            // The brightness bar runs from black to the current hue and saturation at full value,
            // so moving it darkens or lightens that colour.
            brightness.setColors(Color.BLACK, ColorWheelView.hsvToColor(255, hsv[0], hsv[1], 1f));
            // The mask clears the alpha byte and the OR sets it to FF, so the alpha bar fades from
            // fully transparent to fully opaque in the same RGB.
            alphaSlider.setColors(selectedColor & 0x00FFFFFF, selectedColor | 0xFF000000);
            indicator.setBackgroundColor(selectedColor);
            // Eight hex digits including alpha, for example #FFFF00FF for opaque magenta;
            // Locale.US keeps the digits in ASCII.
            value.setText(String.format(Locale.US, "#%08X", selectedColor));
        };
        // The wheel and both sliders share this callback; whichever one moved, the colour is
        // rebuilt from all three, so they never disagree.
        Runnable onChange = () -> {
            hsv[0] = wheel.hue;
            hsv[1] = wheel.saturation;
            if (enableBrightness)
                hsv[2] = brightness.value;
            if (enableAlpha)
                alpha = Math.round(alphaSlider.value * 255);
            selectedColor = ColorWheelView.hsvToColor(alpha, hsv[0], hsv[1], hsv[2]);
            refresh.run();
            // Fires for every touch-driven change, even if the user cancels later, so onColor can
            // report colours that are never picked.
            if (observer != null)
                observer.onColor(selectedColor, true);
        };
        wheel.onChange = onChange;
        brightness.onChange = onChange;
        alphaSlider.onChange = onChange;
        // Runs once before any touch, so the bars, swatch and text match initialColor when the
        // dialog appears.
        refresh.run();

        ok.setText(okTitle);
        cancel.setText(cancelTitle);
        dialog = new AlertDialog.Builder(context).setView(layout).create();
        // The lambda reads the dialog field at click time, and the field is assigned on the line
        // above.
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            if (observer != null)
                observer.onColorPicked(selectedColor);
        });
        // Cancel passes nothing to the observer, not even the initial colour.
        cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The fields hold the defaults: magenta, brightness slider shown, alpha slider hidden,
     * indicator and hex text shown. Each setter returns the builder so calls can be chained.
     */
    public static class Builder {
        public Context context;
        public int initialColor = Color.MAGENTA;
        public boolean enableBrightness = true;
        public boolean enableAlpha = false;
        public String okTitle;
        public String cancelTitle;
        public boolean showIndicator = true;
        public boolean showValue = true;

        public Builder(Context context) {
            this.context = context;
            // The button titles default to the platform's OK and Cancel strings, resolved in the
            // given context.
            okTitle = context.getString(android.R.string.ok);
            cancelTitle = context.getString(android.R.string.cancel);
        }

        public Builder initialColor(int color) {
            initialColor = color;
            return this;
        }

        public Builder enableBrightness(boolean enable) {
            enableBrightness = enable;
            return this;
        }

        public Builder enableAlpha(boolean enable) {
            enableAlpha = enable;
            return this;
        }

        public Builder okTitle(String title) {
            okTitle = title;
            return this;
        }

        public Builder cancelTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder showIndicator(boolean show) {
            showIndicator = show;
            return this;
        }

        public Builder showValue(boolean show) {
            showValue = show;
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }

    /**
     * onColor follows every change the user makes; onColorPicked gets the colour once, on OK.
     */
    public abstract static class ColorPickerObserver {
        public void onColor(int color, boolean fromUser) {
        }

        public abstract void onColorPicked(int color);
    }
}
