/*
 * When the dialog is cancelled, fetches a Google token, then shows the transport QR code, and
 * restores the menu-enabled flag to its default.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class QrCodeCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    @Override
    public final void onCancel(DialogInterface dialog) {
        MainActivity activity = this.activity;

        activity.fetchGoogleToken(() -> activity.showQrCode("transport", R.string.label_transport_qrcode));
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }

    public QrCodeCancelListener(MainActivity activity) {
        this.activity = activity;
    }
}
