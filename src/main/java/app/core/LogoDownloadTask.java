/*
 * Downloads one image address in the background and decodes it into a bitmap. If that works, the
 * logo activity is still alive and its imageBitmaps list exists, the bitmap is appended to the
 * list. An AdapterRefresher is then posted to the UI thread. A connection or decode failure leaves
 * the logo out without telling the user.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public final class LogoDownloadTask implements Runnable {
    public final LogoSearchWebViewClient owner;
    public final String url;

    public LogoDownloadTask(LogoSearchWebViewClient owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        LogoSearchWebViewClient owner = this.owner;
        String url = this.url;

        Bitmap bitmap = null;

        Objects.requireNonNull(owner.activity);
        // An empty address returns before any connection is opened.
        if (url.isEmpty()) return;

        try {
            URL u = new URL(url);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            // Every request sends a fixed browser-style User-Agent and asks the server to close
            // the connection after responding.
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 13_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) CriOS/80.0.3987.95 Mobile/15E148 Safari/604.1");
            c.setRequestProperty("Connection", "Close");
            c.setUseCaches(true);

            Bitmap decoded;
            try (InputStream is = new BufferedInputStream(c.getInputStream())) {
                decoded = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                // A failed download silently leaves this logo out
                decoded = null;
            } finally {
                // The connection is released in finally, whether the read succeeds or fails.
                c.disconnect();
            }
            bitmap = decoded;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The bitmap is added on this background thread; only the adapter refresh is moved to the
        // UI thread.
        if (AppUtils.isActivityAlive(owner.activity) && (bitmap != null) && (owner.activity.imageBitmaps != null)) {
            owner.activity.imageBitmaps.add(bitmap);
            AppUtils.runOnUiThreadIfAlive(owner.activity, new AdapterRefresher(owner));
        }
    }
}
