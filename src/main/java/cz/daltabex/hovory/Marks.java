/*
 * Stores mark positions per recording in the "marks" preferences as one comma-separated string of
 * milliseconds under the recording key; add appends, get parses and sorts, remove clears it.
 */
package cz.daltabex.hovory;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

/** Značky v nahrávkách. Držené v prefs pod klíčem nahrávky. */
final class Marks {
    private Marks() {}

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("marks", Context.MODE_PRIVATE);
    }

    /** Přidej značku na pozici [posMs] do nahrávky [key]. */
    static void add(Context c, String key, long posMs) {
        String cur = sp(c).getString(key, "");
        // Appends in call order without removing duplicates, leaving the ordering to get.
        sp(c).edit().putString(key, cur.isEmpty() ? String.valueOf(posMs) : cur + "," + posMs).apply();
    }

    /** Pozice značek vzestupně pro nahrávku [key]; prázdné = žádné značky. */
    static long[] get(Context c, String key) {
        if (key == null || key.isEmpty()) return new long[0];
        String cur = sp(c).getString(key, "");
        if (cur.isEmpty()) return new long[0];
        String[] parts = cur.split(",");
        long[] out = new long[parts.length];
        int n = 0;
        for (String p : parts) {
            // Unparseable pieces are skipped and n counts only valid ones, e.g. "500,x,200" gives
            // [200, 500].
            try { long v = Long.parseLong(p.trim()); out[n++] = v; } catch (NumberFormatException ignored) {}
        }
        Arrays.sort(out, 0, n);
        return Arrays.copyOf(out, n);
    }

    /** Odstraň všechny značky nahrávky. */
    static void remove(Context c, String key) {
        if (key == null || key.isEmpty()) return;
        sp(c).edit().remove(key).apply();
    }
}
