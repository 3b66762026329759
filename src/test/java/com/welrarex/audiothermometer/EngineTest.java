/*
 * Tests the engine's estimates by making the record loop's calls directly, with tones from
 * TestApp.tone instead of the microphone. measure returns temperature and spread from
 * summaryBuffer, so each check compares the results of whole runs.
 */
package com.welrarex.audiothermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The native engine's rules, through the calls that MainActivity's record loop makes. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Test
    public void estimateFollowsTheSoundAndFirmsUp() {
        MainActivity activity = TestApp.start().get();
        float[] low = measure(activity, TestApp.tone(200, 2.4));
        float[] high = measure(activity, TestApp.tone(3000, 2.4));
        // A 200 Hz tone and a 3000 Hz tone must give estimates at least 10 apart; if they do not,
        // the message shows both values.
        assertTrue(low[0] + " / " + high[0], Math.abs(high[0] - low[0]) >= 10);

        // Three times the sound (7.2 s) is processed three times, at hops 28, 56 and 84. The
        // spread must narrow while the estimate stays within 2 of the 2.4 s run.
        float[] longer = measure(activity, TestApp.tone(3000, 3 * 2.4));
        assertTrue(longer[1] < high[1]);
        assertEquals(high[0], longer[0], 2);

        activity.reset();
        activity.refreshView(0);
        // After a reset, the summary's first value is -1, which the gauge draws as --.
        assertEquals(-1, activity.summaryBuffer.asFloatBuffer().get(0), 0);
    }

    /** Feeds the sound hop by hop from a reset, processing every 28 hops; returns the summary. */
    static float[] measure(MainActivity activity, short[] sound) {
        activity.reset();
        // Only whole hops are fed: 2.4 s at 24 kHz is about 57600 samples, which holds 28 hops of
        // 2048. Processing runs once, at hop 28, and the last partial hop is dropped.
        for (int hop = 1; hop * 2048 <= sound.length; hop++) {
            activity.audioBuffer.asShortBuffer().put(sound, (hop - 1) * 2048, 2048);
            activity.newSegment(activity.audioBuffer, true);
            if (hop % 28 == 0) {
                activity.preProcessSegment();
                activity.processSegment(activity.weights);
            }
        }
        activity.refreshView(0);
        FloatBuffer summary = activity.summaryBuffer.asFloatBuffer();
        return new float[] {summary.get(0), summary.get(1)};
    }
}
