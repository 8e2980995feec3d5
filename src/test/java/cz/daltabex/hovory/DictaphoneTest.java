/*
 * Records two memos through Dictaphone while Host's microphone gives 1.5 s and then 0.5 s of
 * sound. The first must be stored under Store.memoName of its start, and the second, being under
 * one second, must add nothing.
 */
package cz.daltabex.hovory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictaphoneTest {
    @Test
    public void memoIsSavedUnlessUnderOneSecond() throws Exception {
        Application app = Host.setup();
        Host.sound(1500);
        Dictaphone.start(app);
        long start = Dictaphone.startedAt();
        Host.drain();
        Dictaphone.stop(app);
        // Waits for the recorder's thread and runs its leftover main-thread work, so Store.list
        // sees the finished entry.
        Host.settle();
        List<Store.Rec> recs = Store.list(app);
        assertEquals(1, recs.size());
        assertEquals(Store.memoName(start), recs.get(0).name);

        Host.sound(500);
        Dictaphone.start(app);
        Host.drain();
        Dictaphone.stop(app);
        Host.settle();
        assertEquals(1, Store.list(app).size());
    }
}
