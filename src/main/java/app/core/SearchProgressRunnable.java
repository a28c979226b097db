package app.core;

import android.view.View;
import android.app.Activity;

import org.galletor.ace.AceSearchActivity;
import org.galletor.ace.R;

public final class SearchProgressRunnable implements Runnable {
    public final AceSearchActivity activity;
    public final String text;

    public SearchProgressRunnable(AceSearchActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        String text = this.text;
        // Only ever shows the progress bar. Empty text leaves it as it is and never
        // hides it.
        if (!text.isEmpty()) {
            activity.findViewById(R.id.searchPB).setVisibility(View.VISIBLE);
        }
    }
}
