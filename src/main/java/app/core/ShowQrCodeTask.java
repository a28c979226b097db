package app.core;

import android.view.View;
import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ErrorLogger;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class ShowQrCodeTask implements Runnable {
    public final MainActivity activity;

    public ShowQrCodeTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        AlertDialog dialog = activity.dialog;
        // The activity's dialog field may be null, in which case there is nothing to dismiss.
        if (dialog != null) {
            dialog.dismiss();
        }
        ((TextView) activity.findViewById(R.id.mainQRCodeLabel)).setText(activity.getString(R.string.label_playlist_qrcode));
        ((ImageView) activity.findViewById(R.id.qrcodeViewMain)).setImageBitmap(new QrCodeEncoder(32).encodeQr(ErrorLogger.newMessage("http://").append(AppState.deviceIp).append(":8000/add_tv_playlist").toString(), 12));
        activity.findViewById(R.id.qrCodeLayout).setVisibility(View.VISIBLE);
    }
}
