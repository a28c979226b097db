package app.core;

import android.content.Intent;

import java.util.Locale;

import org.galletor.ace.HelpActivity;
import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;
import org.galletor.ace.R;

/**
 * Acts on a header by matching its title text, ignoring case, against localized strings.
 */
public final class HeaderActionListener
implements b.n.c.i_2.e_2 {
    public final MainFragment fragment;

    public HeaderActionListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void a(b.n.h.x0.a_2 viewHolder, b.n.h.v0 row) {
        MainFragment fragment = this.fragment;
        MainActivity mainActivity = (MainActivity)fragment.v();
        // Does nothing once the activity is no longer alive.
        if (PlayerUtils.isActivityAlive(mainActivity)) {
            String string = row.a.b;
            // An unmatched header title falls through to e1(false).
            if (string.equalsIgnoreCase(fragment.Q(R.string.bf_header_help))) {
                // The menu is disabled before leaving for the help screen.
                Settings.menuEnabled = false;
                MainActivity helpHost = (MainActivity)fragment.v();
                helpHost.showBrowsingLayout(false, null);
                // Must be set before startActivity. With locale en_US it ends in "/about/en_US".
                HelpActivity.qrContent = "https://backend.example/api/about/" + Locale.getDefault().toString();
                helpHost.startActivity(new Intent(helpHost, HelpActivity.class), null);
            } else if (string.equalsIgnoreCase(fragment.Q(R.string.bf_header_exit))) {
                Settings.exiting = true;
                // Settings are saved before the app exits.
                mainActivity.saveSettings();
                mainActivity.exitApp();
            } else if (string.equalsIgnoreCase(fragment.Q(R.string.bf_header_go_mobile))) {
                mainActivity.fetchGoogleToken(() -> mainActivity.showQrCode("getbrowser", R.string.label_webserver_qrcode));
            } else if (string.equalsIgnoreCase(fragment.Q(R.string.btn_header_epg_open))) {
                mainActivity.toggleEpg(true);
            } else {
                fragment.e1(false);
            }
        }
    }
}
