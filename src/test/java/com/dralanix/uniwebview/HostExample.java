/*
 * Walks the plug-in through one session the way the game uses it: a product query and an unpaid
 * purchase through the store, a local notification whose alarm is fired by hand, and push
 * registration. It then prints how many messages reached Unity, plus the title and text of each
 * posted notification. It asserts nothing itself, but each awaited message throws AssertionError
 * if it never arrives.
 */
package com.dralanix.uniwebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import dorrenex.brilavia.co.jp.dorrenex.GetRegisterIDService;
import dorrenex.brilavia.co.jp.dorrenex.Plugins;
import dorrenex.brilavia.co.jp.dorrenex.PushPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The plug-in as the game uses it: run with mvn -q test -Dtest=HostExample */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        PluginHost host = new PluginHost();

        // The store: what Unity's scripts call on StorePluginObject.
        StorePluginObject store = new StorePluginObject();
        store.Initialize("Store", "player-1", host.receiptServer.url());
        store.GetProduct("[{\"product_id\":\"coins_100\",\"product_type\":\"inapp\"},{\"product_id\":\"premium_month\",\"product_type\":\"subs\"}]");
        // The query answers asynchronously, so awaitMessage idles the main looper until the
        // success message shows up.
        PluginHost.awaitMessage("Store.CallFromSKRequestSuccess");
        store.Purchase("coins_100");
        // Nothing has called pay, so PlayStore answers this purchase as canceled.
        PluginHost.awaitMessage("Store.CallFromPaymentTransactionCancel");

        // A local notification, and its alarm going off.
        Plugins.scheduleLocalNotification("Your move", "Your opponent has moved.", System.currentTimeMillis() / 1000 + 60,
                "move", "jp.co.brilavia.chess", "app_icon", AndroidPlugin.class.getName());
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        // Sends the alarm's pending intent now instead of waiting the 60 seconds; idling the
        // looper then delivers it.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Push registration.
        PushPlugins.GetRegisterID("Push", "OnRegistered", "123456789012");
        // Robolectric records started services but does not run them, so the registration service
        // is created directly.
        Robolectric.buildService(GetRegisterIDService.class).create();
        PluginHost.awaitMessage("Push.OnRegistered");

        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        System.out.println("Messages that reached Unity: " + UnityPlayer.messages.size());
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        host.receiptServer.stop();
    }
}
