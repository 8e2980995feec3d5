/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks. Keeps each
 * entry's columns in an in-memory SQLite table and its bytes in a file of its own; serves only
 * what Store calls: insert, query, update, delete and openFile, on the collection or one entry.
 */
package cz.daltabex.hovory;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, is_pending INTEGER)");
        return true;
    }

    private static boolean item(Uri u) {
        return u.getLastPathSegment().matches("\\d+");
    }

    private static String where(Uri u, String sel) {
        if (!item(u)) return sel;
        return sel == null ? "_id=?" : "_id=? AND (" + sel + ")";
    }

    private static String[] args(Uri u, String[] a) {
        if (!item(u)) return a;
        List<String> l = new ArrayList<>();
        l.add(u.getLastPathSegment());
        if (a != null) l.addAll(Arrays.asList(a));
        return l.toArray(new String[0]);
    }

    private File file(Uri u) {
        return new File(getContext().getFilesDir(), "media-" + u.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("media", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
        // Rows with is_pending set are returned like any other, unlike the Android media provider,
        // which by default leaves pending items out of queries.
        return db.query("media", projection, where(uri, sel), args(uri, args), null, null, sort);
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] args) {
        return db.update("media", values, where(uri, sel), args(uri, args));
    }

    @Override
    public int delete(Uri uri, String sel, String[] args) {
        if (item(uri)) file(uri).delete();
        return db.delete("media", where(uri, sel), args(uri, args));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mp4";
    }
}
