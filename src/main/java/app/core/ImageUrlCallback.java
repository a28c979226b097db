/*
 * Receives a string holding a list of image addresses and loads each image into the logo grid of
 * owner.activity. Addresses starting with http and having an accepted extension are downloaded by
 * LogoDownloadTask on a single-use background executor. data:image addresses are base64-decoded on
 * the spot, added to imageBitmaps, and the adapter is told at once. The progress bar is hidden at
 * the end, also for empty or null input.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;

import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galletor.ace.R;
import app.util.ErrorLogger;

public final class ImageUrlCallback implements ValueCallback {
    public final LogoSearchWebViewClient owner;

    public ImageUrlCallback(LogoSearchWebViewClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceiveValue(Object receivedValue) {
        LogoSearchWebViewClient owner = this.owner;
        String urlsList = (String) receivedValue;

        Objects.requireNonNull(owner.activity);

        if (urlsList != null && !urlsList.isEmpty()) {
            // The list is the text between the first and last double quote, split on the ","
            // separators. For example, ["a.png","b.jpg"] gives a.png","b.jpg, which splits into
            // a.png and b.jpg.
            int spos = urlsList.indexOf("\"");
            int epos = urlsList.lastIndexOf("\"");

            if (spos >= 0 && epos >= 0) {
                urlsList = urlsList.substring(spos + 1, epos);
                String[] urls = urlsList.split("\",\"");

                for (String url : urls) {
                    try {
                        if (url.toLowerCase().startsWith("http")) {
                            // The extension is the lowercased text after the last dot; for
                            // example, .../logo.PNG gives png. It is checked with contains against
                            // the list text.
                            String ext = url.substring(url.lastIndexOf(".") + 1).toLowerCase();
                            if ("png,jpg,jpeg,bmp,gif".contains(ext)) {
                                LogoDownloadTask task = new LogoDownloadTask(owner, url);
                                // Each URL gets its own executor with one thread. It is shut down
                                // right after scheduling, so no thread outlives its download.
                                ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
                                executor.setRemoveOnCancelPolicy(true);
                                executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                                executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
                                TimeUnit unit = TimeUnit.MILLISECONDS;
                                executor.setKeepAliveTime(0, unit);
                                executor.schedule(task, 0, unit);
                                executor.shutdown();
                            }
                        }

                        if (url.toLowerCase().startsWith("data:image")) {
                            // Adding 7 skips the word base64 and the comma after it; for example,
                            // data:image/png;base64,AAAA leaves AAAA.
                            String data = url.substring(url.indexOf("base64") + 7).trim();
                            byte[] imageAsBytes = Base64.decode(data, Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                            owner.activity.imageBitmaps.add(bitmap);
                            owner.activity.imageAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        // A failing address is logged, and the loop goes on with the next one.
                        ErrorLogger.reportError(e, ErrorLogger.newMessage("Error loading images into logo grid: "), true);
                    }
                }
            }
        }

        owner.activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }
}
