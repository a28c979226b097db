/*
 * Sets the view to GONE, which also removes it from layout, and then runs onHidden if one was
 * given.
 */
package app.core;

import android.view.View;

public final class ViewHideTask implements Runnable{
    public final View view;
    public final Runnable onHidden;

    public ViewHideTask(View view, Runnable onHidden) {
        this.view = view;
        this.onHidden = onHidden;
    }

    @Override
    public void run() {
        view.setVisibility(View.GONE);
        if (onHidden != null) onHidden.run();
    }
}
