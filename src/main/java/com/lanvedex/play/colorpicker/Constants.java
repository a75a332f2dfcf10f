/*
 * Shared tuning values; EVENT_MIN_INTERVAL is the default throttle interval in milliseconds.
 */
package com.lanvedex.play.colorpicker;

public class Constants {

    public static final int EVENT_MIN_INTERVAL = 16;
    public static final int SELECTOR_RADIUS_DP = 9;

}
