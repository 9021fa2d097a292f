/*
 * Checks the codes ABTest reads from a pair of strings. Matching ignores case, a null entry is
 * skipped, and the first string's code wins over the second's.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ABTestTest {

    @Test
    public void codesComeFromFirstTokenAdgroupBeforeCreative() {
        assertEquals(2, ABTest.parseABCode(new String[]{"grp_TTA2_build7", "tta1"}));
        assertEquals(1, ABTest.parseABCode(new String[]{null, "cr_tta1"}));
        // "tta12" is expected to give 1, not 12.
        assertEquals(1, ABTest.parseABCode(new String[]{"tta12", null}));
        assertEquals(0, ABTest.parseABCode(new String[]{"tta_x", "build5"}));
        assertEquals(57, ABTest.parseBuildCode(new String[]{"Build57 build9", "build3"}));
        assertEquals(3, ABTest.parseBuildCode(new String[]{"tta2", "BUILD3"}));
        assertEquals(0, ABTest.parseBuildCode(new String[]{"build", null}));
        // An overlong build number gives 0 rather than falling back to the second string's build4.
        assertEquals(0, ABTest.parseBuildCode(new String[]{"build99999999999", "build4"}));
    }
}
