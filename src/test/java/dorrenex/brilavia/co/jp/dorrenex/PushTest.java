/*
 * Tests push handling by broadcasting the RECEIVE intent the push service would deliver, then
 * reading what NotificationManager and UnityPlayer recorded. A push carries the notification id,
 * title, text, icon and activity to open, plus the challenge's id, user and game mode. The posted
 * notification's tap intent must carry these back with command challenge_accept. Registration is
 * tested by creating GetRegisterIDService and comparing the token Unity receives with the one
 * GoogleCloudMessaging computes.
 */
package dorrenex.brilavia.co.jp.dorrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.dralanix.uniwebview.AndroidPlugin;
import com.dralanix.uniwebview.PluginHost;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    public PushTest() {
        Robolectric.buildActivity(AndroidPlugin.class).setup();
    }

    /**
     * A null messageType or notice leaves that extra out; without message_type,
     * GoogleCloudMessaging reports an ordinary gcm message.
     */
    private void push(String messageType, String notice, String notificationId, String challengeId) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("jp.co.brilavia.chess")
                .putExtra("notificationManagerId", notificationId).putExtra("title", "Challenge").putExtra("text", "A player challenges you.")
                .putExtra("packageName", "jp.co.brilavia.chess").putExtra("imageName", "app_icon")
                .putExtra("activityName", AndroidPlugin.class.getName())
                .putExtra("challenge_id", challengeId).putExtra("user_id", "u3").putExtra("game_mode_name", "blitz");
        if (messageType != null) {
            push.putExtra("message_type", messageType);
        }
        if (notice != null) {
            push.putExtra("brilavia_notice", notice);
        }
        app.sendBroadcast(push);
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // test looks for notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registrationTokenReachesTheNamedGameObjectAndMethod() throws Exception {
        UnityPlayer.messages.clear();
        PushPlugins.GetRegisterID("Push", "OnRegistered", "123456789012");
        Intent started = shadowOf(app).getNextStartedService();
        // Creates the service from the intent that GetRegisterID started, since Robolectric only
        // records started services.
        Robolectric.buildService(GetRegisterIDService.class, started).create();
        // The token depends only on the package and project number, so computing it again gives
        // the same token the service sent.
        String token = GoogleCloudMessaging.getInstance(app).register("123456789012");
        PluginHost.awaitMessage("Push.OnRegistered");
        assertEquals(List.of("Push.OnRegistered: " + token), UnityPlayer.messages);
    }

    @Test
    public void eachNoticePushPostsANotificationThatOpensItsOwnChallenge() {
        // A fresh String equal to "true" but not the same object, so the test passes only if the
        // flag is compared by value.
        push(null, new String("true"), "77", "c9");
        push(null, new String("true"), "78", "c10");
        Intent opens = shadowOf(notifications.getNotification(77).contentIntent).getSavedIntent();
        assertEquals(AndroidPlugin.class.getName(), opens.getComponent().getClassName());
        assertEquals("challenge_accept", opens.getStringExtra("command"));
        assertEquals("c9", opens.getStringExtra("challenge_id"));
        assertEquals("u3", opens.getStringExtra("user_id"));
        assertEquals("blitz", opens.getStringExtra("game_mode_name"));
        // The second push kept its own challenge id, so the two tap intents did not overwrite each
        // other.
        assertEquals("c10", shadowOf(notifications.getNotification(78).contentIntent).getSavedIntent().getStringExtra("challenge_id"));
    }

    @Test
    public void pushesWithoutTheNoticeFlagAndSendErrorAndDeletedMessagesPostNothing() {
        push(null, null, "77", "c9");
        push(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR, new String("true"), "77", "c9");
        push(GoogleCloudMessaging.MESSAGE_TYPE_DELETED, new String("true"), "77", "c9");
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
