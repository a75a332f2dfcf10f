// Stands in for OneSignal's OSNotificationReceivedResult (OneSignal 3.x, not resolvable): a received push.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
