/*
 * Runnable that, when run, hides the activity's epgInfo view with GONE so it no longer takes
 * layout space.
 */
package app.core;

import android.view.View;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public class HideEpgInfoTask implements Runnable {
	public final MainActivity activity;
	public HideEpgInfoTask(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		activity.findViewById(R.id.epgInfo).setVisibility(View.GONE);
	}
}
