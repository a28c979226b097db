/*
 * Item long-press handler that always returns true, which marks the press as handled so no context
 * menu opens. It holds no state, so the one static instance is shared.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

/** Consumes item long-clicks. */
public final class LongClickConsumer implements AdapterView.OnItemLongClickListener {
    public static final LongClickConsumer instance = new LongClickConsumer();

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        return true;
    }
}
