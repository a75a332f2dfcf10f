/*
 * Lays out, draws and reads a colour wheel. onSizeChanged derives the centre, radius and both
 * shaders from the view size and moves the selector. onDraw paints the hue sweep, then a
 * white-to-clear radial layer over it. update turns a touch into hue and saturation, moves the
 * selector and runs onChange, and setHueSaturation sets the same values from code. The static
 * colorToHsv and hsvToColor convert between packed ARGB ints and hue, saturation and value.
 */
package com.lanvedex.play.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/**
 * Hue/saturation wheel: the angle from the centre (clockwise from 3 o'clock) is the hue and the
 * distance from the centre the saturation. A ColorWheelSelector on top marks the chosen spot.
 * Touches go through a ThrottledTouchEventHandler; the lifting touch is always applied.
 */
public class ColorWheelView extends FrameLayout implements Updatable {
    public float hue = 0f;
    public float saturation = 0f;
    public float centerX, centerY, radius;
    public ColorWheelSelector selector;
    public ThrottledTouchEventHandler handler = new ThrottledTouchEventHandler(this);
    public Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // called after every change made by a touch
    public Runnable onChange;

    public ColorWheelView(Context context) {
        this(context, null);
    }

    public ColorWheelView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorWheelView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // FrameLayout skips onDraw by default; without this call the wheel itself would not be
        // painted.
        setWillNotDraw(false);
        selector = new ColorWheelSelector(context);
        selector.setSelectorRadiusPx(Constants.SELECTOR_RADIUS_DP * getResources().getDisplayMetrics().density);
        // The selector fills the whole view, so its current point uses the same coordinates as
        // this view's touches.
        addView(selector, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w * 0.5f;
        centerY = h * 0.5f;
        // the selector keeps its whole ring inside the view
        radius = Math.min(w, h) * 0.5f - selector.selectorRadiusPx;
        // Example: a 300 by 200 view with a 10 px selector gives radius 90. If the view is too
        // small the radius is 0 or less, and then nothing is drawn and touches are ignored.
        if (radius > 0) {
            // Red both starts and ends the list so the sweep closes without a seam; the colours
            // sit 60 degrees apart, matching the hue each has in hsvToColor.
            int[] hues = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
            // SweepGradient starts at 3 o'clock and, with y pointing down, runs clockwise on
            // screen, the same direction in which update measures angles.
            huePaint.setShader(new SweepGradient(centerX, centerY, hues, null));
            // White at the centre fades to clear at the rim, so the centre shows saturation 0 and
            // the rim shows the pure hue.
            saturationPaint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
        }
        // Placed again here because radius changed; a setHueSaturation call before the first
        // layout, with radius 0, put the selector at the origin.
        placeSelector();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius > 0) {
            canvas.drawCircle(centerX, centerY, radius, huePaint);
            canvas.drawCircle(centerX, centerY, radius, saturationPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                handler.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_UP:
                update(event);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void update(MotionEvent event) {
        if (radius <= 0)
            return;
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        // Distance divided by radius, clamped so a touch outside the disk counts as the rim; dx
        // 30, dy 40 and radius 100 give 0.5.
        saturation = Math.min((float) Math.hypot(dx, dy) / radius, 1f);
        // atan2 returns -180..180 degrees, and adding 360 before the remainder maps that to
        // 0..360; a touch straight above the centre (dx 0, dy -1) gives 270.
        hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        placeSelector();
        if (onChange != null)
            onChange.run();
    }

    public void setHueSaturation(float hue, float saturation) {
        this.hue = hue;
        this.saturation = saturation;
        placeSelector();
    }

    /**
     * The inverse of update: turns polar hue and saturation back into a point, scaled by the
     * current radius.
     */
    public void placeSelector() {
        double angle = Math.toRadians(hue);
        selector.setCurrentPoint(new PointF(
                (float) (centerX + Math.cos(angle) * saturation * radius),
                (float) (centerY + Math.sin(angle) * saturation * radius)));
    }

    /**
     * hsv gets hue (0..360), saturation and value (0..1) of color; alpha is ignored.
     */
    public static void colorToHsv(int color, float[] hsv) {
        // Standard RGB to HSV: the largest channel is the value, and the spread between the
        // largest and smallest channels, divided by the largest, is the saturation.
        float r = Color.red(color) / 255f, g = Color.green(color) / 255f, b = Color.blue(color) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h = 0f;
        if (d > 0) {
            if (max == r)
                h = ((g - b) / d) % 6;
            else if (max == g)
                h = (b - r) / d + 2;
            else
                h = (r - g) / d + 4;
            h *= 60;
            if (h < 0)
                h += 360;
        }
        hsv[0] = h;
        // Black has max 0, so saturation is set to 0 instead of dividing by zero.
        hsv[1] = max == 0 ? 0 : d / max;
        hsv[2] = max;
    }

    public static int hsvToColor(int alpha, float h, float s, float v) {
        // c is the chroma, hh the 60-degree sector and x the middle channel. Example: h 300, s 1,
        // v 1 gives c 1, hh 5 and x 1, which takes the last branch with r 1, g 0, b 1, which is
        // magenta.
        float c = v * s;
        // A hue of 360 wraps to 0 and lands in the red sector.
        float hh = (h % 360) / 60f;
        float x = c * (1 - Math.abs(hh % 2 - 1));
        float r, g, b;
        if (hh < 1) {
            r = c; g = x; b = 0;
        } else if (hh < 2) {
            r = x; g = c; b = 0;
        } else if (hh < 3) {
            r = 0; g = c; b = x;
        } else if (hh < 4) {
            r = 0; g = x; b = c;
        } else if (hh < 5) {
            r = x; g = 0; b = c;
        } else {
            r = c; g = 0; b = x;
        }
        // m raises all three channels by the same amount, so the largest one equals v.
        float m = v - c;
        return Color.argb(alpha, Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255));
    }
}
