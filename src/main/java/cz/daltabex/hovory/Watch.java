/*
 * On each phone-state broadcast, when a call goes off-hook while recording is switched on in Prefs
 * but RecorderService is not among the enabled accessibility services, posts a high-importance
 * notification that opens MainActivity when tapped. The two static checks read system state fresh
 * on each call and keep nothing between broadcasts; batteryUnrestricted reports whether the app is
 * exempt from battery optimization and treats any failure as exempt.
 */
package cz.daltabex.hovory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Hlídač systémové broadcast události android.intent.action.PHONE_STATE.
 * Když hovor běží a služba usnadnění {@link RecorderService} je vypnutá,
 * zobrazí výstrahu.
 */
public class Watch extends BroadcastReceiver {
    /** ID výstrahy „tento hovor se nenahrává". */
    private static final int ID = 4;

    /**
     * Je služba usnadnění {@link RecorderService} zapnutá v systémovém
     * nastavení? Porovnává se plný i zkrácený tvar názvu komponenty.
     */
    static boolean serviceEnabled(Context c) {
        // The setting holds the enabled services as flattened component names joined by colons,
        // and is null when nothing has been stored.
        String s = Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (s == null) return false;
        ComponentName cn = new ComponentName(c, RecorderService.class);
        String a = cn.flattenToString().toLowerCase(Locale.ROOT);
        // Both the full form (package/full.ClassName) and the short form (package/.ClassName) are
        // accepted, and everything is lowercased, so either spelling in any letter case matches.
        String b = cn.flattenToShortString().toLowerCase(Locale.ROOT);
        for (String item : s.toLowerCase(Locale.ROOT).split(":"))
            if (item.equals(a) || item.equals(b)) return true;
        return false;
    }

    /**
     * Je appka ignorovaná pro optimalizaci baterie („Neomezené")?
     * Při chybě počítáme jako ok.
     */
    static boolean batteryUnrestricted(Context c) {
        try {
            // A null manager or any exception falls into the catch and yields true, so a failed
            // check never reports a restriction.
            return c.getSystemService(PowerManager.class)
                    .isIgnoringBatteryOptimizations(c.getPackageName());
        } catch (Throwable ignored) {
            return true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other intents delivered to this receiver are dropped before any extras are read.
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Only OFFHOOK, meaning a call is dialed or answered, triggers the check; RINGING, IDLE or
        // a missing extra do nothing.
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Hovor právě běží: je-li nahrávání zapnuté, ale služba usnadnění
            // vypnutá, upozorníme uživatele.
            if (Prefs.enabled(context) && !serviceEnabled(context)) warnOff(context);
        }
    }

    /** Vyvolá výstrahu kvůli vypnuté službě usnadnění. */
    private void warnOff(Context context) {
        // Any failure while building or posting the notification is swallowed, so the broadcast
        // never crashes the app.
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            NotificationChannel ch = new NotificationChannel(
                    "warn", "Upozornění na problémy", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);

            String txt = "Služba usnadnění CallMemo je vypnutá. Klepnutím otevřete aplikaci a zapněte ji.";
            Notification.Builder b = new Notification.Builder(context, "warn")
                    .setSmallIcon(R.drawable.ic_mic)
                    .setContentTitle("Tento hovor se nenahrává")
                    .setContentText(txt)
                    .setStyle(new Notification.BigTextStyle().bigText(txt))
                    // zmizí po klepnutí
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0,
                            new Intent(context, MainActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // The fixed ID 4 makes a repeated warning replace the earlier one instead of stacking.
            nm.notify(ID, b.build());
        } catch (Throwable ignored) {}
    }
}
