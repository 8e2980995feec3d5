/*
 * Checks that Marks.get skips a stored piece that is not a number and returns the rest in
 * ascending order.
 */
package cz.daltabex.hovory;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarksTest {
    @Test
    public void unreadablePiecesAreSkipped() {
        Application app = RuntimeEnvironment.getApplication();
        // Written straight into the "marks" preferences under key "k", bypassing Marks.add.
        app.getSharedPreferences("marks", 0).edit().putString("k", "500,x,200").apply();
        assertArrayEquals(new long[]{200, 500}, Marks.get(app, "k"));
    }
}
