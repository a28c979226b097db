/*
 * Shows a fixed help image and, when the shared static qrContent holds text, a QR code of it that
 * is built on each resume. The app ticker is stopped while this screen is visible and restarted in
 * onStop, and a message reminds the user to press back.
 */
package org.galletor.ace;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import app.core.AppState;
import app.core.AppUtils;
import app.core.QrCodeEncoder;
import app.core.EpgLoader;

public class HelpActivity extends FragmentActivity {
    /**
     * Static, so it must be set before this screen resumes; an empty value leaves the QR view
     * unchanged.
     */
    public static String qrContent = "";

    // Shows the QR code of qrContent
    public ImageView qrCodeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        EpgLoader.applyDisplayMode(this);

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.help);

        qrCodeView = (ImageView) findViewById(R.id.qrCode);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.keepScreenOn = false;
    }

    @Override
    public void onResume() {
        AppUtils.stopTicker();

        super.onResume();
        if (!qrContent.isEmpty()) {
            qrCodeView.setImageBitmap(new QrCodeEncoder(32)
                    .encodeQr(qrContent, 4));
        }

        AppUtils.showMessageOnUi(HelpActivity.this, getString(R.string.toast_help_press_back));
    }

    @Override
    public void onStop() {
        super.onStop();

        AppUtils.restartTicker();
    }
}
