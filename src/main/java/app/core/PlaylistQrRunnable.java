package app.core;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import app.util.ErrorLogger;

public final class PlaylistQrRunnable implements Runnable
{
    public final MainActivity activity;
    
    public PlaylistQrRunnable ( MainActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void run ()
    {
        Activity activity = this.activity;
        View label = activity.findViewById ( R.id.mainQRCodeLabel );
        ((TextView) label).setText ( activity.getString ( R.string.label_playlist_qrcode ) );
        ((ImageView) activity.findViewById ( R.id.qrcodeViewMain )).setImageBitmap (
                    new QrCodeEncoder ( 32 ).encodeQr ( ErrorLogger.newMessage ( "http://" )
                            .append ( AppState.deviceIp ).append ( ":8000/add_radio_playlist" )
                            .toString (), 12 )
            );
        // The layout is revealed only after the label and image are filled.
        activity.findViewById ( R.id.qrCodeLayout ).setVisibility ( View.VISIBLE );
    }
}
