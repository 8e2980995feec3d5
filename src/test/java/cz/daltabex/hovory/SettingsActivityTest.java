/*
 * Drives the settings screen under Robolectric by clicking views found by their label text, then
 * checks through Prefs that each choice is read back: the audio source, the minimum length, and
 * adding, matching, removing and refusing a blank excluded number.
 */
package cz.daltabex.hovory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Returns the first view whose text contains the given string, which TextView matches
     * case-insensitively; out.get(0) throws IndexOutOfBoundsException when nothing matches.
     */
    private static View find(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out.get(0);
    }

    @Test
    public void changesAreReadBackByPrefs() {
        Application app = RuntimeEnvironment.getApplication();
        ViewGroup root = Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.content);
        find(root, "Mikrofon").performClick();
        find(root, "10 s").performClick();
        assertEquals(MediaRecorder.AudioSource.MIC, Prefs.source(app));
        assertEquals(10, Prefs.minSeconds(app));

        // The number field is taken as the second-to-last child of the content view, so this line
        // breaks if the settings layout reorders its last children.
        EditText field = (EditText) root.getChildAt(root.getChildCount() - 2);
        field.setText("+420 777 123 456");
        find(root, "Přidat").performClick();
        assertEquals(Set.of("+420 777 123 456"), Prefs.excluded(app));
        // The bare digits 777123456 still match the stored "+420 777 123 456", so isExcluded does
        // more than compare the exact saved string.
        assertTrue(Prefs.isExcluded(app, "777123456"));
        find(root, "Odebrat").performClick();
        assertTrue(Prefs.excluded(app).isEmpty());

        // Text of a single space must not be stored, so the set stays empty after the click.
        field.setText(" ");
        find(root, "Přidat").performClick();
        assertTrue(Prefs.excluded(app).isEmpty());
    }
}
