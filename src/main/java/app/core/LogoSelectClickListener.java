/*
 * Handles a tap on a logo search result. It shows the progress bar and caches the chosen bitmap as
 * the logo of the channel whose id is activity.movieId. When a playlist name is set, it also
 * uploads the bitmap under the channel's logo file name. It then finishes with RESULT_OK and the
 * channel's index in the calling intent. The upload goes onto a new Volley queue and is not waited
 * for.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;

import org.galletor.ace.LogoSearchActivity;
import org.galletor.ace.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

public class LogoSelectClickListener implements AdapterView.OnItemClickListener {
    public final LogoSearchActivity activity;

    public LogoSelectClickListener(LogoSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id) {
        activity.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        // The index found here is used for caching and is also returned to the caller.
        int index = ChannelList.indexOfId(activity.movieId);
        ChannelList.channels.get(index).cacheLogo(activity.imageBitmaps.get(position), true);

        // upload the chosen logo to the backend
        Bitmap bitmap = activity.imageBitmaps.get(position);
        if (!AppState.playlistName.isEmpty()) {
            String logoName = ChannelList.channels.get(ChannelList.indexOfId(activity.movieId)).logoFileName();
            Request uploadRequest = new LogoUploadRequest(activity, Request.Method.POST, "https://uploads.example/astv_api/upload",
                    new LogoUploadSuccessListener(activity, logoName), new LogoUploadErrorListener(activity, logoName), logoName, bitmap);
            // The retry policy has an initial timeout of 0 ms, at most one retry and a backoff
            // multiplier of 1.0.
            uploadRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
            AppUtils.newVolleyQueue(activity).add(uploadRequest);
        }

        Intent callingIntent = activity.getIntent();
        // The caller reads the channel position from the "index" extra; if there is no intent, no
        // result data is sent.
        if (callingIntent != null) callingIntent.putExtra("index", index);
        activity.setResult(Activity.RESULT_OK, callingIntent);
        activity.finish();
    }
}
