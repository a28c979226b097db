/*
 * Toggles an AutoCompleteTextView's suggestion list on each click. Opening hides the soft
 * keyboard, and closing shows it again. dropdownShown carries the open or closed state from one
 * click to the next.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.galletor.ace.MainActivity;

public class DropdownToggleListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AutoCompleteTextView dropdownView;
    /**
     * Tracks only what this listener did; it does not change when the list closes some other way.
     */
    public boolean dropdownShown;

    public DropdownToggleListener(MainActivity act, AutoCompleteTextView autoCompleteTextView) {
        this.activity = act;
        this.dropdownView = autoCompleteTextView;
        this.dropdownShown = false;
    }

    @Override
    public void onClick(View v) {
        // The list is shown on every click before the branch. The else branch dismisses it again
        // when it was open or the adapter is null or empty.
        this.dropdownView.showDropDown();
        ListAdapter adapter = dropdownView.getAdapter();
        boolean hasItems = adapter != null && adapter.getCount() > 0;
        // The list opens only when it is marked closed and the adapter has at least one item. A
        // click with zero items always takes the closing path and resets the flag.
        if (!this.dropdownShown && hasItems) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(this.dropdownView.getWindowToken(), 0);
            }
            dropdownView.showDropDown();
            dropdownShown = true;
        } else {
            dropdownView.dismissDropDown();

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(dropdownView, InputMethodManager.SHOW_IMPLICIT);
            }
            dropdownShown = false;
        }
    }
}
