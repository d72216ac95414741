/*
 * Runs the game as a Unity activity that owns one StorePlugin. The plugin binds its service when
 * the activity is created and unbinds when it is destroyed, and it receives every activity result,
 * so the purchase screen's answer reaches it.
 */
package com.dralanix.uniwebview;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import jp.co.brilavia.storeplugin.StorePlugin;

public class AndroidPlugin extends UnityPlayerActivity{
    public StorePlugin mStorePlugin;

    /**
     * Casts whatever activity Unity holds as current, and throws ClassCastException if that
     * activity is not this class.
     */
    public static AndroidPlugin getActivity(){
        return (AndroidPlugin)UnityPlayer.currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mStorePlugin=new StorePlugin();
        mStorePlugin.bindService(this);
    }

    @Override
    protected void onDestroy(){
        mStorePlugin.unbindService(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        mStorePlugin.onActivityCallback(requestCode,data,this);
    }
}
