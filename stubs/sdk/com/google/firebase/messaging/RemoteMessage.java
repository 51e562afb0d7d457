package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's push message, which no package registry serves. Messages come only
 * from Firebase's servers, which are not stood in for, so none arrives: the members are what
 * CloudMessagingService reads of one.
 */
public class RemoteMessage {

    private String from;
    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private String title;
        private String body;

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
