/*
 * Runnable that builds a large message toast from its context, text and duration through
 * AppUtils.makeLargeMessageToast when run, publishes it in
 * MainActivity.ToastVisibility.currentToast and shows it when one was made.
 */
package app.core;

import android.content.Context;
import android.widget.Toast;

import org.galletor.ace.MainActivity;

public final class StringToastShowRunnable implements Runnable {

    public final Context context;
    public final String message;
    public final int duration;

    public StringToastShowRunnable(Context context, String message, int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public final void run() {
        // Nothing is built in the constructor; the toast comes from the context as it is at run
        // time.
        Toast toast = AppUtils.makeLargeMessageToast(this.context, this.message, this.duration);
        // The result is stored even when null, so the holder always matches the latest request
        // rather than an older toast.
        MainActivity.ToastVisibility.currentToast = toast;
        if (toast != null) {
            toast.show();
        }
    }
}
