/*
 * The main screen: what keeps calls from being recorded with a button for each problem, the main
 * switch, the dictaphone, and the finished recordings from Store with their notes and stars.
 * Tapping a row opens the player with a button for each of the recording's marks; long-pressing
 * it edits its note or deletes it. The list reloads on Store.notifyChanged while shown.
 */
package cz.daltabex.hovory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Hlavní obrazovka: stav, diktafon a seznam nahrávek s přehrávačem. */
public class MainActivity extends Activity {
    /**
     * Handler on the main looper that runs the one-second tick; onPause removes the tick from it
     * so the chain stops while the screen is hidden.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the rows as Store.Rec objects; reload empties it and refills it from Store.list, so it
     * never keeps a row the store has lost.
     */
    private ArrayAdapter<Store.Rec> adapter;
    /**
     * Its maximum is set in play to the recording's length in milliseconds, so progress,
     * getCurrentPosition and seekTo all use the same unit.
     */
    private SeekBar seek;
    /**
     * The one open player, or null when none is open; the tick, the play button and the seek bar
     * check for null before using it, and closePlayer releases it.
     */
    private MediaPlayer mp;

    /** Každou sekundu: čas diktafonu a pozice přehrávače. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Read once so the timer's visibility and the button text agree within one pass.
            boolean on = Dictaphone.running();
            TextView t = findViewById(R.id.dictTime);
            // The elapsed time is worked out even when the dictaphone is off, because the next
            // step then hides the label; for example, 83,000 ms since the start shows "1:23".
            t.setText(mss(System.currentTimeMillis() - Dictaphone.startedAt()));
            show(R.id.dictTime, on);
            ((Button) findViewById(R.id.btnDict)).setText(on ? "Zastavit diktafon" : "Diktafon");
            if (mp != null) seek.setProgress(mp.getCurrentPosition());
            // The tick re-posts itself every second; dictaphone() removes the pending post before
            // running it again, so only one chain is ever queued.
            main.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        // The service is turned on in the system's accessibility settings; refreshSetup reads the
        // result again on the next onResume.
        findViewById(R.id.btnA11y).setOnClickListener(
                v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        // Asks only for the permissions still missing, with request code 1; the result handler
        // ignores the code and rechecks everything.
        findViewById(R.id.btnPerm).setOnClickListener(v -> requestPermissions(missing(), 1));
        // The package URI names this app for the battery-optimization exemption request.
        findViewById(R.id.btnBattery).setOnClickListener(v -> startActivity(
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName()))));
        Switch sw = findViewById(R.id.swEnabled);
        sw.setChecked(Prefs.enabled(this));
        // Writes the "enabled" key straight through Prefs.sp, so this key has to stay the one that
        // Prefs.enabled reads.
        sw.setOnCheckedChangeListener(
                (b, on) -> Prefs.sp(this).edit().putBoolean("enabled", on).apply());
        findViewById(R.id.btnDict).setOnClickListener(v -> dictaphone());
        findViewById(R.id.btnSettings).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));

        // The layout resource is 0 because getView inflates item_rec itself, so ArrayAdapter never
        // builds a view of its own.
        adapter = new ArrayAdapter<Store.Rec>(this, 0) {
            @Override
            public View getView(int pos, View v, ViewGroup parent) {
                // Recycled rows are reused, and bind sets every field and the star's listener
                // again, so nothing from the previous row survives.
                if (v == null) v = getLayoutInflater().inflate(R.layout.item_rec, parent, false);
                bind(v, getItem(pos));
                return v;
            }
        };
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, pos, id) -> play(adapter.getItem(pos)));
        // Returning true consumes the long press, so no item click and no player follow it.
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            edit(adapter.getItem(pos));
            return true;
        });

        seek = findViewById(R.id.seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Only user drags seek; the tick's own setProgress calls come with fromUser false,
                // so they never loop back into seekTo.
                if (fromUser && mp != null) mp.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {}

            @Override
            public void onStopTrackingTouch(SeekBar s) {}
        });
        // The label is set after the toggle from isPlaying, so it matches whatever state the
        // player ended up in.
        findViewById(R.id.btnPlay).setOnClickListener(v -> {
            if (mp == null) return;
            if (mp.isPlaying()) mp.pause();
            else mp.start();
            ((Button) v).setText(mp.isPlaying() ? "Pauza" : "Přehrát");
        });
        findViewById(R.id.btnPlayerClose).setOnClickListener(v -> closePlayer());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set only while the screen is shown, so Store.notifyChanged reloads the
        // list then and does nothing after onPause clears it.
        Store.listener = this::reload;
        reload();
        // Runs on every resume because the user may come back from any of the three settings
        // screens that the setup buttons open.
        refreshSetup();
        // Runs the tick at once and starts its one-second chain; onPause removes it from the
        // handler.
        tick.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Store.listener = null;
        main.removeCallbacks(tick);
    }

    @Override
    protected void onDestroy() {
        // Releases the MediaPlayer before the activity goes away; closePlayer works whether or not
        // a player is open.
        closePlayer();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // The request code and the results are ignored; refreshSetup checks the permissions again
        // with checkSelfPermission.
        refreshSetup();
    }

    private void show(int id, boolean on) {
        findViewById(id).setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private static String mss(long ms) {
        // Minutes are not wrapped at an hour, so 3,725,000 ms gives "62:05"; Locale.ROOT keeps the
        // digits ASCII whatever the device language.
        return String.format(Locale.ROOT, "%d:%02d", ms / 60_000, ms / 1000 % 60);
    }

    private String[] missing() {
        List<String> out = new ArrayList<>();
        // List.of gives a list that cannot change, so it is copied into an ArrayList before the
        // notification permission may be added.
        List<String> all = new ArrayList<>(List.of(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS));
        // POST_NOTIFICATIONS is requested only from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) all.add(Manifest.permission.POST_NOTIFICATIONS);
        for (String p : all) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) out.add(p);
        }
        // An empty array means everything is granted, which is the check refreshSetup makes.
        return out.toArray(new String[0]);
    }

    /**
     * Each unmet condition adds one line of text and shows its own button; the whole setup panel
     * is shown while any line exists.
     */
    private void refreshSetup() {
        boolean a11y = Watch.serviceEnabled(this);
        boolean perms = missing().length == 0;
        boolean battery = Watch.batteryUnrestricted(this);
        StringBuilder s = new StringBuilder();
        if (!a11y) s.append("Služba usnadnění je vypnutá, hovory se nenahrávají.\n");
        if (!perms) s.append("Chybí oprávnění k mikrofonu, telefonu, seznamu hovorů nebo kontaktům.\n");
        if (!battery) s.append("Systém může aplikaci kvůli úspoře baterie uspat.\n");
        ((TextView) findViewById(R.id.status)).setText(s.toString().trim());
        show(R.id.btnA11y, !a11y);
        show(R.id.btnPerm, !perms);
        show(R.id.btnBattery, !battery);
        show(R.id.setup, s.length() > 0);
    }

