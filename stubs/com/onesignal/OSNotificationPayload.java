// Stands in for OneSignal's OSNotificationPayload (OneSignal 3.x, not resolvable): the push's texts.
package com.onesignal;

public class OSNotificationPayload {
    public String title;
    public String body;
    public String launchURL;
}
