package app.core;

import android.view.View;

import org.galletor.ace.MainActivity;

public final class LongClickToggleListener implements View.OnLongClickListener {
    public LongClickToggleListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final MainActivity activity;

    @Override
    public final boolean onLongClick(View view) {
        MainActivity mainActivity = this.activity;
        // Passes true when pipView is not VISIBLE. Returning true consumes the long click.
        mainActivity.scheduleUiTask(mainActivity.pipView.getVisibility() != View.VISIBLE, false);
        return true;
    }
}
