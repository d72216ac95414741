/*
 * Simulates the device for the plug-in tests. An in-process PlayStore answers the billing bind
 * intent, a local receipt server is started, and AndroidPlugin is set up so its StorePlugin binds.
 * Tests then drive the store and read what reached Unity through awaitMessage, which polls the
 * shared UnityPlayer.messages list. The caller must stop receiptServer when done.
 */
package com.dralanix.uniwebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;

import receipt.ReceiptServer;

/** The device's part: the store bound for StorePlugin's bind intent, the receipt server, the game's activity. */
public class PluginHost {
    final Application app = RuntimeEnvironment.getApplication();
    final PlayStore store = new PlayStore(app);
    final ReceiptServer receiptServer;
    final ActivityController<AndroidPlugin> controller;
    final AndroidPlugin activity;

    PluginHost() throws IOException {
        // The message list is static and shared by every test, so it is emptied for each new host;
        // otherwise an old message could satisfy awaitMessage.
        UnityPlayer.messages.clear();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Registered before the activity is built, because the activity's onCreate binds with this
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", PlayStore.class.getName()), store);
        receiptServer = new ReceiptServer();
        controller = Robolectric.buildActivity(AndroidPlugin.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store's purchase screen closes: its result goes back to the activity that asked for it. */
    void returnPurchaseResult() {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Passes back the request code the activity used, and as data the next started activity
        // intent, which is expected to be the purchase intent from PlayStore's PendingIntent,
        // carrying the purchase data and signature.
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(app).getNextStartedActivity());
    }

    /** Waits for the game's scripts to receive gameObject.method and answers its message. */
    public static String awaitMessage(String gameObjectMethod) throws InterruptedException {
        String prefix = gameObjectMethod + ": ";
        // Polls up to 2000 times with a 10 ms sleep, about 20 seconds, and idles the main looper
        // on each pass so posted callbacks run.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                for (String line : UnityPlayer.messages) {
                    if (line.startsWith(prefix)) {
                        return line.substring(prefix.length());
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + gameObjectMethod + " in " + UnityPlayer.messages);
    }
}
