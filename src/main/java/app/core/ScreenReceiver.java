/*
 * Receiver that turns each screen broadcast it gets into one startService call on
 * ScreenOffService.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.galletor.ace.ScreenOffService;

/**
 * Hands every screen on/off broadcast to ScreenOffService as a start intent whose boolean extra
 * "screen_state" is true when the screen went off.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than ACTION_SCREEN_OFF, ACTION_SCREEN_ON included, gives false.
        boolean screenOff = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
        Intent service = new Intent(context, ScreenOffService.class);
        service.putExtra("screen_state", screenOff);
        // Each broadcast starts the service again; a running service gets one more start request.
        context.startService(service);
    }
}