    private void dictaphone() {
        if (Dictaphone.running()) {
            Dictaphone.stop(this);
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Uses request code 2, and the result only refreshes the setup panel, so the
            // dictaphone starts on the next tap after the grant.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
        } else {
            try {
                Dictaphone.start(this);
            } catch (Exception e) {
                // A failed start is shown with the exception's message, and the dictaphone stays
                // off.
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // Restarts the tick right away so the button text and the timer change now rather than up
        // to a second later.
        main.removeCallbacks(tick);
        tick.run();
    }

    private void reload() {
        adapter.clear();
        adapter.addAll(Store.list(this));
        // The "empty" view is shown exactly when no recording was listed.
        show(R.id.empty, adapter.isEmpty());
    }

    private static String title(Store.Rec r) {
        if (Store.MEMO.equals(r.dir)) return "Diktafon";
        // A call whose name has no third part has an empty who and shows "Neznámé číslo".
        return r.who.isEmpty() ? "Neznámé číslo" : r.who;
    }

    private void bind(View v, Store.Rec r) {
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(Store.IN.equals(r.dir)
                ? R.drawable.ic_in : Store.OUT.equals(r.dir) ? R.drawable.ic_out : R.drawable.ic_mic);
        ((TextView) v.findViewById(R.id.title)).setText(title(r));
        // Short date and time in the device's default locale and time zone, taken from the start
        // parsed out of the file name.
        String when = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(r.start));
        ((TextView) v.findViewById(R.id.time)).setText(
                Store.MEMO.equals(r.dir) ? when : r.dir + " · " + when);
        TextView note = v.findViewById(R.id.note);
        note.setText(Meta.note(this, r.name));
        // The note row is hidden when Meta has no note for the file name.
        note.setVisibility(note.length() > 0 ? View.VISIBLE : View.GONE);
        ImageView star = v.findViewById(R.id.star);
        star.setImageResource(Meta.starred(this, r.name) ? R.drawable.ic_star : R.drawable.ic_star_off);
        // Reads the current star from Meta at click time rather than from the bound value;
        // notifyDataSetChanged then rebinds the rows so the icon flips.
        star.setOnClickListener(x -> {
            Meta.setStarred(this, r.name, !Meta.starred(this, r.name));
            adapter.notifyDataSetChanged();
        });
    }

    private void play(Store.Rec r) {
        // Any earlier player is released first, so at most one MediaPlayer is ever open.
        closePlayer();
        MediaPlayer p = new MediaPlayer();
        try {
            p.setDataSource(this, r.uri);
            // prepare() blocks until the file is ready; on any failure the new player is released,
            // a toast is shown, and the player panel stays hidden because closePlayer already hid
            // it.
            p.prepare();
        } catch (Exception e) {
            p.release();
            Toast.makeText(this, "Nahrávku nejde přehrát", Toast.LENGTH_LONG).show();
            return;
        }
        // mp is assigned only after prepare succeeds, so the controls never see an unprepared
        // player.
        mp = p;
        ((TextView) findViewById(R.id.playerTitle)).setText(title(r));
        ((Button) findViewById(R.id.btnPlay)).setText("Přehrát");
        seek.setMax(p.getDuration());
        seek.setProgress(0);
        LinearLayout marks = findViewById(R.id.marks);
        marks.removeAllViews();
        // Marks are looked up by the stamp of the recording's start, the same key Store.remove
        // clears; each mark is milliseconds from the start, so 65,000 makes a button "1:05" that
        // seeks to 65,000.
        for (long m : Marks.get(this, Store.stamp(r.start))) {
            Button b = new Button(this);
            b.setText(mss(m));
            b.setOnClickListener(v -> mp.seekTo((int) m));
            marks.addView(b);
        }
        show(R.id.player, true);
    }

    private void closePlayer() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        show(R.id.player, false);
    }

    private void edit(Store.Rec r) {
        EditText e = new EditText(this);
        e.setHint("Poznámka");
        e.setText(Meta.note(this, r.name));
        new AlertDialog.Builder(this)
                .setTitle(title(r))
                .setView(e)
                .setPositiveButton("Uložit", (d, w) -> {
                    // The note is saved as typed, even when empty, and reload rebinds the row so
                    // the change shows.
                    Meta.setNote(this, r.name, e.getText().toString());
                    reload();
                })
                .setNeutralButton("Smazat", (d, w) -> new AlertDialog.Builder(this)
                        .setMessage("Smazat nahrávku i s poznámkou a značkami?")
                        .setPositiveButton("Smazat", (d2, w2) -> {
                            // Store.remove deletes the media entry together with its marks and its
                            // note.
                            Store.remove(this, r);
                            reload();
                        })
                        .setNegativeButton("Zrušit", null)
                        .show())
                .setNegativeButton("Zrušit", null)
                .show();
    }
}
