/*
 * Connects RecorderService in Robolectric with an accelerometer present, then plays whole calls
 * through Host.call. It checks what ends up in Store and Marks: a call saved under fileName with
 * its notification gone, marks from the notification and from shakes, discarding, a discard
 * broadcast from another package below API 33, the minimum length and excluded numbers, and
 * purging old recordings when a call is recorded.
 */
package cz.daltabex.hovory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RecorderServiceTest {
    private static final String NUM = "+420777123456";
    private Application app;
    private RecorderService service;

    @Before
    public void connect() {
        app = Host.setup();
        // Without an accelerometer there would be no sensor for shake marks.
        shadowOf(app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        service = Robolectric.setupService(RecorderService.class);
        // Called directly, as happens when the accessibility service connects.
        service.onServiceConnected();
    }

    private Notification recording() {
        // The recording notification has id 1; the result is null when none is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private void press(int action) {
        try {
            // Action 0 adds a mark and action 1 discards, as the tests below show; the
            // PendingIntent is sent and the main looper is idled so the service handles it.
            recording().actions[action].actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void shake() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 0, 3 * SensorManager.GRAVITY_EARTH}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void recordsCall() throws Exception {
        Host.call(NUM, 3000, () -> {});
        List<Store.Rec> recs = Store.list(app);
        assertEquals(1, recs.size());
        Store.Rec r = recs.get(0);
        assertEquals(Store.fileName(r.start, true, NUM, null), r.name);
        assertNull(recording());
    }

    @Test
    public void marksFromNotificationAndShakes() throws Exception {
        // The phone has been on for a while: its clock is past the pause between two shake marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Host.call(NUM, 3000, () -> {
            // One mark comes from the notification and the three quick shakes add just one more,
            // giving 2.
            press(0);
            shake();
            shake();
            shake();
        });
        Store.Rec r = Store.list(app).get(0);
        assertEquals(2, Marks.get(app, Store.stamp(r.start)).length);
    }

    @Test
    public void discardLeavesNothing() throws Exception {
        Host.call(NUM, 3000, () -> {
            press(0);
            // A mark followed by discard leaves neither the recording nor any stored mark.
            press(1);
        });
        assertTrue(Store.list(app).isEmpty());
        assertTrue(app.getSharedPreferences("marks", 0).getAll().isEmpty());
    }

    @Test
    public void otherAppCannotDiscardBelowApi33() throws Exception {
        service.onDestroy();
        // The replacement service is set up on API 32 after the first one is destroyed.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        Robolectric.setupService(RecorderService.class).onServiceConnected();
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        Context them = app.createPackageContext(other.packageName, 0);
        Host.call(NUM, 3000, () -> {
            press(0);
            // A broadcast from another package is ignored, so the recording stays and keeps its
            // single mark.
            them.sendBroadcast(new Intent("cz.daltabex.hovory.DISCARD"));
            shadowOf(Looper.getMainLooper()).idle();
        });
        Store.Rec r = Store.list(app).get(0);
        assertEquals(1, Marks.get(app, Store.stamp(r.start)).length);
    }

    @Test
    public void shortOrExcludedCallIsNotSaved() throws Exception {
        // A 3-second call is shorter than the 5-second minimum, so nothing is saved.
        Prefs.sp(app).edit().putInt("minSeconds", 5).apply();
        Host.call(NUM, 3000, () -> {});
        assertTrue(Store.list(app).isEmpty());

        Prefs.sp(app).edit().putInt("minSeconds", 0).apply();
        // Written with spaces and without the country code, it still matches NUM, so the call is
        // not saved.
        Prefs.setExcluded(app, Set.of("777 123 456"));
        Host.call(NUM, 3000, () -> {});
        assertTrue(Store.list(app).isEmpty());
    }

    @Test
    public void purgeRemovesOldRecordingsWithMarksAndMeta() throws Exception {
        long day = 86_400_000L, now = System.currentTimeMillis();
        String old = Store.fileName(now - 40 * day, false, "111", null);
        String recent = Store.fileName(now - 5 * day, false, "222", null);
        for (String name : new String[]{old, recent}) {
            Store.finish(app, Store.createPending(app, "x"), name);
            Meta.setNote(app, name, "pozn");
        }
        Marks.add(app, Store.stamp(now - 40 * day), 500);
        Marks.add(app, Store.stamp(now - 5 * day), 500);
        // With 30 days kept, the 40-day-old recording goes and the 5-day-old one stays.
        Prefs.sp(app).edit().putInt("keepDays", 30).apply();

        Host.call(NUM, 3000, () -> {});
        List<Store.Rec> recs = Store.list(app);
        assertEquals(2, recs.size());
        // The new call is the newest and sits at index 0, so the kept recording is at index 1.
        assertEquals(recent, recs.get(1).name);
        assertEquals("", Meta.note(app, old));
        assertArrayEquals(new long[0], Marks.get(app, Store.stamp(now - 40 * day)));
        assertEquals("pozn", Meta.note(app, recent));
        assertEquals(1, Marks.get(app, Store.stamp(now - 5 * day)).length);
    }
}
