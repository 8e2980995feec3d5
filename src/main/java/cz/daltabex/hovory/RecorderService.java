/*
 * An accessibility service that records phone calls by following the system's phone-state
 * broadcasts. Off-hook with no active session opens a pending file through Store and starts a
 * Recorder. Idle stops it, and the recorder's callback later runs finish, which names the file
 * from the call log or contacts and saves it, or deletes it. A single mutable current session is
 * shared by the phone receiver, the notification buttons and the shake detector, which add marks
 * or discard the recording. Only main-thread handlers and the finish step see a session after
 * current is cleared.
 */
package cz.daltabex.hovory;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Hlídá stav hovoru přes PHONE_STATE. Při OFFHOOK spouští nahrávání (v režimu
 * Samsung nastaví "realcall=on"), při IDLE nahrávání ukončí a uloží záznam.
 */
public class RecorderService extends AccessibilityService {

    private static final String CH_REC = "rec";
    private static final String CH_WARN = "warn";
    private static final int ID_REC = 1;
    /**
     * Each channel has one fixed notification id, so a new warning replaces the previous one, and
     * stopRec cancels the recording notice by ID_REC.
     */
    private static final int ID_WARN = 2;

    private static final String ACT_MARK = "cz.daltabex.hovory.MARK";
    private static final String ACT_DISCARD = "cz.daltabex.hovory.DISCARD";

    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Non-null only between a successful recorder start and stopRec; every receiver checks it
     * before acting.
     */
    private Session current;
    /**
     * Both flags keep repeated onServiceConnected calls from registering a receiver twice and let
     * onDestroy unregister only what was registered.
     */
    private boolean registered;
    private boolean actionsRegistered;
    /**
     * Starts as idle, so the first idle broadcast after connecting is treated as a repeat and
     * ignored.
     */
    private String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    private String lastNumber;
    /**
     * Set by a ringing state seen while no session exists; startRec copies it into
     * Session.incoming and idle clears it.
     */
    private boolean wasRinging;

    /**
     * Per-call state captured at start, so finish can still work on it after current has been
     * cleared.
     */
    private static final class Session {
        ParcelFileDescriptor pfd;
        Uri uri;
        Recorder recorder;
        long start;
        boolean incoming;
        int wantedSource;
        boolean samsungMode;
        String numberHint;
        boolean discard;
    }

    /* Značka během hovoru: zatřesení telefonem nebo "Značka" v oznámení přidá
     * bod do záznamu aktuálního hovoru. */
    private boolean shakeOn;

