package app.core;

public final class AdapterRefresher implements Runnable {
    public AdapterRefresher(LogoSearchWebViewClient client) {
        this.adapter = client;
    }

    public final LogoSearchWebViewClient adapter;

    @Override
    public final void run() {
        // Must run on the UI thread, as adapter change notifications require.
        this.adapter.activity.imageAdapter.notifyDataSetChanged();
    }
}
