/*
 * Immutable resource ids and launch activity class for notifications, all fixed by the
 * constructor. The channel id and name are read through getters that SHNotification resolves with
 * Context.getString. The id fields hold resource ids, not the final text or colour values.
 */
package com.cocos2d.melteno.template;

/**
 * The resources the game's notifications use.
 */
public class NotificationDataConfig {
    private final int icon;
    private final int smallIcon;
    private final Class<?> launchActivityCls;
    /**
     * A string resource id, not the channel id text; it must go through Context.getString before
     * the channel is made.
     */
    private final int channelId;
    private final int smallIconColor;
    /**
     * Also a resource id; the visible channel name is the resolved string.
     */
    private final int channelName;
    private final int largeIcon;
    private final int playIcon;

    /**
     * @param channelId      string resource of the default channel's id
     * @param smallIconColor string resource of the small icon's colour
     * @param channelName    string resource of the default channel's name
     */
    public NotificationDataConfig(int icon, int smallIcon, Class<?> launchActivityCls, int channelId,
                                  int smallIconColor, int channelName, int largeIcon, int playIcon) {
        this.icon = icon;
        this.smallIcon = smallIcon;
        this.launchActivityCls = launchActivityCls;
        this.channelId = channelId;
        this.smallIconColor = smallIconColor;
        this.channelName = channelName;
        this.largeIcon = largeIcon;
        this.playIcon = playIcon;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getChannelName() {
        return channelName;
    }
}
