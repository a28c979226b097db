/*
 * Shows a QR code for a subscription check URL built from a fixed prefix plus
 * AppState.playlistName. onCreate finds the image view, and onResume rebuilds the code on every
 * return, so it follows the current playlist name. Like the settings screen, it stops the AppUtils
 * ticker on resume, restarts it on stop and clears AppState.keepScreenOn on pause.
 */
package org.galletor.ace;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import app.core.AppState;
import app.core.AppUtils;
import app.core.QrCodeEncoder;

import app.util.ErrorLogger;
import app.core.EpgLoader;

public class SubscriptionActivity extends FragmentActivity {
    public ImageView qrCodeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        EpgLoader.applyDisplayMode(this);
        qrCodeView = findViewById(R.id.qrcodeView);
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
        String qrCode = ErrorLogger.newMessage("https://subscription.example/api/check?token=").append(AppState.playlistName).toString();
        QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(128);
        qrCodeView.setImageBitmap(qrCodeEncoder.encodeQr(qrCode, 3));
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.restartTicker();
    }
}
