/*
 * Re-exports selected ids from the app's generated R class as constants grouped the same way as R,
 * plus the launch activity class. Each value is whatever R holds; for example,
 * Res.string.tip_waiting equals R.string.tip_waiting.
 */
package com.ixnotia.android;

import com.bigc.daily.jigsaw.puzzles.R;
import com.ixnotia.android.unity.UnityPlayerActivity;

/**
 * The app's resource ids and launch activity, for the shared modules.
 */
public class Res {
    public static final Class<?> launchActivityCls = UnityPlayerActivity.class;

    public static class string {
        public static final int tip_waiting = R.string.tip_waiting;
        public static final int default_notification_channel_id = R.string.default_notification_channel_id;
        public static final int default_notification_channel_name = R.string.default_notification_channel_name;
        /**
         * A string resource, not a colour resource, even though its content describes the small
         * icon's colour.
         */
        public static final int ic_color_notification_small = R.string.ic_color_notification_small;
    }

    public static class drawable {
        public static final int app_icon = R.drawable.app_icon;
        public static final int ic_notification_small = R.drawable.ic_notification_small;
    }
}
