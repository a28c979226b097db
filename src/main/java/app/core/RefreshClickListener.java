/*
 * Click handler that calls showBrowsingLayout(true, null) on the main activity.
 */
package app.core;

import android.view.View;

import org.galletor.ace.MainActivity;

public final class RefreshClickListener implements View.OnClickListener {
    public RefreshClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        this.activity.showBrowsingLayout(true, null);
    }
}
