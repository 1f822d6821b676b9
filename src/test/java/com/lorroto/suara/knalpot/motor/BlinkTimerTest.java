/*
 * Checks that BlinkTimer, run on the main looper, keeps a single tick chain when started twice and
 * ticks no more after stop.
 */
package com.lorroto.suara.knalpot.motor;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
    private int ticks;

    @Test
    public void aSecondStartKeepsOneChainAndStopEndsIt() {
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        timer.start();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        timer.start();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // Four ticks over 2300 ms of looper time; a second chain would raise the count.
        assertEquals(4, ticks);
        timer.stop();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(4, ticks);
    }
}
