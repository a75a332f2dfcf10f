/*
 * Draws a gradient bar with a ring thumb and turns horizontal touches into value. Down and move
 * events go to handler, which is built with this view as its Updatable, while the lift event calls
 * update directly. update clamps the touch into 0..1, redraws and runs onChange. setColors lets
 * the owner repaint the gradient whenever the picked colour changes.
 */
package com.lanvedex.play.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Horizontal slider for the brightness or the alpha of the picked colour. The bar runs from
 * startColor on the left to endColor on the right and value (0..1) is the thumb position.
 */
public class ColorSliderView extends View implements Updatable {
    public float value = 1f;
    public int startColor = Color.BLACK;
    public int endColor = Color.WHITE;
    public float thumbRadius;
    public ThrottledTouchEventHandler handler = new ThrottledTouchEventHandler(this);
    public Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // called after every change made by a touch
    public Runnable onChange;

    public ColorSliderView(Context context) {
        this(context, null);
    }

    public ColorSliderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSliderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Thumb radius in pixels; it also insets both ends of the bar and sets the bar's
        // thickness.
        thumbRadius = Constants.SELECTOR_RADIUS_DP * getResources().getDisplayMetrics().density;
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(2);
        thumbPaint.setColor(Color.BLACK);
    }

    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar is inset by the thumb radius at each end, so the whole thumb circle stays
        // visible at 0 and at 1.
        float left = thumbRadius, right = getWidth() - thumbRadius;
        float cy = getHeight() * 0.5f;
        if (right <= left)
            return;
        // The shader is rebuilt on every draw because setColors or the width may have changed
        // since the last one.
        barPaint.setShader(new LinearGradient(left, 0, right, 0, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRect(left, cy - thumbRadius * 0.5f, right, cy + thumbRadius * 0.5f, barPaint);
        // Example: width 200 and radius 10 give left 10 and right 190, so value 0.5 puts the thumb
        // at x 100.
        canvas.drawCircle(left + value * (right - left), cy, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over a drag that starts on this slider.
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
        float width = getWidth() - 2 * thumbRadius;
        if (width <= 0)
            return;
        // The inverse of the mapping in onDraw; with the example sizes, x 5 gives -0.028 and is
        // clamped to 0, and x 195 gives 1.03 and is clamped to 1.
        value = Math.max(0f, Math.min(1f, (event.getX() - thumbRadius) / width));
        invalidate();
        if (onChange != null)
            onChange.run();
    }
}
