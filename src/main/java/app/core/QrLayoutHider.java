package app.core;

import android.view.View;
import org.galletor.ace.R;

public final class QrLayoutHider implements Runnable
{
    public final KeyHandler owner;
    
    public QrLayoutHider(final KeyHandler keyHandler) {
        this.owner = keyHandler;
    }
    
    @Override
    public final void run() {
        // GONE rather than INVISIBLE, so the QR layout takes no space at all.
        this.owner.activity.findViewById(R.id.qrCodeLayout).setVisibility(View.GONE);
    }
}
