/*
 * Checks small helpers the player uses: the millisecond time formatter, the blink controller that
 * ticks a Runnable on the main looper, and the now-playing text fallback. Robolectric's main
 * looper clock drives the blink timing.
 */
package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerHelpersTest {

    @Test
    public void timeFormatterShowsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms shows as 0:59, so partial seconds are dropped, not rounded; the hour field
        // appears only from 3600000 ms on.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("12:05", TimeFormatter.format((12 * 60 + 5) * 1000));
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }

    @Test
    public void blinkTicksUntilStoppedAndRestartsWithoutDoubling() {
        final int[] ticks = new int[1];
        BlinkController blink = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blink.start();
        // A second start must not schedule a second chain of ticks: three intervals give exactly
        // three ticks, not six.
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BLINK_INTERVAL_MS * 3));
        assertEquals(3, ticks[0]);
        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BLINK_INTERVAL_MS * 3));
        assertEquals(3, ticks[0]);
    }

    @Test
    public void nowPlayingTextFallsBackToAppName() {
        // Index -1 names no track, so the text falls back to the application's name.
        assertEquals("Mivorio Playlists", NowPlayingText.getText(RuntimeEnvironment.getApplication(), -1));
    }
}
