/*
 * Drives MainActivity in Robolectric over recordings written straight through Store, with marks
 * and notes set through Marks and Meta. It checks the list rows and the kept star, the player's
 * mark buttons and seeking, deletion through both dialogs, the dictaphone button, and the
 * accessibility setup button. Host.setup runs before each test.
 */
package cz.daltabex.hovory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fixed start in milliseconds; the memo at T + 60,000 is newer, so it sorts above the call.
     */
    private static final long T = 1_700_000_000_000L;
    private Application app;

    @Before
    public void host() {
        app = Host.setup();
    }

    /**
     * Creates a pending entry under a throwaway name and then finishes it under the real one, the
     * same two steps a recording goes through.
     */
    private static String save(Application app, String name) {
        Store.finish(app, Store.createPending(app, "x"), name);
        return name;
    }

    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work posted during setup, such as the first reload and the tick.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static View row(MainActivity a, int i) {
        // The child index equals the list position here because the list is short and scrolled to
        // the top.
        return ((ListView) a.findViewById(R.id.list)).getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsRecordingsAndKeepsStar() {
        String call = save(app, Store.fileName(T, true, "+420777123456", "Jan Novák"));
        save(app, Store.memoName(T + 60_000));
        Meta.setNote(app, call, "Zavolat zpět");
        MainActivity a = open().get();
        // The memo is newer, so it is row 0 and the call is row 1.
        assertEquals("Diktafon", text(row(a, 0), R.id.title));
        assertEquals("Jan Novák", text(row(a, 1), R.id.title));
        assertEquals("Zavolat zpět", text(row(a, 1), R.id.note));

        row(a, 1).findViewById(R.id.star).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Meta.starred(app, call));
        // A fresh activity binds the rows anew, so this shows the star is read back from Meta and
        // not only flipped in the old view.
        ImageView star = row(open().get(), 1).findViewById(R.id.star);
        assertEquals(R.drawable.ic_star, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playerShowsMarksAndSeeks() {
        save(app, Store.fileName(T, false, "111", null));
        Marks.add(app, Store.stamp(T), 65_000);
        // Added out of order, yet the button at index 1 reads "1:05", so the buttons come in
        // ascending order.
        Marks.add(app, Store.stamp(T), 5_000);
        // Registers a 120-second length for the entry's URI so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Store.list(app).get(0).uri),
                new ShadowMediaPlayer.MediaInfo(120_000, 0));
        MainActivity a = open().get();
        ListView list = a.findViewById(R.id.list);
        list.performItemClick(row(a, 0), 0, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.player).getVisibility());
        LinearLayout marks = a.findViewById(R.id.marks);
        assertEquals(2, marks.getChildCount());
        assertEquals("1:05", ((Button) marks.getChildAt(1)).getText().toString());

        marks.getChildAt(1).performClick();
        // One second lets the tick run, which copies the player's position of 65,000 into the seek
        // bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(65_000, ((SeekBar) a.findViewById(R.id.seek)).getProgress());
    }

    @Test
    public void deleteRemovesRecordingWithMarksAndMeta() {
        String name = save(app, Store.fileName(T, false, "111", null));
        Marks.add(app, Store.stamp(T), 5_000);
        Meta.setNote(app, name, "pozn");
        MainActivity a = open().get();
        ListView list = a.findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, row(a, 0), 0, 0);
        // The neutral button is "Smazat", which opens the confirmation dialog whose positive
        // button deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Store.list(app).isEmpty());
        assertArrayEquals(new long[0], Marks.get(app, Store.stamp(T)));
        assertEquals("", Meta.note(app, name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void dictaphoneButtonRecordsMemo() throws Exception {
        MainActivity a = open().get();
        Host.sound(1500);
        a.findViewById(R.id.btnDict).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.dictTime).getVisibility());
        Host.drain();
        a.findViewById(R.id.btnDict).performClick();
        // Waiting lets the tick hide the timer and lets the reload, hooked to Store.listener in
        // onResume, bring in the new row.
        Host.settle();
        assertEquals(View.GONE, a.findViewById(R.id.dictTime).getVisibility());
        assertEquals("Diktafon", text(row(a, 0), R.id.title));
    }

    @Test
    public void setupShowsAccessibilityButtonWhileServiceIsOff() {
        ActivityController<MainActivity> c = open();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.btnA11y).getVisibility());
        // Listing the service as enabled, then pausing and resuming, makes refreshSetup run again
        // and hide the button.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, RecorderService.class).flattenToString());
        c.pause().resume();
        assertEquals(View.GONE, c.get().findViewById(R.id.btnA11y).getVisibility());
    }
}
