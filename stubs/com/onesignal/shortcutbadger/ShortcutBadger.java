// Stands in for the ShortcutBadger that OneSignal 3.x bundles (com.onesignal.shortcutbadger): hands on
// to the served library me.leolin:ShortcutBadger.
package com.onesignal.shortcutbadger;

import android.content.Context;

public final class ShortcutBadger {

    private ShortcutBadger() {
    }

    public static boolean isBadgeCounterSupported(Context context) {
        return me.leolin.shortcutbadger.ShortcutBadger.isBadgeCounterSupported(context);
    }

    public static boolean applyCount(Context context, int badgeCount) {
        return me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, badgeCount);
    }
}
