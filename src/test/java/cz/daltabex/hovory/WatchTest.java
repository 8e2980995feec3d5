/*
 * Checks that an off-hook phone state posts notification 4 while RecorderService is absent from
 * the enabled accessibility services, and posts nothing once it is listed there.
 */
package cz.daltabex.hovory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    @Test
    public void warnsOnlyWhileServiceIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Host.phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertNotNull(shadowOf(nm).getNotification(4));

        // Cancelling first lets the later null check show that the second off-hook event posted
        // nothing new.
        nm.cancelAll();
        // The colon-separated value lists another service first, so the check has to find
        // RecorderService's short component name anywhere in the list.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.Svc:" + new ComponentName(app, RecorderService.class).flattenToShortString());
        Host.phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertNull(shadowOf(nm).getNotification(4));
    }
}
