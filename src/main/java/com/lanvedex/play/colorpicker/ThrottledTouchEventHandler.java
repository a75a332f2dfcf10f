/*
 * Filters touch events by wall-clock time before handing the ones that pass to a single Updatable;
 * the only state kept is when the last event passed.
 */
package com.lanvedex.play.colorpicker;

import android.view.MotionEvent;

/**
 * Passes touch events on to the Updatable, at most once per minInterval milliseconds.
 */
public class ThrottledTouchEventHandler {
  public int minInterval;
  /**
   * Starts at 0, so the first event always passes.
   */
  public long lastPassedEventTime = 0;
  public Updatable updatable;

  public ThrottledTouchEventHandler(int minInterval, Updatable updatable) {
    this.minInterval = minInterval;
    this.updatable = updatable;
  }


  public ThrottledTouchEventHandler(Updatable updatable) {
    this(Constants.EVENT_MIN_INTERVAL, updatable);
  }

  public void onTouchEvent(MotionEvent motionEvent) {
    if (updatable == null) {
      return;
    }
    long now = System.currentTimeMillis();
    // Equal counts as too soon: with 16 and a last pass at 1000, an event at 1016 is dropped and
    // one at 1017 passes.
    if (now - lastPassedEventTime <= minInterval) {
      return;
    }
    lastPassedEventTime = now;
    updatable.update(motionEvent);
  }
}
