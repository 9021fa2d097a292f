package com.ixnotia.android.unity;

import static com.ixnotia.android.TestSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import com.cocos2d.melteno.template.GameToolkit;
import com.ixnotia.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationTest {

    @Test
    public void appStartTracksAppCreateAndKeepsNotificationConfig() {
        assertNotNull(awaitEvent("app_create"));
        assertNotNull(GameToolkit.getNotificationDataConfig());
        assertEquals(1, TestSupport.received("track", "app_create").size());
    }
}
