/*
 * On click, builds the current stream's URL with infohash and _idx query parameters, URL-encodes
 * it, and wraps it in a vlc-x-callback URL. It then renders that URL as a QR code in the image
 * view and makes the QR layout visible.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.galletor.ace.PlayerActivity;
import org.galletor.ace.R;

import app.util.ErrorLogger;

public final class ShowQrCodeListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final String streamUrl;

    public ShowQrCodeListener(PlayerActivity playerActivity, String streamUrl) {
        this.activity = playerActivity;
        this.streamUrl = streamUrl;
    }

    @Override
    public final void onClick(View view) {
        PlayerActivity playerActivity = this.activity;
        String url = this.streamUrl;
        // _idx is the file's place in the transport file, as in the player's own URLs (the list is sorted).
        int index = playerActivity.fileList.optJSONObject(playerActivity.player.getCurrentWindowIndex()).optInt("index");
        // Encoding the whole URL, query included, stops its ? and & from being read as parameters
        // of the callback URL; if UTF-8 is unavailable, the unencoded form is used.
        try {
            url = URLEncoder.encode(url + "?infohash=" + playerActivity.infoHash + "&_idx=" + index, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            url = ErrorLogger.concatBuilder(url, "?infohash=").append(playerActivity.infoHash).append("&_idx=").append(index).toString();
        }
        String callbackUrl = ErrorLogger.concat("vlc-x-callback://x-callback-url/stream?url=", url);
        ((ImageView) playerActivity.findViewById(R.id.qrcodeViewMain)).setImageBitmap(new QrCodeEncoder(32).encodeQr(callbackUrl, 12));
        playerActivity.findViewById(R.id.qrCodeLayout).setVisibility(View.VISIBLE);
    }
}
