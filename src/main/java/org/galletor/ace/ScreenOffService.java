/*
 * Bound service that keeps a ScreenReceiver registered for screen-on and screen-off broadcasts
 * from onCreate until onDestroy. Each start command reads a "screen_state" boolean, and on
 * screen-off it shuts the app down through the attached Marker, if one is set. LocalBinder hands
 * bound clients this instance.
 */
package org.galletor.ace;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.core.Marker;
import app.core.AppUtils;
import app.core.ScreenReceiver;
import app.core.AppState;
import app.util.ErrorLogger;

public class ScreenOffService extends Service {

    public BroadcastReceiver screenReceiver = null;
    public final IBinder binder = new LocalBinder();
    public Marker activity;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (binder == null || !binder.isBinderAlive())
            return START_REDELIVER_INTENT;

        boolean screenOff = false;
        // Any failure reading the extra is logged and treated as screen on, because screenOff
        // keeps its false default.
        try {
            screenOff = intent.getBooleanExtra("screen_state", false);
        } catch(Exception ex) {
            ErrorLogger.logError(ex, ErrorLogger.newMessage("Error starting ScreenOff service: "), true);
        }
        if (!screenOff) {
            AppUtils.logMessage(true, "Screen on");
        } else {
            AppUtils.logMessage(true, "Screen off");
            try {
                if (activity != null) {
                    // If the attached Marker is not a MainActivity, the cast throws, the exception
                    // is caught below, and nothing is shut down.
                    MainActivity mainActivity = (MainActivity) activity;
                    AppUtils.logMessage(true, "Device screen off detected, shutting down...");
                    AppState.running = false;
                    AppState.screenOffExit = true;
                    mainActivity.finishAffinity();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Returned on every path, so the system restarts the service if it is killed and
        // redelivers the last intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenIntentFilter);
    }

    @Override
    public void onDestroy() {
        Log.i("ScreenOnOff","Service distroy");
        if (screenReceiver != null)
            unregisterReceiver(screenReceiver);
    }

    public class LocalBinder extends Binder {
        public ScreenOffService getService() {
            return ScreenOffService.this;
        }
    }
}
