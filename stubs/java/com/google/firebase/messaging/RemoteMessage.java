// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, not served
// here): the notification part of a push message, its title and body.
package com.google.firebase.messaging;

/**
 * Has no getNotification or getData, unlike the real RemoteMessage.
 */
public class RemoteMessage {

    public static class Notification {
        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
