/*
 * Runnable that keeps a context, a string resource id and a duration and builds the toast only
 * when run, through AppUtils.makeLargeToast, then publishes it in
 * MainActivity.ToastVisibility.currentToast.
 */
package app.core;

import android.content.Context;
import android.widget.Toast;

import org.galletor.ace.MainActivity;

/**
 * Builds and shows a large toast when run. The toast is recorded as MainActivity's current toast
 * before the null check, so a null result replaces the previous reference too.
 */
public final class ResIdToastShowRunnable implements Runnable {
    public final Context context;
    public final int resId;
    public final int duration;

    public ResIdToastShowRunnable(Context context, int resId, int duration) {
        this.context = context;
        this.resId = resId;
        this.duration = duration;
    }

    @Override
    public final void run() {
        // Built at run time, so the resource is resolved with the context as it is when the task
        // runs.
        Toast largeToast = AppUtils.makeLargeToast(this.context, this.resId, this.duration);
        MainActivity.ToastVisibility.currentToast = largeToast;
        if (largeToast != null) {
            largeToast.show();
        }
    }
}
