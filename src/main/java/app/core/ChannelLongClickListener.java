/*
 * Handles a long press on a channel card by opening channel_menu anchored to the pressed view; the
 * presenter's context must be a MainActivity for the cast.
 */
package app.core;

import android.view.View;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class ChannelLongClickListener
implements View.OnLongClickListener {
    public final ChannelCardPresenter presenter;

    public ChannelLongClickListener(ChannelCardPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final boolean onLongClick(View view) {
        ((MainActivity)this.presenter.context).showChannelMenu(view, R.menu.channel_menu);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