    /**
     * Marks are keyed by Store.stamp of the session start, with the offset in milliseconds since
     * that start; without a session nothing happens.
     */
    private void onShake() {
        Session s = current;
        if (s != null) {
            Marks.add(this, Store.stamp(s.start), System.currentTimeMillis() - s.start);
            try {
                getSystemService(Vibrator.class).vibrate(
                        VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE));
            } catch (Throwable ignored) {
            }
        }
    }

    private void setShake(boolean on) {
        // Repeated calls with the same value do nothing, so the listener is registered at most
        // once.
        if (on == shakeOn) {
            return;
        }
        try {
            SensorManager sm = getSystemService(SensorManager.class);
            if (on) {
                Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // With no accelerometer, shakeOn stays false and shake marks are silently
                // unavailable.
                if (acc == null) {
                    return;
                }
                sm.registerListener(shake, acc, SensorManager.SENSOR_DELAY_GAME);
            } else {
                sm.unregisterListener(shake);
            }
            // Updated only after the sensor call succeeded, so a thrown exception leaves the flag
            // matching the real registration.
            shakeOn = on;
        } catch (Throwable ignored) {
        }
    }

    /** Tři rychlé otřesy za sebou přidají značku k probíhajícímu hovoru. */
    private final SensorEventListener shake = new SensorEventListener() {
        private long lastPeak;
        private int peaks;
        private long lastMark;

        @Override
        public void onSensorChanged(SensorEvent event) {
            float gx = event.values[0] / SensorManager.GRAVITY_EARTH;
            float gy = event.values[1] / SensorManager.GRAVITY_EARTH;
            float gz = event.values[2] / SensorManager.GRAVITY_EARTH;
            float g2 = gx * gx + gy * gy + gz * gz;
            // The threshold is compared on squared magnitude to avoid a square root: 2.5 g squared
            // is 6.25, so a reading of (0, 1, 2.5) g gives 7.25 and counts as a peak.
            if (g2 < 2.5f * 2.5f) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // A gap longer than 700 ms since the last counted peak starts a new series.
            if (now - lastPeak > 700) {
                peaks = 0;
            }
            // Readings within 80 ms of the last counted peak belong to the same blow and are not
            // counted, nor do they move lastPeak.
            if (now - lastPeak > 80) { // oddělené údery, mezera min. 80 ms
                peaks++;
                lastPeak = now;
            }
            // Example: peaks at 0, 200 and 400 ms make three and add a mark at 400 ms; another
            // mark is refused until 2500 ms have passed.
            if (peaks >= 3 && now - lastMark > 2500) {
                lastMark = now;
                peaks = 0;
                onShake();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The Mark button shares the shake path, so it also vibrates and needs an active
            // session.
            if (ACT_MARK.equals(intent.getAction())) {
                onShake();
            } else if (ACT_DISCARD.equals(intent.getAction())) {
                Session s = current;
                if (s != null) {
                    // The flag must be set before stopRec, because finish reads it later to delete
                    // the file instead of saving it.
                    s.discard = true;
                    stopRec();
                }
            }
        }
    };

    private final BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A broadcast without a state is dropped, but one whose state is present passes on the
            // number even when the state did not change.
            if (state != null) {
                onPhoneState(state, number);
            }
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        createChannels();
        if (!registered) {
            IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            register(phoneReceiver, filter, true);
            registered = true;
        }
        if (!actionsRegistered) {
            IntentFilter af = new IntentFilter(ACT_MARK);
            af.addAction(ACT_DISCARD);
            register(actionReceiver, af, false);
            actionsRegistered = true;
        }
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter, boolean broadcast) {
        // From API 33 a runtime receiver must declare whether it is exported: the phone-state
        // receiver needs broadcasts from the system, while the button actions come only from this
        // app's own PendingIntents. Below API 33 a signature permission keeps other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter,
                    broadcast ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, broadcast ? null
                    : getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // nepoužíváme
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (registered) {
            try {
                unregisterReceiver(phoneReceiver);
            } catch (Throwable ignored) {
            }
            registered = false;
        }
        if (actionsRegistered) {
            try {
                unregisterReceiver(actionReceiver);
            } catch (Throwable ignored) {
            }
            actionsRegistered = false;
        }
        // Stopping here lets the recorder callback still run finish for a call in progress when
        // the service goes away.
        stopRec();
        super.onDestroy();
    }

    private void onPhoneState(String state, String incomingNumber) {
        // číslo si pamatuj, jakmile ho systém pošle
        if (incomingNumber != null && !incomingNumber.isEmpty()) {
            // The number is stored before the duplicate-state check, because it may arrive in a
            // repeat broadcast of a state already seen.
            lastNumber = incomingNumber;
            if (current != null) {
                current.numberHint = incomingNumber;
            }
        }
        // Repeated broadcasts of the same state are ignored, so one call starts and stops
        // recording only once.
        if (state.equals(lastState)) {
            return;
        }
        lastState = state;

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            if (current == null) {
                wasRinging = true; // příchozí hovor
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Starting only when current is null keeps a second off-hook, such as a second call,
            // from opening another session.
            if (current == null && Prefs.enabled(this)) {
                startRec();
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            stopRec();
            wasRinging = false;
            lastNumber = null;
        }
    }

    private void startRec() {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            warn("Hovor se nenahrává", "Chybí oprávnění k mikrofonu. Otevřete CallMemo a udělte ho.");
            return;
        }
        // The exclusion is checked here with the number known so far and again in finish with the
        // number found in the call log.
        if (Prefs.isExcluded(this, lastNumber)) {
            return; // číslo mezi vyloučenými
        }
        if (Dictaphone.running()) {
            Dictaphone.stop(this); // diktafon se při hovoru zastaví
        }
        // current is assigned only after recorder.start succeeds, so any exception leaves the
        // service with no session and the catch block undoes everything set up.
        Session s = new Session();
        try {
            s.start = System.currentTimeMillis();
            s.incoming = wasRinging;
            s.numberHint = lastNumber;

            s.uri = Store.createPending(getApplicationContext(), "hovor-" + s.start);
            s.pfd = getContentResolver().openFileDescriptor(s.uri, "rw");
            if (s.pfd == null) {
                throw new IllegalStateException("Soubor nahrávky nejde otevřít");
            }
            // Samsung: zapnutí režimu realcall
            s.wantedSource = Prefs.source(this);
            s.samsungMode = Prefs.samsungMode(this);
            if (s.samsungMode) {
                // The Samsung setting is applied before the recorder is built and switched off
                // again in finish or in the catch block.
                setAudioParam("realcall=on");
            }

            s.recorder = new Recorder(s.pfd.getFileDescriptor(), s.wantedSource,
                    Prefs.gainDb(this), Prefs.autoLevel(this),
                    (ok, duration, level, error) -> main.postDelayed(
                            () -> finish(s, ok, duration, level, error, 0), 2000));
            s.recorder.start();
            current = s;

            showRecording();
            if (Prefs.shakeMark(this)) {
                setShake(true);
            }
        } catch (Throwable t) {
            if (s.pfd != null) {
                try {
                    s.pfd.close();
                } catch (Throwable ignored) {
                }
                s.pfd = null;
            }
            // samsungMode is true only if the parameter was already set, so off is sent only after
            // on.
            if (s.samsungMode) {
                setAudioParam("realcall=off");
            }
            if (s.uri != null) {
                try {
                    Store.delete(getApplicationContext(), s.uri);
                } catch (Throwable ignored) {
                }
            }
            // String.valueOf turns a missing exception message into the text "null" rather than
            // failing.
            warn("Hovor se nenahrává", String.valueOf(t.getMessage()));
        }
    }

    private void stopRec() {
        Session s = current;
        if (s == null) {
            return;
        }
        // Clearing current first makes any later mark, discard or idle broadcast see no session,
        // even before the recorder has finished.
        current = null;
        setShake(false);
        // Saving is not done here; it happens in finish, which runs only through the callback
        // given to Recorder in startRec.
        s.recorder.stop();
        getSystemService(NotificationManager.class).cancel(ID_REC);
    }

    private static void closeQuietly(Session s) {
        if (s.pfd != null) {
            try {
                s.pfd.close();
            } catch (Throwable ignored) {
            }
            // Nulling the descriptor makes a second call, such as the retry in finish, a no-op.
            s.pfd = null;
        }
    }

    /* Dokončí nahrávku: zahodí ji, nebo ji pojmenuje podle seznamu hovorů
     * a kontaktů a uloží. attempt 1 je opakovaný pokus o dohledání v seznamu hovorů. */
    private void finish(Session s, boolean ok, long duration, int level, String error, int attempt) {
        Context app = getApplicationContext();
        closeQuietly(s);
        // The retry pass re-enters finish with attempt 1 and must not send the setting again.
        if (s.samsungMode && attempt == 0) {
            setAudioParam("realcall=off");
        }

        if (s.discard) {
            Marks.remove(app, Store.stamp(s.start));
            try {
                Store.delete(app, s.uri);
            } catch (Throwable ignored) {
            }
            return;
        }

        // Failed recordings and those under 1 second are deleted together with their marks, and a
        // warning appears only when the recorder reported an error.
        if (!ok || duration < 1000) {
            Marks.remove(app, Store.stamp(s.start));
            try {
                Store.delete(app, s.uri); // selhalé nahrávání
            } catch (Throwable ignored) {
            }
            if (error != null) {
                warn("Nahrávka se nepovedla", error);
            }
            return;
        }
        // Moc krátká? (jenom na první kolo — potom už to necháme být)
        if (attempt == 0 && duration < Prefs.minSeconds(app) * 1000L) {
            Marks.remove(app, Store.stamp(s.start));
            try {
                Store.delete(app, s.uri);
            } catch (Throwable ignored) {
            }
            return;
        }

        String[] log = lookupCallLog(s.start);
        if (log == null) {
            // hovor ještě není v seznamu hovorů – jeden další pokus za 3 s
            if (attempt == 0 && hasPerm(android.Manifest.permission.READ_CALL_LOG)) {
                main.postDelayed(() -> finish(s, true, duration, level, error, 1), 3000);
                return;
            }
        }

        // When the log has a match, its number wins over the hint, and its cached name is used
        // unless empty, in which case the contacts are searched.
        String number = (log != null) ? log[0] : s.numberHint;
        String contact = (log != null) ? log[1] : "";
        if ((contact == null || contact.isEmpty()) && number != null && !number.isEmpty()) {
            contact = lookupContact(number);
        }

        // vyloučené číslo se neukládá
        if (Prefs.isExcluded(app, number)) {
            Marks.remove(app, Store.stamp(s.start));
            try {
                Store.delete(app, s.uri);
            } catch (Throwable ignored) {
            }
            return;
        }

        Store.finish(app, s.uri, Store.fileName(s.start, s.incoming, number, contact));

        // upozorni na náhradní zdroj, tichou nebo neúplnou nahrávku
        int used = s.recorder.usedSource;
        // An unused source is reported as -1; the warnings are ranked, so only the first
        // applicable one is shown: fallback source, then a level under 30, then the recorder's
        // error.
        if (used != -1 && used != s.wantedSource) {
            warn("Zvolený zdroj zvuku telefon nepovolil",
                    "Nahrávka vznikla z náhradního zdroje. V Nastavení vyberte jiný zdroj zvuku.");
        } else if (level < 30) {
            warn("Nahrávka je tichá",
                    "Systém během hovoru zvuk z mikrofonu zablokoval. Zkuste v Nastavení jiný zdroj zvuku.");
        } else if (error != null) {
            warn("Nahrávka může být neúplná", error);
        }

        try {
            // Purging old recordings runs only after a recording was saved.
            Store.purge(app, Prefs.keepDays(app));
        } catch (Throwable ignored) {
        }
        Store.notifyChanged();
    }

    private void setAudioParam(String p) {
        try {
            getSystemService(AudioManager.class).setParameters(p);
        } catch (Throwable ignored) {
        }
    }

    private boolean hasPerm(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** [číslo, jméno] hovoru odpovídajícího času začátku, jinak null. */
    private String[] lookupCallLog(long startMillis) {
        if (!hasPerm(android.Manifest.permission.READ_CALL_LOG)) {
            return null;
        }
        // The limit query parameter, together with sorting by date descending, asks the provider
        // for just the most recent entry.
        Uri uri = CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
        String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE};
        try (Cursor c = getContentResolver().query(uri, projection, null, null,
                CallLog.Calls.DATE + " DESC")) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            long d = c.getLong(2);
            // poslední hovor v logu nesmí začít víc než 90 s před nahráváním
            if (d < startMillis - 90_000L) {
                return null;
            }
            String n = c.getString(0);
            String name = c.getString(1);
            // Null columns become empty strings, so callers can test for a match by a null array
            // alone.
            return new String[]{n == null ? "" : n, name == null ? "" : name};
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the display name of the first contact matching the number, or an empty string
     * without permission, without a match or on any error.
     */
    private String lookupContact(String number) {
        if (!hasPerm(android.Manifest.permission.READ_CONTACTS)) {
            return "";
        }
        Uri u = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = getContentResolver().query(u,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                return name == null ? "" : name;
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    private void createChannels() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Recreating an existing channel is harmless, so this runs on every connection.
        nm.createNotificationChannel(new NotificationChannel(CH_REC, "Probíhající nahrávání", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CH_WARN, "Upozornění na problémy", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private PendingIntent openApp() {
        Intent i = new Intent(this, MainActivity.class);
        return PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /* Tlačítko v oznámení; akce se vysílá jen do vlastního balíčku. */
    private Notification.Action action(String title, String act, int code) {
        PendingIntent p = PendingIntent.getBroadcast(this, code,
                new Intent(act).setPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_mic), title, p).build();
    }

    private void showRecording() {
        try {
            // Ongoing, so it cannot be swiped away while the call is recorded; stopRec cancels it.
            Notification n = new Notification.Builder(this, CH_REC)
                    .setSmallIcon(R.drawable.ic_mic)
                    .setContentTitle("Nahrávám hovor")
                    .setOngoing(true)
                    .setContentIntent(openApp())
                    .addAction(action("Značka", ACT_MARK, 1))
                    .addAction(action("Nenahrávat", ACT_DISCARD, 2))
                    .build();
            getSystemService(NotificationManager.class).notify(ID_REC, n);
        } catch (Throwable ignored) {
        }
    }

    private void warn(String title, String text) {
        try {
            // The big-text style shows the whole message, which is often longer than one line.
            Notification n = new Notification.Builder(this, CH_WARN)
                    .setSmallIcon(R.drawable.ic_mic)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(openApp())
                    .build();
            getSystemService(NotificationManager.class).notify(ID_WARN, n);
        } catch (Throwable ignored) {
        }
    }
}
