/*
 * Saves five recordings through Store's pending-then-finish steps and checks that Store.list reads
 * back the direction, the party and the start time from each name; it skips the file not named by
 * Store.fileName and the one left pending.
 */
package cz.daltabex.hovory;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test
    public void namesAreReadBack() {
        Application app = Host.setup();
        long t = 1_700_000_000_000L;
        Store.finish(app, Store.createPending(app, "a"), Store.fileName(t, true, "+420111", "Jan/Novák"));
        Store.finish(app, Store.createPending(app, "b"), Store.fileName(t + 1000, false, "+420222", ""));
        Store.finish(app, Store.createPending(app, "c"), Store.fileName(t + 2000, false, null, null));
        Store.finish(app, Store.createPending(app, "d"), "cizí soubor.m4a");
        Store.createPending(app, "nedokončená");

        List<Store.Rec> recs = Store.list(app);
        assertEquals(3, recs.size());
        assertEquals(Store.OUT + "||" + (t + 2000), recs.get(0).dir + "|" + recs.get(0).who + "|" + recs.get(0).start);
        assertEquals(Store.OUT + "|+420222|" + (t + 1000), recs.get(1).dir + "|" + recs.get(1).who + "|" + recs.get(1).start);
        // The list is ordered newest start first, a true flag comes back as IN and false as OUT,
        // an empty or null party gives an empty who, and the slash in "Jan/Novák" returns as an
        // underscore.
        assertEquals(Store.IN + "|Jan_Novák|" + t, recs.get(2).dir + "|" + recs.get(2).who + "|" + recs.get(2).start);
    }
}
