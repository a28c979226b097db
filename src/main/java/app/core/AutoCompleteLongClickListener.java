/*
 * Opens an AutoCompleteTextView's suggestion drop-down on a long press, but only when its adapter
 * exists and holds at least one item. The long press is reported as handled either way, so an
 * empty or adapter-less field does nothing more on a long press.
 */
package app.core;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;


public final class AutoCompleteLongClickListener implements View.OnLongClickListener {
    public final AutoCompleteTextView view;

    public AutoCompleteLongClickListener(AutoCompleteTextView autoCompleteTextView) {
        this.view = autoCompleteTextView;
    }

    @Override
    public final boolean onLongClick(View view) {
        AutoCompleteTextView autoCompleteTextView = this.view;
        ListAdapter adapter = autoCompleteTextView.getAdapter();
        boolean hasItems = (adapter != null && adapter.getCount() > 0);
        if (hasItems) {
            autoCompleteTextView.showDropDown();
        }
        return true;
    }
}
