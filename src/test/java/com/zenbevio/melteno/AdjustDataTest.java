/*
 * Checks AdjustData's two-way lookup after init with the application. Name to token and token back
 * to name must round-trip. The test expects an empty token for level_up and a null name for a
 * token that matches nothing.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdjustDataTest {

    @Test
    public void tokenAndNameComeFromAssets() {
        AdjustData.INSTANCE.init(RuntimeEnvironment.getApplication());
        assertEquals("dly0pn", AdjustData.INSTANCE.getToken("daily_open"));
        assertEquals("daily_open", AdjustData.INSTANCE.getName("dly0pn"));
        assertEquals("", AdjustData.INSTANCE.getToken("level_up"));
        assertNull(AdjustData.INSTANCE.getName("zzz999"));
    }
}
