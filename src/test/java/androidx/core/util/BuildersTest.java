/*
 * Robolectric check that the BuildersKt factories return builders already seeded with their
 * arguments. These are a text paint for precomputed-text params, a clip and source for content
 * info, an existing ContentInfo for a copy, and a fresh builder for window insets. Each builder
 * gets one extra setting and is built. The test then reads back both the seeded value and the
 * extra one, so losing either fails it.
 */
package androidx.core.util;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.graphics.Insets;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.ContentInfo;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildersTest {

    @Test
    public void buildersBuildObjectsWithTheGivenValues() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(21f);
        PrecomputedText.Params params = BuildersKt.createParamsBuilder(paint)
                .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE).build();
        // A delta of 0 demands the exact size, which holds because 21 is exactly representable as
        // a float.
        assertEquals(21f, params.getTextPaint().getTextSize(), 0f);
        assertEquals(Layout.BREAK_STRATEGY_SIMPLE, params.getBreakStrategy());

        ClipData clip = ClipData.newPlainText("label", "hello");
        ContentInfo info = BuildersKt
                .createContentInfoBuilder(clip, ContentInfo.SOURCE_CLIPBOARD).build();
        assertEquals("hello", info.getClip().getItemAt(0).getText().toString());
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.getSource());
        ContentInfo copy = BuildersKt.copyContentInfoBuilder(info)
                .setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build();
        // The copy keeps the original clip and source, while only the flags are set here, showing
        // the copy builder starts from the given ContentInfo.
        assertEquals(clip, copy.getClip());
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, copy.getSource());
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, copy.getFlags());

        // The top and bottom values differ, so a swapped or dropped side fails the comparison.
        Insets bars = Insets.of(0, 24, 0, 48);
        WindowInsets insets = BuildersKt.createWindowInsetsBuilder()
                .setInsets(WindowInsets.Type.systemBars(), bars).build();
        assertEquals(bars, insets.getInsets(WindowInsets.Type.systemBars()));
    }
}
