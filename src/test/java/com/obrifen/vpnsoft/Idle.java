package com.obrifen.vpnsoft;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper, whose clock Robolectric holds, until a condition holds or 10 s pass. */
final class Idle {
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Sleeps 20 ms of real time per turn so network threads can answer, then moves the held
        // clock 100 ms so due tasks run.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
