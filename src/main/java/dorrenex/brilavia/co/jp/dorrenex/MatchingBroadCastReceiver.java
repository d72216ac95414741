/*
 * Handles incoming GCM broadcasts and turns qualifying data messages into notifications. A message
 * qualifies only when brilavia_notice is the string "true". Its challenge fields are copied into a
 * new extras bundle tagged with the command "challenge_accept", addressed to the activity named in
 * the payload. The notification is built by AlarmBroadCastReceiver.CreateNotificationBuilder and
 * posted under notificationManagerId. Any exception is caught and logged, and then no notification
 * is posted; a missing bundle or a non-numeric ID are examples.
 */
package dorrenex.brilavia.co.jp.dorrenex;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class MatchingBroadCastReceiver extends BroadcastReceiver {
    String TAG = "MatchingBroadCastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // getMessageType sorts the intent into send error, deleted or message. Any other type
            // matches no branch and is ignored silently.
            String messageType = gcm.getMessageType(intent);
            Bundle bundle = intent.getExtras();

            if (!bundle.isEmpty()) {
                if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR)) {
                    Log.d(TAG, "MESSAGE_TYPE_SEND_ERROR：" + bundle.toString());
                } else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_DELETED)) {
                    Log.d(TAG, "MESSAGE_TYPE_DELETED：" + bundle.toString());
                } else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
                    Log.d(TAG, "MESSAGE_TYPE_MESSAGE：" + bundle.toString());
                    // The flag is compared as a string, so a missing key or any value other than
                    // "true" is logged and dropped.
                    if(!"true".equals(bundle.getString("brilavia_notice"))){
                        Log.d(TAG, "Bundles must contain  { brilavia_notice: true }");
                    } else {
                        String text = bundle.getString("text");
                        String packageName = bundle.getString("packageName");
                        String imageName = bundle.getString("imageName");
                        String activityName = bundle.getString("activityName");
                        String title = bundle.getString("title");
                        String notificationID = bundle.getString("notificationManagerId");
                        // Only these four entries reach the activity. The title, text and icon
                        // fields are used solely for display.
                        Bundle push_bundle = new Bundle();
                        push_bundle.putString("command", "challenge_accept");
                        push_bundle.putString("challenge_id", bundle.getString("challenge_id"));
                        push_bundle.putString("user_id", bundle.getString("user_id"));
                        push_bundle.putString("game_mode_name", bundle.getString("game_mode_name"));
                        Intent intent_alarm = AlarmBroadCastReceiver.CreateIntent(context, activityName);
                        // SINGLE_TOP delivers the intent to an instance already on top through
                        // onNewIntent instead of creating a new one.
                        intent_alarm.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );
                        intent_alarm.putExtras(push_bundle);
                        Log.d(TAG, "BUNDLE：" + push_bundle.toString());
                        NotificationCompat.Builder builder =  AlarmBroadCastReceiver
                        .CreateNotificationBuilder(context, title, text, packageName, imageName, intent_alarm);
                        NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // 通知を発行する
                        notificationManager.notify(Integer.parseInt(notificationID), builder.build());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

}
