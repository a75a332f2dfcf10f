// Stands in for OneSignal (OneSignal 3.x, not resolvable): startInit(...)...init() keeps the
// notification-opened handler. notificationOpened(payload) is how the push service reports that the user
// opened a notification: it hands the handler an OSNotificationOpenResult for that payload.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    private static NotificationOpenedHandler openedHandler;
    private static boolean userConsent;

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public enum OSInFocusDisplayOption {
        None
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void provideUserConsent(boolean consent) {
        userConsent = consent;
    }

    public static void notificationOpened(OSNotificationPayload payload) {
        NotificationOpenedHandler handler = openedHandler;
        if (handler != null) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = new OSNotification();
            result.notification.payload = payload;
            handler.notificationOpened(result);
        }
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        /**
         * This option, like the others below, only returns the builder and changes nothing here;
         * in OneSignal these options configure the SDK when init runs.
         */
        public Builder autoPromptLocation(boolean enable) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            return this;
        }

        public Builder filterOtherGCMReceivers(boolean set) {
            return this;
        }

        public void init() {
            openedHandler = handler;
        }
    }
}
