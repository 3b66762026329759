// Microphone stand-in: a shadow of AudioRecord (registered in robolectric.properties) that reports a
// phone-like minimum buffer and delivers the sound given to play(), 16-bit mono PCM at 24 kHz, at
// the pace a microphone does, then silence once it ends. As on a phone, it does not open without
// the RECORD_AUDIO permission.
package com.welrarex.audiothermometer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(AudioRecord.class)
public class ShadowMicrophone {
    static final int RATE = 24000;
    private static short[] sound = new short[0];
    private static long delivered;
    private static long startNanos;

    /** Plays these samples from the next start on. */
    static synchronized void play(short[] samples) {
        sound = samples;
    }

    /** Whether everything played has been delivered. */
    static synchronized boolean finished() {
        return delivered >= sound.length;
    }

    @Implementation
    protected static int native_get_min_buff_size(int rate, int channels, int format) {
        return 3840;
    }

    @Implementation
    protected int native_setup(Object self, Object attributes, int[] rate, int channelMask, int channelIndexMask,
            int format, int bufferSize, int[] session, Parcel source, long nativeRecord, int historyMs, int halFlags) {
        return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED ? AudioRecord.SUCCESS : AudioRecord.ERROR;
    }

    @Implementation
    protected int native_start(int event, int session) {
        synchronized (ShadowMicrophone.class) {
            delivered = 0;
            startNanos = System.nanoTime();
        }
        return 0;
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object buffer, int sizeInBytes, boolean blocking) throws InterruptedException {
        ByteBuffer out = (ByteBuffer) buffer;
        int count = sizeInBytes / 2;
        long end;
        synchronized (ShadowMicrophone.class) {
            for (int i = 0; i < count; i++) {
                long at = delivered + i;
                out.putShort(2 * i, at < sound.length ? sound[(int) at] : 0);
            }
            delivered += count;
            end = startNanos + delivered * 1_000_000_000L / RATE;
        }
        long wait = end - System.nanoTime();
        if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        return count * 2;
    }
}
