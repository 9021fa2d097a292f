/*
 * Keeps the notification config in one static field; getNotificationDataConfig returns null until
 * init runs, and SHNotification then does nothing.
 */
package com.cocos2d.melteno.template;

public class GameToolkit {
    private static NotificationDataConfig notificationDataConfig;

    public static void init(NotificationDataConfig config) {
        notificationDataConfig = config;
    }

    public static NotificationDataConfig getNotificationDataConfig() {
        return notificationDataConfig;
    }
}
