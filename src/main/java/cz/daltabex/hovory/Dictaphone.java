/*
 * Records a standalone microphone memo into a pending Store entry, with at most one recording
 * alive at a time in static state guarded by the class lock. start opens the entry's file
 * descriptor, hands it to a Recorder and posts an ongoing notification; stop asks the recorder to
 * stop and cancels that notification. When the recorder reports completion, the callback moves to
 * the main thread, closes the descriptor, then either finishes the entry under a memo name or
 * deletes it.
 */
package cz.daltabex.hovory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

/**
 * Diktafon = samostatná nahrávka z mikrofonu.
 * Singleton; dokončení nahrávky (uložení nebo smazání souboru) běží na hlavním vlákně.
 */
final class Dictaphone {
    /**
     * Notification id shared by notify and the cancel in stop, so the same ongoing notice is
     * replaced and later removed.
     */
    private static final int ID = 3;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Non-null exactly while a recording is active; running() reads it, and start and stop set and
     * clear it under the class lock.
     */
    private static Recorder rec;
    /**
     * Not reset by stop, so startedAt keeps returning the last start time.
     */
    private static long start;

    private Dictaphone() {}

    static synchronized boolean running() { return rec != null; }

    static synchronized long startedAt() { return start; }

    /** Spustí diktafon; když už běží, nedělá nic. Vyhodí výjimku s důvodem selhání. */
    static synchronized void start(Context c) throws Exception {
        if (rec != null) return;
        Context app = c.getApplicationContext();
        long st = System.currentTimeMillis();
        // The same timestamp names the pending entry and later yields the memo name, tying both to
        // one start instant.
        Uri uri = Store.createPending(app, "diktafon-" + st);
        ParcelFileDescriptor pfd;
        try {
            pfd = app.getContentResolver().openFileDescriptor(uri, "rw");
            if (pfd == null) throw new IllegalStateException("Soubor nahrávky nejde otevřít");
        } catch (Exception e) {
            // Removes the pending entry so a failed open leaves nothing behind.
            try { Store.delete(app, uri); } catch (Throwable ignored) {}
            throw e;
        }
        // Nahrávky kratší než 1 s se zahodí
        Recorder r = new Recorder(pfd.getFileDescriptor(), MediaRecorder.AudioSource.MIC,
                12, true, (saved, durMs, peak, error) -> MAIN.post(() -> {
            try { pfd.close(); } catch (Throwable ignored) {}
            // A failed recording or one under 1000 ms is dropped, e.g. durMs 850 deletes the
            // entry.
            if (!saved || durMs < 1_000) {
                try { Store.delete(app, uri); } catch (Throwable ignored) {}
            } else {
                Store.finish(app, uri, Store.memoName(st));
            }
            Store.notifyChanged();
        }));
        r.start();
        // Assigned only after r.start() returns, so a throwing start leaves running() false.
        rec = r;
        start = st;
        notify(app);
    }

    static synchronized void stop(Context c) {
        if (rec == null) return;
        // rec is cleared as soon as stop is requested, while saving happens later in the callback,
        // so a new start may begin before the previous file is finished.
        rec.stop();
        rec = null;
        try { c.getSystemService(NotificationManager.class).cancel(ID); } catch (Throwable ignored) {}
    }

    private static void notify(Context c) {
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("rec", "Probíhající nahrávání", NotificationManager.IMPORTANCE_LOW));
            Intent i = new Intent(c, MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            nm.notify(ID, new Notification.Builder(c, "rec")
                    .setSmallIcon(R.drawable.ic_mic)
                    .setContentTitle("Diktafon nahrává")
                    .setOngoing(true)
                    .setContentIntent(pi)
                    .build());
        } catch (Throwable ignored) {}
    }
}
