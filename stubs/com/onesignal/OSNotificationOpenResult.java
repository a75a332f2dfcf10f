// Stands in for OneSignal's OSNotificationOpenResult (OneSignal 3.x, not resolvable): the opened notification.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
