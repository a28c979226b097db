/*
 * Finds the picture-in-picture texture view, stores it in the activity's pipView field and then
 * schedules the activity's UI task; the field is set before that call.
 */
package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class PipSetupRunnable implements Runnable
{
    public final MainActivity.PipListener owner;
    
    public PipSetupRunnable ( MainActivity.PipListener owner )
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        owner.activity.pipView = owner.activity.findViewById(
                R.id.pipTextureView);
        owner.activity.scheduleUiTask(true, false);
    }
}
