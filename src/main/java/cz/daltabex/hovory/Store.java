/*
 * Keeps the recordings as MediaStore audio entries in the app's own folder. A recording starts as
 * a pending entry and gets its final name when finished; that name starts with the stamp of the
 * recording's start, so the start, the direction and who it was are read back from it.
 */
package cz.daltabex.hovory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Úložiště nahrávek v MediaStore. */
final class Store {
    /**
     * Only static members; no instances are made.
     */
    private Store() {}

    /**
     * The trailing slash matters because list compares RELATIVE_PATH by exact string against this
     * value.
     */
    private static final String FOLDER = Environment.DIRECTORY_MUSIC + "/Hovory/";
    /**
     * These words go into file names and are read back into Rec.dir, where MainActivity compares
     * them with these constants.
     */
    static final String IN = "příchozí", OUT = "odchozí", MEMO = "diktafon";
    /**
     * notifyChanged posts through this handler, so the listener always runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Obnovení hlavní obrazovky, nastavené jen když je vidět. */
    static Runnable listener;

    /** Hotová nahrávka, jak ji ukazuje řádek seznamu. */
    static final class Rec {
        /**
         * Content URI built from the entry's _ID, used for playing and deleting.
         */
        Uri uri;
        /**
         * The full display name, which is also the key Meta uses for notes and stars.
         */
        String name;
        /**
         * Start time in epoch milliseconds, parsed from the stamp at the front of the name.
         */
        long start;
        /**
         * Second word of the name, or "" when there is none.
         */
        String dir;
        /**
         * Everything after the second space, which may itself contain spaces, or "" when absent.
         */
        String who;
    }

    private static Uri collection() {
        return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    /**
     * IS_PENDING 1 keeps the entry out of list until finish clears it; both a thrown insert error
     * and a null result become one IllegalStateException.
     */
    static Uri createPending(Context c, String name) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, FOLDER);
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri u = null;
        try {
            u = c.getContentResolver().insert(collection(), v);
        } catch (RuntimeException ignored) {
        }
        if (u == null) throw new IllegalStateException("Úložiště nepřijalo novou nahrávku");
        return u;
    }

    /**
     * Renames the entry and clears IS_PENDING in one update, after which list shows it under the
     * new name.
     */
    static void finish(Context c, Uri uri, String name) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.IS_PENDING, 0);
        c.getContentResolver().update(uri, v, null, null);
    }

    static void delete(Context c, Uri uri) {
        c.getContentResolver().delete(uri, null, null);
    }

    /**
     * A new formatter on each call, because SimpleDateFormat objects are not thread-safe; the
     * pattern sorts by text in time order and contains no space.
     */
    private static SimpleDateFormat stampFormat() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);
    }

    static String stamp(long startMs) {
        return stampFormat().format(new Date(startMs));
    }

    static String fileName(long start, boolean incoming, String number, String contact) {
        // A contact name wins over the number; when both are null or empty, who becomes "" and the
        // name has only two words.
        String who = contact != null && !contact.isEmpty() ? contact : number == null ? "" : number;
        // Characters that file systems refuse become "_".
        who = who.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // For example, an incoming call from "+420777123456" with no contact gives "<stamp>
        // příchozí +420777123456.m4a".
        return stamp(start) + " " + (incoming ? IN : OUT) + (who.isEmpty() ? "" : " " + who) + ".m4a";
    }

    static String memoName(long start) {
        return stamp(start) + " " + MEMO + ".m4a";
    }

    /** Hotové nahrávky, nejnovější první. */
    static List<Rec> list(Context c) {
        List<Rec> out = new ArrayList<>();
        SimpleDateFormat f = stampFormat();
        try (Cursor cur = c.getContentResolver().query(collection(),
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.IS_PENDING + "=0",
                new String[]{FOLDER}, MediaStore.MediaColumns.DISPLAY_NAME + " DESC")) {
            while (cur != null && cur.moveToNext()) {
                String name = cur.getString(1);
                // A limit of 3 keeps spaces inside who, so "<stamp> odchozí Jan Novák" splits into
                // the stamp, "odchozí" and "Jan Novák".
                String[] p = name.replaceFirst("\\.m4a$", "").split(" ", 3);
                Rec r = new Rec();
                try {
                    // A name whose first word is not a stamp throws ParseException here and is
                    // left out of the list.
                    r.start = f.parse(p[0]).getTime();
                } catch (ParseException e) {
                    continue; // cizí soubor ve složce
                }
                r.uri = Uri.withAppendedPath(collection(), cur.getString(0));
                r.name = name;
                r.dir = p.length > 1 ? p[1] : "";
                r.who = p.length > 2 ? p[2] : "";
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Zero or a negative number of days turns purging off.
     */
    static void purge(Context c, int keepDays) {
        if (keepDays <= 0) return;
        // The long literal keeps the product from overflowing an int; with 30 days the cut is now
        // − 2,592,000,000 ms, so a recording 40 days old is removed and one 5 days old stays.
        long cut = System.currentTimeMillis() - keepDays * 86_400_000L;
        for (Rec r : list(c)) {
            if (r.start >= cut) continue;
            remove(c, r);
        }
    }

    /** Smaže nahrávku i s jejími značkami a poznámkou. */
    static void remove(Context c, Rec r) {
        // The media entry, its marks and its note are removed in that order; marks are keyed by
        // the start stamp and the note by the file name.
        delete(c, r.uri);
        Marks.remove(c, stamp(r.start));
        Meta.remove(c, r.name);
    }

    static void notifyChanged() {
        // May be called from any thread; the listener is read when the post runs, so a screen
        // paused in the meantime is not reloaded.
        MAIN.post(() -> {
            Runnable l = listener;
            if (l != null) l.run();
        });
    }
}
