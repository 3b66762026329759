/*
 * Checks which texts NetView's gauge draws for a given temperature and spread, across the upgrade
 * flag and the stored unit. gauge passes the pair as the summary buffer with every other buffer
 * zero-filled, then collects the drawText calls through TestApp.textsDrawn.
 */
package com.welrarex.audiothermometer;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NetViewTest {
    @Test
    public void gaugeWritesTheMeasurementAsTheUpgradeAndUnitAllow() {
        MainActivity activity = TestApp.start().get();
        NetView view = activity.netView;
        assertEquals(Arrays.asList("--°C"), gauge(view, -1, 0));
        // Spread 20 withholds the reading even at 60, while spread 3 shows it. Without the upgrade
        // the value drops to tens, and anything under 50 shows as <50.
        assertEquals(Arrays.asList("--°C"), gauge(view, 60, 20));
        assertEquals(Arrays.asList("60°C"), gauge(view, 63.4f, 3));
        assertEquals(Arrays.asList("<50°C"), gauge(view, 42, 3));

        view.setUpgrade(true);
        // The upgrade shows whole degrees and an 80% interval; with -1 there is still no reading,
        // but the interval is drawn.
        assertEquals(Arrays.asList("63°C", "80% interval: 60–67°C"), gauge(view, 63.4f, 3));
        assertEquals(Arrays.asList("<50°C", "80% interval: 38–46°C"), gauge(view, 42, 3));
        assertEquals(Arrays.asList("--°C", "80% interval: 10–90°C"), gauge(view, -1, 0));

        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("usesFahrenheit", true).apply();
        view.loadPreferences();
        // 63.4°C is 146.1°F. Without the upgrade it shows as 140°F, and 42°C (107.6°F) falls under
        // 140.
        assertEquals(Arrays.asList("146°F", "80% interval: 139–153°F"), gauge(view, 63.4f, 3));
        view.setUpgrade(false);
        assertEquals(Arrays.asList("140°F"), gauge(view, 63.4f, 3));
        assertEquals(Arrays.asList("<140°F"), gauge(view, 42, 3));
    }

    /** The texts the gauge writes for this temperature and spread (both x100). */
    static List<String> gauge(NetView view, float temperature, float spread) {
        // Only the sixth buffer, the summary, carries values; the others are zero-filled at these
        // sizes and both trailing ints are 0.
        view.updateBuffers(FloatBuffer.allocate(200), FloatBuffer.allocate(800), FloatBuffer.allocate(1400),
                FloatBuffer.allocate(2400), FloatBuffer.allocate(14), FloatBuffer.wrap(new float[] {temperature, spread}), 0, 0);
        return TestApp.textsDrawn(view);
    }
}
