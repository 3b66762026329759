package com.welrarex.audiothermometer;

import android.Manifest;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app as a user starts it, a test sound and the gauge's texts. */
class TestApp {
    /** Starts MainActivity after the user allowed the microphone. */
    static ActivityController<MainActivity> start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A tone with as much white noise beside it, at half scale, 24 kHz. */
    static short[] tone(double frequency, double seconds) {
        java.util.Random random = new java.util.Random(1);
        short[] samples = new short[(int) (seconds * ShadowMicrophone.RATE)];
        for (int i = 0; i < samples.length; i++) {
            double sine = Math.sin(2 * Math.PI * frequency * i / ShadowMicrophone.RATE);
            samples[i] = (short) (8000 * (sine + random.nextGaussian() * 0.5));
        }
        return samples;
    }

    /** Lets the main thread run what the app posted to it. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that the view writes when drawn. */
    static List<String> textsDrawn(NetView view) {
        final List<String> texts = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }
}
