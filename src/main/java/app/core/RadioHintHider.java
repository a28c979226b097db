/*
 * Hides the EPG layout; just before, when showHint is set and the EPG layout is on screen while
 * the channel list is not, it shows the press-back radio toast.
 */
package app.core;

import android.view.View;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class RadioHintHider implements Runnable {

    public final MainActivity activity;
    public final boolean showHint;

    public RadioHintHider(MainActivity activity, boolean showHint) {
        this.activity = activity;
        this.showHint = showHint;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (showHint && activity.epgLayout.isShown() && !activity.channelList.isShown()) {
            activity.showToast(R.string.toast_radio_press_back, false, false);
        }
        activity.epgLayout.setVisibility(View.GONE);
    }
}
