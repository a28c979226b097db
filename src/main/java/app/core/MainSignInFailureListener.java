/*
 * Play services task failure callback for sign-in that shows the activity's sign-in reminder
 * toast; the exception itself is not logged or shown.
 */
package app.core;

import com.google.android.gms.tasks.OnFailureListener;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class MainSignInFailureListener implements OnFailureListener
{
    public final MainActivity activity;
    
    public MainSignInFailureListener ( MainActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void onFailure ( Exception e )
    {
        MainActivity activity = this.activity;
        activity.showToastText ( activity.getString ( R.string.toast_sign_in_reminder ), true, true );
    }
}
