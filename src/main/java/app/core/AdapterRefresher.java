/*
 * A Runnable that makes the image adapter of the client's activity redraw all of its bound views
 * by reporting that its whole data set changed.
 */
package app.core;

public final class AdapterRefresher implements Runnable {
    public AdapterRefresher(LogoSearchWebViewClient client) {
        this.client = client;
    }

    public final LogoSearchWebViewClient client;

    @Override
    public final void run() {
        this.client.activity.imageAdapter.notifyDataSetChanged();
    }
}
