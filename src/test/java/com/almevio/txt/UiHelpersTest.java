/*
 * Checks time formatting, theme colour lookups on a fully set-up `MainActivity`, and
 * `BlinkController` timing on Robolectric's paused main looper.
 */
package com.almevio.txt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    @Test
    public void timesAreMinutesSecondsOrHoursMinutesSeconds() {
        assertEquals("0:00", TimeFormatter.format(-1));
        // Negative times and times under one second both show 0:00, so 999 ms is cut down to 0:00
        // rather than rounded up.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("59:59", TimeFormatter.format(3_599_999));
        // The hour field appears from 3,600,000 ms on; 36,123,000 ms is 36,123 s, which is 10 h 2
        // min 3 s.
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("10:02:03", TimeFormatter.format(36_123_000));
    }

    @Test
    public void toolbarColoursComeFromTheThemeOverlay() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int overlay = ThemeUtils.getAttributeResourceId(activity, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, overlay);
        // An attribute the theme does not set gives 0.
        assertEquals(0, ThemeUtils.getAttributeResourceId(activity, R.attr.ariv_parentViewId));

        int primary = 0xFF3F51B5;
        assertEquals(primary, ThemeUtils.getAttributeColor(activity, R.attr.colorPrimary));
        assertEquals(primary, ThemeUtils.getThemeColor(activity, overlay));
        int on = ThemeUtils.getContrastColor(primary);
        assertEquals(0xFFFFFFFF, on);
        // A light yellow background gets black text at alpha 0xDE instead of white.
        assertEquals(0xDE000000, ThemeUtils.getContrastColor(0xFFFFEB3B));
        // The off colour lies half-way between the on colour and the toolbar's.
        int off = ThemeUtils.getSecondaryColor(primary, on);
        // Each channel is averaged with white: red (0x3F+0xFF)/2 = 0x9F, green (0x51+0xFF)/2 =
        // 0xA8, blue (0xB5+0xFF)/2 = 0xDA.
        assertEquals(0xFF9FA8DA, off);
    }

    @Test
    public void blinkTicksEvery500msOnceHoweverOftenStartedAndNeverAfterStop() {
        final int[] ticks = { 0 };
        BlinkController blink = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blink.start();
        // A second start while the controller is running must not schedule a second chain of
        // ticks.
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // 1600 ms fits ticks at 500, 1000 and 1500 ms, so 3 ticks; two chains would give 6.
        assertEquals(3, ticks[0]);

        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After stop, 2000 more ms add no ticks.
        assertEquals(3, ticks[0]);
    }
}
