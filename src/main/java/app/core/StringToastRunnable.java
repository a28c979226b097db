/*
 * Shows a toast with literal text after any visible toast has gone, using the same waiting scheme
 * as the resource-based runnable. The 200 ms first sleep and 100 ms polls block the calling
 * thread. The text is posted to the UI thread through StringToastShowRunnable only when no other
 * toast is pending and the activity is alive.
 */
package app.core;

import android.app.Activity;
import android.content.Context;

import app.util.ErrorLogger;
import org.galletor.ace.MainActivity;

public final class StringToastRunnable implements Runnable
{
    public final Context context;
    public final String message;
    public final int duration;
    
    public StringToastRunnable(final Context context, final String message, final int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }
    
    @Override
    public final void run() {
        final Context context = this.context;
        final String text = this.message;
        final int duration = this.duration;
        try {
            Thread.sleep(200L);
            // Only an InterruptedException is caught inside the loop, where it is printed and
            // polling continues. Any other exception leaves the loop and is reported by the outer
            // handler.
            while (!MainActivity.ToastVisibility.toastPending && MainActivity.ToastVisibility.isToastVisible()) {
                try {
                    if (MainActivity.ToastVisibility.toastPending) {
                        return;
                    }
                    Thread.sleep(100L);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // The toast is skipped if another one became pending during the wait.
            if (!MainActivity.ToastVisibility.toastPending && AppUtils.isActivityAlive(context)) {
                ((Activity)context).runOnUiThread(new StringToastShowRunnable(context, text, duration));
            }
        }
        catch (Exception ex) {
            ErrorLogger.reportError(ex, ErrorLogger.newMessage("MyToast makeText error: "), true);
        }
    }
}
