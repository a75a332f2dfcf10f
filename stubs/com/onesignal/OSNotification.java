// Stands in for OneSignal's OSNotification (OneSignal 3.x, not resolvable): a notification and its payload.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
