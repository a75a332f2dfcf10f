/*
 * Draws a selector marker, a crosshair with a circle, over a color wheel at a point the caller
 * supplies. setCurrentPoint moves the marker and triggers a redraw, and onDraw renders it with one
 * shared black outline paint.
 */
package com.lanvedex.play.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ColorWheelSelector extends View {
  /**
   * Half the length of each crosshair arm, in pixels; with 27 each line spans 54 px and the circle
   * radius is 27 × 0.66 ≈ 17.8 px.
   */
  public float selectorRadiusPx = 27.0f;

  public PointF currentPoint = new PointF();
  public Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public ColorWheelSelector(Context context) {
    this(context, null);
  }

  public ColorWheelSelector(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ColorWheelSelector(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    selectorPaint.setColor(Color.BLACK);
    // STROKE makes the circle an outline, so the color under the marker stays visible.
    selectorPaint.setStyle(Paint.Style.STROKE);
    selectorPaint.setStrokeWidth(2);
  }



  // draw cross for current color
  @Override
  public void onDraw(Canvas canvas) {
      canvas.drawLine(currentPoint.x - selectorRadiusPx, currentPoint.y,
          currentPoint.x + selectorRadiusPx, currentPoint.y, selectorPaint);
      canvas.drawLine(currentPoint.x, currentPoint.y - selectorRadiusPx,
          currentPoint.x, currentPoint.y + selectorRadiusPx, selectorPaint);
      canvas.drawCircle(currentPoint.x, currentPoint.y, selectorRadiusPx * 0.66f, selectorPaint);
  }

  // set the currentPoint point
  public void setCurrentPoint(PointF point) {
    // Keeps the caller's PointF object itself, so later changes to it show on the next redraw.
    currentPoint = point;
    invalidate();
  }

  // set the selector radius
  public void setSelectorRadiusPx(float selectorRadiusPx) {
    // Not followed by invalidate, so the new size appears only at the next redraw.
    this.selectorRadiusPx = selectorRadiusPx;
  }
}
