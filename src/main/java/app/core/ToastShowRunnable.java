/*
 * Runnable that shows a long-duration, large-text toast with the stored message, so that showing
 * it can be posted to the UI thread.
 */
package app.core;

import android.widget.Toast;
import android.content.Context;

public final class ToastShowRunnable implements Runnable
{
    public final Context context;
    public final String message;
    
    public ToastShowRunnable ( Context context, String message )
    {
        this.context = context;
        this.message = message;
    }
    
    @Override
    public final void run ()
    {
        AppUtils.makeLargeMessageToast ( context, message, Toast.LENGTH_LONG ).show ();
    }
}
