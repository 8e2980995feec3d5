/*
 * Keeps a note and a star flag per recording in the "meta" preferences, using "n_" and "s_" key
 * prefixes so both live in one file. A null or empty name is ignored by the setters and yields the
 * default from the getters.
 */
package cz.daltabex.hovory;

import android.content.Context;
import android.content.SharedPreferences;

/** Poznámky a hvězdičky k jednotlivým nahrávkám. */
final class Meta {
    private Meta() {}

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("meta", Context.MODE_PRIVATE);
    }

    static String note(Context c, String name) {
        if (name == null || name.isEmpty()) return "";
        return sp(c).getString("n_" + name, "");
    }

    static void setNote(Context c, String name, String note) {
        if (name == null || name.isEmpty()) return;
        String n = note == null ? "" : note.trim();
        // A blank or whitespace-only note deletes the key instead of storing an empty string, so
        // note() falls back to its default.
        if (n.isEmpty()) sp(c).edit().remove("n_" + name).apply();
        else sp(c).edit().putString("n_" + name, n).apply();
    }

    static boolean starred(Context c, String name) {
        return name != null && !name.isEmpty() && sp(c).getBoolean("s_" + name, false);
    }

    static void setStarred(Context c, String name, boolean on) {
        if (name == null || name.isEmpty()) return;
        // False is stored as absence, matching the false default in starred.
        if (on) sp(c).edit().putBoolean("s_" + name, true).apply();
        else sp(c).edit().remove("s_" + name).apply();
    }

    static void remove(Context c, String name) {
        if (name == null || name.isEmpty()) return;
        sp(c).edit().remove("n_" + name).remove("s_" + name).apply();
    }
}
