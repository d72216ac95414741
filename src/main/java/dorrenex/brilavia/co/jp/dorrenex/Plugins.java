/*
 * Static helpers, called from Unity, that schedule and cancel local notifications through
 * AlarmManager. Each alarm is a broadcast PendingIntent aimed at AlarmBroadCastReceiver. Its
 * request code is the hash of the caller's string notification ID, so cancelling with the same ID
 * matches the scheduled alarm.
 */
package dorrenex.brilavia.co.jp.dorrenex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Plugins {

	private static Intent GetIntent() {
		Context context =  UnityPlayer.currentActivity.getApplicationContext();
		return new Intent(context, AlarmBroadCastReceiver.class);
	}

	private static PendingIntent getPendingIntent(String notificationID) {
		return getPendingIntent(notificationID ,GetIntent());
	}

	/**
	 * FLAG_UPDATE_CURRENT makes rescheduling under the same ID replace the stored extras rather
	 * than keep the old ones.
	 */
	private static PendingIntent getPendingIntent(String notificationID, Intent intent) {
		Context context =  UnityPlayer.currentActivity.getApplicationContext();
		return PendingIntent.getBroadcast(
			context,
			notificationID.hashCode(),
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void cancelLocalNotification(String notificationID) {
		AlarmManager alarmManager =
			(AlarmManager)UnityPlayer.currentActivity.getApplicationContext()
			.getSystemService(Context.ALARM_SERVICE);
		// The intent here has no extras, yet it still matches. PendingIntent matching ignores
		// extras, and the component and request code are the same as when scheduled.
		alarmManager.cancel(getPendingIntent(notificationID));
	}


	public static void scheduleLocalNotification(String title, String text, long unixTime, String notificationID, String packageName,String imageName, String className) {
		Log.i("Unity","Scedule" +unixTime);
		Context context =  UnityPlayer.currentActivity.getApplicationContext();
		Intent intent = GetIntent();
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("packageName", packageName);
		intent.putExtra("imageName", imageName);
		intent.putExtra("activityName", className);
		// Stored as the int hash, which ShowNotification uses as the notification ID.
		intent.putExtra("notificationID", notificationID.hashCode());

		AlarmManager alarmManager
			= (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    // unixTime is in seconds and is converted to milliseconds, so 1700000000 becomes
	    // 1700000000000. RTC does not wake the device, and setting the same PendingIntent again
	    // replaces the earlier alarm.
	    alarmManager.set( AlarmManager.RTC,
				unixTime * 1000,
				getPendingIntent(notificationID,intent));
	}

}
