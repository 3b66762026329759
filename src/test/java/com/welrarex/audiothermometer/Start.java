package com.welrarex.audiothermometer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app under Robolectric on the sound file given by -Dsound (a WAV file, 24 kHz
 * mono 16-bit), recording it through the toggle button, and writes the screen to -Dscreenshot
 * (default target/screen.png). Run with: mvn -B test -Dtest=Start -Dsound=FILE.wav
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = TestApp.start().get();
        ShadowMicrophone.play(readWav(System.getProperty("sound")));

        activity.toggleButton.performClick();
        while (!ShadowMicrophone.finished()) {
            Thread.sleep(100);
            TestApp.idle();
        }
        Thread.sleep(500);
        activity.toggleButton.performClick();
        TestApp.idle();

        FloatBuffer summary = activity.summaryBuffer.asFloatBuffer();
        System.out.println("Button: " + activity.toggleButton.getText());
        System.out.printf("Measurement (summary): temperature %.2f °C, spread (sd) %.2f °C%n",
                summary.get(0), summary.get(1));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }

    /** The samples of a 16-bit PCM WAV file's data chunk. */
    static short[] readWav(String file) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file))).order(ByteOrder.LITTLE_ENDIAN);
        int at = 12;
        while (bytes.getInt(at) != 0x61746164) { // "data"
            at += 8 + bytes.getInt(at + 4);
        }
        short[] samples = new short[Math.min(bytes.getInt(at + 4), bytes.capacity() - at - 8) / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = bytes.getShort(at + 8 + 2 * i);
        }
        return samples;
    }
}
