/*
 * The start: runs the app with Robolectric as its host (mvn -B -q test -Dtest=Start). Registers the
 * media provider stand-in, gives the microphone a sound and the encoder a config, connects
 * RecorderService and, with -Dcall=NUMBER, plays it one incoming call of four seconds; then opens
 * MainActivity, prints each row of its list and writes a picture of the screen to target/main.png.
 */
package cz.daltabex.hovory;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        Host.setup();
        Robolectric.setupService(RecorderService.class).onServiceConnected();
        String number = System.getProperty("call", "");
        if (!number.isEmpty()) Host.call(number, 4000, () -> {});

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.findViewById(R.id.list);
        System.out.println("Nahrávky: " + list.getCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.title) + " | " + text(row, R.id.time)
                    + " | " + text(row, R.id.note));
        }
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Obrazovka: target/main.png");
    }
}
