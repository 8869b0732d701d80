package com.elderex.indoorlocation.implementation;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.elderex.indoorlocation.ElderexIndoorLocationManager;
import com.elderex.indoorlocation.service.ElderexIndoorLocationService;
import com.elderex.obfuscated.IndoorLocationManager;

/**
 * Holds the app context, the shared core manager, preferences and the service binding state. Every
 * construction overwrites the static instance.
 */
public class ElderexIndoorLocationSDK extends com.elderex.indoorlocation.ElderexIndoorLocationSDK
{
    public Context context;
    private static ElderexIndoorLocationSDK instance = null;

    /**
     * Returns the ElderexIndoorLocationSDK instance created previously.
     * @param context Context of Activity or Application class in which the method is called
     * @return ElderexIndoorLocationSDK singleton. Null if getSharedInstance returns null.
     */
    public static ElderexIndoorLocationSDK obtainInstance(Context context) {
        // Returns the static field set by the last constructor call, not the object that
        // getSharedInstance returned.
        if (getSharedInstance(context) == null) {
            return null;
        }
        return instance;
    }

    public IndoorLocationManager sdkCore;
    public SharedPreferences preferences;

    public ElderexIndoorLocationSDK(Context context)
    {
        this.context = context;

    	// On a freshly constructed object sdkCore is always null here, so the shared core is
    	// always fetched.
    	if(sdkCore == null) {
    		sdkCore = IndoorLocationManager.getInstance(this.context);
    	}

        // The service reads its automatic-restart flag from this same preferences file.
        this.preferences = this.context.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", Context.MODE_PRIVATE);
        instance = this;
    }

    @Override
    public ElderexIndoorLocationManager getIndoorLocationManager() {
        return ElderexIndoorLocationManager.getInstance(this.sdkCore);
    }

    /**
     * Alarm delay used by the service after its task is removed: 30000 ms, or 30 s.
     */
    private static int restartDelayMs = 30000;
    public static int getRestartDelay() {
        return restartDelayMs;
    }

    public boolean serviceBound = false;
    public ElderexIndoorLocationService locationService;

    @Override
    public void release(Context context){
        // unbind only if the service is currently bound
        if(serviceBound)
        {
            context.unbindService(this.serviceConnection);
            serviceBound = false;
        }
    }

    /** Connection to the service class **/
    public ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ElderexIndoorLocationService.LocationBinder localBinder;
            // bound to the service: cast the IBinder and get the service instance
            localBinder = (ElderexIndoorLocationService.LocationBinder) service;
            // This cast needs the in-process LocationBinder that the service's onBind returns.
            locationService = localBinder.outerService;
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            locationService = null;

            // While locationService is null, the service's restart runnable keeps polling.
            serviceBound = false;
        }
    };
}
