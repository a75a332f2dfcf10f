package com.lanvedex.play.colorpicker;

import android.view.MotionEvent;

// interface to handle colorWheel
public interface Updatable {
  /**
   * Receives only the touch events that the throttle lets through.
   */
  void update(MotionEvent event);
}
