/*
 * Robolectric tests of MainActivity's lifecycle: the microphone permission request and its answer,
 * and the toggle button's cycle of record, stop and reset. Sound comes from ShadowMicrophone,
 * which delivers samples at real-time pace, so the recording test waits on the wall clock and
 * idles the main looper between waits. state and the button's label are checked together: 0 with
 * not_recording when idle, and 2 with reset after a stop.
 */
package com.welrarex.audiothermometer;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void appStartsIdleAndAsksForTheMicrophone() {
        // Built without TestApp.start, so RECORD_AUDIO is not granted and setup ends with the app
        // asking for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.not_recording), activity.toggleButton.getText().toString());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("--°C", TestApp.textsDrawn(activity.netView).get(0));
        // Before the microphone is allowed it does not open, and Record leaves the app idle.
        activity.toggleButton.performClick();
        assertEquals(0, activity.state);
        assertEquals(activity.getString(R.string.not_recording), activity.toggleButton.getText().toString());
    }

    @Test
    public void deniedMicrophoneFinishesTheActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        // The same request code, 200, is answered twice: a grant leaves the activity running and a
        // denial finishes it.
        activity.onRequestPermissionsResult(200, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(200, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordingShowsATemperatureThenStopsAndResets() throws Exception {
        MainActivity activity = TestApp.start().get();
        // 15 s of a 3000 Hz tone, long enough for readings to begin well before the sound ends.
        ShadowMicrophone.play(TestApp.tone(3000, 15));
        long started = System.nanoTime();
        activity.toggleButton.performClick();
        assertEquals(activity.getString(R.string.recording), activity.toggleButton.getText().toString());
        // Polls for up to 15 s, idling the main looper so that posted work runs, until the first
        // text drawn no longer starts with --.
        long deadline = System.currentTimeMillis() + 15000;
        while (TestApp.textsDrawn(activity.netView).get(0).startsWith("--") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            TestApp.idle();
        }
        // Without the upgrade, a reading shows whole degrees ending in 0; NetViewTest shows that
        // 63.4 is drawn as 60°C.
        assertTrue(TestApp.textsDrawn(activity.netView).get(0).matches("\\d+0°C"));

        activity.toggleButton.performClick();
        // The first click after recording stops it and offers reset.
        assertEquals(activity.getString(R.string.reset), activity.toggleButton.getText().toString());
        Thread.sleep(300);
        // The timeline advances by the sound recorded: at least the 32 hops before the first
        // reading, and never ahead of the microphone, which delivers it in real time.
        float seconds = (System.nanoTime() - started) / 1e9f;
        // 32 hops × 2048 samples ÷ 24000 Hz is about 2.73 s, hence the 2.7 lower bound.
        assertTrue(activity.position >= 2.7f && activity.position <= seconds);
        // The second click resets, and once the main looper runs, the summary is back at -1 and
        // the gauge at --°C.
        activity.toggleButton.performClick();
        TestApp.idle();
        assertEquals(activity.getString(R.string.not_recording), activity.toggleButton.getText().toString());
        assertEquals(-1, activity.summaryBuffer.asFloatBuffer().get(0), 0);
        assertEquals("--°C", TestApp.textsDrawn(activity.netView).get(0));
    }

    @Test
    public void leavingTheScreenStopsRecording() {
        ActivityController<MainActivity> controller = TestApp.start();
        // An empty sound still opens the microphone, which then returns silence; only the stop on
        // pause is checked here.
        ShadowMicrophone.play(new short[0]);
        controller.get().toggleButton.performClick();
        // Pausing stops the recording and leaves the same state 2 and reset label that a click
        // would.
        controller.pause();
        assertEquals(2, controller.get().state);
        assertEquals(controller.get().getString(R.string.reset), controller.get().toggleButton.getText().toString());
    }
}
