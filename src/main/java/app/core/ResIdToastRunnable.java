/*
 * Shows a toast from a string resource once no other toast is visible. It sleeps at least 200 ms,
 * so running it on the UI thread would block that thread. It polls MainActivity.ToastVisibility
 * and gives up if another toast becomes pending. It posts ResIdToastShowRunnable to the UI thread
 * only while the activity is still alive.
 */
package app.core;

import android.app.Activity;
import android.content.Context;

import app.util.ErrorLogger;
import org.galletor.ace.MainActivity;

public final class ResIdToastRunnable implements Runnable
{
    public final Context context;
    public final int resId;
    public final int duration;
    
    public ResIdToastRunnable(final Context context, final int resId, final int duration) {
        this.context = context;
        this.resId = resId;
        this.duration = duration;
    }
    
    @Override
    public final void run() {
        final Context context = this.context;
        final int resId = this.resId;
        final int duration = this.duration;
        try {
            Thread.sleep(200L);
            // Rechecks every 100 ms while a toast is visible. A pending toast ends the wait, and
            // the check below then skips showing this one. An exception during the sleep is
            // printed and the loop keeps polling.
            while (!MainActivity.ToastVisibility.toastPending && MainActivity.ToastVisibility.isToastVisible()) {
                try {
                    if (MainActivity.ToastVisibility.toastPending) {
                        return;
                    }
                    Thread.sleep(100L);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The pending flag is read again here because it can change during the wait, and the
            // cast to Activity needs the context to be one.
            if (!MainActivity.ToastVisibility.toastPending && AppUtils.isActivityAlive(context)) {
                ((Activity)context).runOnUiThread(new ResIdToastShowRunnable(context, resId, duration));
            }
        }
        catch (Exception ex) {
            ErrorLogger.reportError(ex, ErrorLogger.newMessage("MyToast makeText error: "), true);
        }
    }
}
