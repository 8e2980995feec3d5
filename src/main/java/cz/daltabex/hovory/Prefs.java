/*
 * Reads and writes app settings in the "kp" preferences, each getter supplying its own default
 * when the key is absent. Excluded numbers are stored as a string set and compared through a
 * normalized key of at most the last nine digits.
 */
package cz.daltabex.hovory;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.TreeSet;

/** Nastavení aplikace. */
final class Prefs {
    private Prefs() {}

    static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("kp", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) { return sp(c).getBoolean("enabled", true); } // hlavní vypínač
    static int gainDb(Context c)      { return sp(c).getInt("gainDb", 21); }
    static int source(Context c)      { return sp(c).getInt("source", 6); }
    static boolean autoLevel(Context c)   { return sp(c).getBoolean("autoLevel", true); }
    static boolean samsungMode(Context c) { return sp(c).getBoolean("samsungMode", true); }
    static int minSeconds(Context c)  { return sp(c).getInt("minSeconds", 0); }
    /** Přepínač zámku. Default vypnuto. */
    static boolean lock(Context c)    { return sp(c).getBoolean("lock", false); }
    /** Přepínač značky zatřesením telefonu. Default zapnuto. */
    static boolean shakeMark(Context c) { return sp(c).getBoolean("shakeMark", true); }

    /** Čísla vyloučená z nahrávání (porovnávají se přes key()). */
    static Set<String> excluded(Context c) {
        // Returns a copy because the set from getStringSet must not be modified; callers edit the
        // copy and save it with setExcluded.
        return new TreeSet<>(sp(c).getStringSet("excluded", new TreeSet<>()));
    }
    static void setExcluded(Context c, Set<String> set) {
        sp(c).edit().putStringSet("excluded", new TreeSet<>(set)).apply();
    }
    /** Normalizace čísla: jen číslice, nejvýš posledních 9. */
    static String key(String raw) {
        if (raw == null) return "";
        String d = raw.replaceAll("[^0-9]", "");
        // E.g. "+00 111 222 333" becomes "00111222333", then "111222333", so prefixed and local
        // forms match.
        return d.length() > 9 ? d.substring(d.length() - 9) : d;
    }
    static boolean isExcluded(Context c, String number) {
        String k = key(number);
        if (k.isEmpty()) return false;
        // Stored entries are normalized at compare time too, so entries saved in any format still
        // match.
        for (String e : excluded(c)) if (k.equals(key(e))) return true;
        return false;
    }

    static int keepDays(Context c)        { return sp(c).getInt("keepDays", 0); }
}
