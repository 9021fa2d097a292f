/*
 * Registers the default notification channel from the config kept by GameToolkit, turning its
 * resource ids into text through the given context.
 */
package com.cocos2d.melteno.template;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class SHNotification {
    /**
     * Creates the default channel with the id and name of the kept notification config (API 26+).
     */
    public static void createNotificationDefaultChannel(Context context) {
        NotificationDataConfig config = GameToolkit.getNotificationDataConfig();
        // Returns quietly before GameToolkit.init has run or below API 26, where
        // NotificationChannel does not exist, so callers need no version check of their own.
        if (config == null || Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel with an id that already exists updates it rather than adding a second
        // channel, so a call at every start adds no duplicates.
        manager.createNotificationChannel(new NotificationChannel(
                context.getString(config.getChannelId()),
                context.getString(config.getChannelName()),
                NotificationManager.IMPORTANCE_DEFAULT));
    }
}
