/*
 * Builds and posts local notifications. An alarm scheduled by Plugins delivers a broadcast to
 * onReceive, which passes the intent's extras to ShowNotification. CreateIntent turns an activity
 * class name into an explicit Intent. CreateNotificationBuilder wraps that Intent in a
 * PendingIntent, uses the app's own icon as the large icon and looks up a drawable by name for the
 * small icon. MatchingBroadCastReceiver reuses the Intent overload of the builder for push
 * messages.
 */
package dorrenex.brilavia.co.jp.dorrenex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmBroadCastReceiver extends BroadcastReceiver {

	/**
	 * Looks the activity up by its fully qualified name through the context's class loader, so the
	 * caller only needs the name as a string. Returns null when no such class can be loaded.
	 */
	public static Intent CreateIntent(Context context, String Name) {
		Class<?> activity;
		try {
			activity = context.getClassLoader().loadClass(Name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return new Intent(context, activity);
	}

	public static NotificationCompat.Builder CreateNotificationBuilder(Context context, String title, String text, String packageName, String imageName, String activityName) {
		Intent intent = AlarmBroadCastReceiver.CreateIntent(context, activityName);
		// REORDER_TO_FRONT brings an existing instance of the activity to the top of its task
		// rather than starting another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return CreateNotificationBuilder(context, title, text, packageName, imageName, intent);
	}

	/**
	 * The large icon is the launcher icon decoded from this app's resources. The small icon is the
	 * drawable called imageName in packageName. Returns null if the package manager cannot find
	 * this app's own info.
	 */
	public static NotificationCompat.Builder CreateNotificationBuilder(Context context, String title, String text, String packageName, String imageName, Intent intent) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo info;
		Bitmap bitmap;
		try {
			info =	pm.getApplicationInfo(context.getPackageName(),
			PackageManager.GET_META_DATA);
			int resourceId = info.icon;
			bitmap = BitmapFactory.decodeResource(context.getResources() , resourceId);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		if (intent.getExtras() != null) {
			Log.d("Unity",intent.getExtras().keySet().toString());
		}
		// The request code is the hash of the intent's URI string. A different target intent
		// usually gets its own PendingIntent. An identical one is reused, and FLAG_UPDATE_CURRENT
		// overwrites its extras with the newest ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
			intent.toUri(0).hashCode(),
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(contentIntent);
		builder.setTicker(text);
		Resources r = context.getResources();
		// getIdentifier returns 0 when packageName has no drawable of that name.
		int drawableID = r.getIdentifier(imageName, "drawable", packageName);
		builder.setSmallIcon(drawableID);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setLargeIcon(bitmap);
		builder.setWhen(System.currentTimeMillis());
		// The notification is dismissed from the shade once it is tapped.
		builder.setAutoCancel(true);
		return builder;
	}

	/**
	 * Reads the extras written by Plugins.scheduleLocalNotification. notificationID arrives as an
	 * int, the hash of the caller's string ID, and defaults to 1234 when it is absent. Posting
	 * with an ID that is already showing replaces that notification.
	 */
	public static void ShowNotification(Context context, Intent intent){
		String title = intent.getStringExtra("title");
		String text = intent.getStringExtra("text");
		String packageName = intent.getStringExtra("packageName");
		String imageName = intent.getStringExtra("imageName");
		String activityName = intent.getStringExtra("activityName");
		int NOTIFICATION_ID = intent.getIntExtra("notificationID", 1234);
		NotificationCompat.Builder builder =  CreateNotificationBuilder(context, title, text, packageName, imageName, activityName);
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 通知を発行する
		notificationManager.notify(NOTIFICATION_ID, builder.build());
		Log.i("Unity", "END sendNotification()");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Everything runs synchronously here, because the alarm intent carries every field the
		// notification needs.
		ShowNotification(context, intent);
	}

}
