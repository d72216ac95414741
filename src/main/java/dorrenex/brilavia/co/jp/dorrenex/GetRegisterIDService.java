/*
 * Gets a GCM registration token in the background and hands it to Unity. PushPlugins.GetRegisterID
 * sets the three static fields and then starts the service. onCreate checks those fields, and
 * register calls gcm.register off the main thread. onPostExecute sends the token to the named game
 * object and method, then stops the service.
 */
package dorrenex.brilavia.co.jp.dorrenex;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GetRegisterIDService extends Service {

    final String PREFERENCES_KEY = "PreferencesFile";
    /**
     * These statics are shared with PushPlugins and must be assigned before the service starts.
     */
    public static SharedPreferences savedValues;
    public static String ProjectNumber = "";
    public static String GameObjectName = "";
    public static String MethodName = "";
    private GoogleCloudMessaging gcm;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If any of the three values is empty, the service logs and stops without registering.
        if(!"".equals(ProjectNumber) && !"".equals(GameObjectName) && !"".equals(MethodName)){
            gcm = GoogleCloudMessaging.getInstance(getBaseContext());
            register();
        } else {
            Log.e("registrationId", "Not Setted");
            stopSelf();
        }
    }

    private void register(){
        new AsyncTask() {
            // The token stays empty when register throws IOException, so Unity receives an empty
            // string on failure.
            String token = "";
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    token = gcm.register(ProjectNumber);
                    Log.i("registrationId", token);
                } catch (IOException e) {
                    Log.i("Registration Error", e.getMessage());
                }
                return true;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs on the main thread after the background work. stopSelf ends the service
                // once the token has been delivered.
                UnityPlayer.UnitySendMessage(GameObjectName,MethodName,token);
                stopSelf();
            }
        }.execute(null, null, null);
    }
}
