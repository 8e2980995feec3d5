/*
 * The host's part, for the tests and the start: the media provider stand-in, a microphone that
 * gives a tone of a set length and then nothing, a pass-through AAC encoder, the permission to
 * record, phone-state broadcasts, and waiting for the recorder's thread.
 */
package cz.daltabex.hovory;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;

final class Host {
    private Host() {}

    /** Bytes of sound that the microphone has still to give. */
    static volatile int left;

    static Application setup() {
        Store.listener = null; // a screen left open by an earlier test
        Robolectric.setupContentProvider(MediaStub.class, "media");
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                int n = Math.min(size, left) & ~1;
                for (int i = 0; i < n; i += 2) {
                    short s = (short) ((i & 64) == 0 ? 8000 : -8000);
                    b[off + i] = (byte) s;
                    b[off + i + 1] = (byte) (s >> 8);
                }
                left -= n;
                return n;
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return app;
    }

    /** The microphone gives ms of sound from now on. */
    static void sound(int ms) {
        left = ms * 441 / 10 * 2;
    }

    static void phone(String state, String number) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_STATE, state)
                        .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the microphone has given all its sound. */
    static void drain() throws InterruptedException {
        for (int i = 0; i < 2000 && left > 0; i++) Thread.sleep(5);
    }

    /** Waits for the recorder's thread to end, then runs what it left on the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 2000 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("kp-rec")); i++) Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** One incoming call with ms of sound, from ringing to idle; during runs while it lasts. */
    static void call(String number, int ms, Runnable during) throws InterruptedException {
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        sound(ms);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        during.run();
        drain();
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        settle();
    }
}
