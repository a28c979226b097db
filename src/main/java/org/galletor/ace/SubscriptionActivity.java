package org.galletor.ace;

import android.os.Bundle;
import android.widget.ImageView;

import b.l.b.p;

import app.core.common.AppState;
import app.core.common.AppUtils;
import app.core.common.QrCodeEncoder;

import app.util.error.log.ErrorLogger;
import app.ui.helper.common.EpgLoader;

/**
 * Shows the subscription check address, including the current token, as a QR code.
 */
public class SubscriptionActivity extends p {
    public ImageView qrCodeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        EpgLoader.init(this);
        qrCodeView = findViewById(R.id.qrcodeView);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.isForeground = false;
    }

    @Override
    public void onResume() {
        AppUtils.onActivityResumed();
        super.onResume();
        // Rebuilt on every resume so that the current AppState token is always the one shown.
        String qrCode = ErrorLogger.buildMessage("https://subscription.example/api/check?token=").append(AppState.subscriptionToken).toString();
        QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(128);
        qrCodeView.setImageBitmap(qrCodeEncoder.encodeQr(qrCode, 3));
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.onActivityStopped();
    }
}
