/*
 * Checks local notifications from Plugins. Scheduling sets an RTC alarm, and sending that alarm's
 * pending intent posts a notification with the given title, text and app icon, plus a tap intent
 * for the named activity. Cancelling removes only the matching alarm. Both the notification and
 * the alarm's request code are keyed by the hashCode of the notification id.
 */
package dorrenex.brilavia.co.jp.dorrenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.dralanix.uniwebview.AndroidPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    public NotificationTest() {
        // Sets up the game activity first, making it UnityPlayer.currentActivity before any test
        // schedules.
        Robolectric.buildActivity(AndroidPlugin.class).setup();
    }

    private void schedule(String notificationID) {
        Plugins.scheduleLocalNotification("Your move", "Your opponent has moved.", 2000000000L, notificationID,
                "jp.co.brilavia.chess", "app_icon", AndroidPlugin.class.getName());
    }

    @Test
    public void scheduledAlarmPostsTheNotificationThatOpensTheActivity() throws Exception {
        schedule("move");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger time is passed in seconds and scheduled in milliseconds: 2000000000 s
        // becomes 2000000000000 ms.
        assertEquals(2000000000000L, alarm.triggerAtTime);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("move".hashCode());
        assertEquals("Your move", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your opponent has moved.", notification.extras.getString(Notification.EXTRA_TEXT));
        // For the name app_icon, the notification is expected to carry the application's own icon.
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertEquals(AndroidPlugin.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cancelRemovesOnlyThatNotificationsAlarm() {
        schedule("move");
        schedule("daily");
        Plugins.cancelLocalNotification("move");
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        // The alarm that remains is the one whose request code is the hash of "daily".
        assertEquals("daily".hashCode(), shadowOf(left.get(0).operation).getRequestCode());
    }
}
