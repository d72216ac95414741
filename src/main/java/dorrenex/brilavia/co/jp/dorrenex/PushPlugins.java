/*
 * Unity entry point for requesting a push registration token. It stores the callback target and
 * project number in GetRegisterIDService's statics and then starts the service. The token comes
 * back later through UnitySendMessage.
 */
package dorrenex.brilavia.co.jp.dorrenex;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class PushPlugins {

    public static void GetRegisterID(String gameObjectName, String methodName, String projectNumber){
        Activity activity = UnityPlayer.currentActivity;
        GetRegisterIDService.GameObjectName = gameObjectName;
        GetRegisterIDService.MethodName = methodName;
        GetRegisterIDService.ProjectNumber = projectNumber;
        activity.startService(new Intent(activity, GetRegisterIDService.class));
    }

}
