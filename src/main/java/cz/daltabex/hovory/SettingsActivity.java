/*
 * The settings screen: one plain control for each setting that RecorderService and Dictaphone
 * read, built in code into "content", each showing Prefs' current value and writing through
 * Prefs.sp, then the excluded numbers with a field to add one and a button to remove each.
 */
package cz.daltabex.hovory;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Set;

/** Nastavení nahrávání. */
public class SettingsActivity extends Activity {
    /**
     * Container from the layout; every control is appended to it in the order onCreate builds
     * them.
     */
    private LinearLayout content;
    /**
     * Holds the rows of excluded numbers; showNumbers rebuilds it, and it is added before the
     * input field so the list sits above it.
     */
    private LinearLayout numbers;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        content = findViewById(R.id.content);

        // The values are MediaRecorder audio source constants, paired by index with the names that
        // follow, so both lists must keep the same order and length.
        choice("Zdroj zvuku", "source", Prefs.source(this),
                new int[]{MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC,
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        MediaRecorder.AudioSource.VOICE_CALL, MediaRecorder.AudioSource.CAMCORDER},
                "Rozpoznávání řeči (výchozí)", "Mikrofon", "Internetový hovor",
                "Hovor (obě strany)", "Kamera");
        // Stored as whole decibels under "gainDb"; for example, tapping "12 dB" writes 12.
        choice("Zesílení", "gainDb", Prefs.gainDb(this), new int[]{0, 6, 12, 21, 30},
                "0 dB", "6 dB", "12 dB", "21 dB", "30 dB");
        toggle("Automatická úroveň hlasitosti", "autoLevel", Prefs.autoLevel(this));
        toggle("Režim pro Samsung", "samsungMode", Prefs.samsungMode(this));
        toggle("Značka zatřesením telefonu", "shakeMark", Prefs.shakeMark(this));
        // 0 means every call is saved, whatever its length.
        choice("Nejkratší ukládaný hovor", "minSeconds", Prefs.minSeconds(this),
                new int[]{0, 5, 10, 30}, "Ukládat všechny", "5 s", "10 s", "30 s");
        // 0 means nothing is deleted, since Store.purge returns at once for 0 or less.
        choice("Mazat nahrávky starší než", "keepDays", Prefs.keepDays(this),
                new int[]{0, 7, 30, 90, 365}, "Nemazat", "7 dní", "30 dní", "90 dní", "rok");

        label("Nenahrávaná čísla");
        numbers = new LinearLayout(this);
        numbers.setOrientation(LinearLayout.VERTICAL);
        content.addView(numbers);
        EditText field = new EditText(this);
        field.setHint("Telefonní číslo");
        field.setInputType(InputType.TYPE_CLASS_PHONE);
        content.addView(field);
        Button add = new Button(this);
        add.setText("Přidat");
        add.setOnClickListener(v -> {
            String n = field.getText().toString().trim();
            // Prázdné číslo nebo text bez číslic se nepřidá.
            if (Prefs.key(n).isEmpty()) return;
            // The number is stored as typed and trimmed, not in its key form; adding the same text
            // twice leaves a single entry because it is a set.
            Set<String> set = Prefs.excluded(this);
            set.add(n);
            Prefs.setExcluded(this, set);
            field.setText("");
            // Redraws the list so the new number appears with its own remove button.
            showNumbers();
        });
        content.addView(add);
        showNumbers();
    }

    /**
     * Clears and rebuilds every row on each change, in the set's iteration order.
     */
    private void showNumbers() {
        numbers.removeAllViews();
        for (String n : Prefs.excluded(this)) {
            LinearLayout row = new LinearLayout(this);
            TextView t = new TextView(this);
            t.setText(n);
            // Zero width with weight 1 lets the number take all the space left beside the button.
            row.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button del = new Button(this);
            del.setText("Odebrat");
            // Removes exactly the stored text n and writes the set back through Prefs.setExcluded.
            del.setOnClickListener(v -> {
                Set<String> set = Prefs.excluded(this);
                set.remove(n);
                Prefs.setExcluded(this, set);
                showNumbers();
            });
            row.addView(del);
            numbers.addView(row);
        }
    }

    private void label(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(18);
        t.setPadding(0, 32, 0, 8);
        content.addView(t);
    }

    private void toggle(String text, String key, boolean on) {
        Switch s = new Switch(this);
        s.setText(text);
        s.setChecked(on);
        s.setOnCheckedChangeListener((b, v) -> Prefs.sp(this).edit().putBoolean(key, v).apply());
        content.addView(s);
    }

    /**
     * The names are paired with the values by index, so names needs at least as many entries as
     * values; if current matches no value, no button starts checked.
     */
    private void choice(String title, String key, int current, int[] values, String... names) {
        label(title);
        RadioGroup g = new RadioGroup(this);
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            RadioButton b = new RadioButton(this);
            // RadioGroup.check works by view id, so each button needs its own id; without one they
            // would all share NO_ID.
            b.setId(View.generateViewId());
            b.setText(names[i]);
            // The preference is written from each button's click and not from a group listener, so
            // the g.check call below, which sets the start value, writes nothing.
            b.setOnClickListener(v -> Prefs.sp(this).edit().putInt(key, value).apply());
            g.addView(b);
            if (value == current) g.check(b.getId());
        }
        content.addView(g);
    }
}
