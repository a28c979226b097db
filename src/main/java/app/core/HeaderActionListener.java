/*
 * Handles clicks on browse headers by comparing the clicked row's header title, ignoring case,
 * with four string resources. Help opens HelpActivity, exit saves settings and leaves the app,
 * go-mobile fetches a token and then shows a QR code, and the EPG header opens the guide. Nothing
 * happens once the fragment's activity is no longer alive.
 */
package app.core;

import android.content.Intent;

import androidx.leanback.app.HeadersSupportFragment;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

import java.util.Locale;

import org.galletor.ace.HelpActivity;
import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;
import org.galletor.ace.R;

public final class HeaderActionListener
implements HeadersSupportFragment.OnHeaderClickedListener {
    public final MainFragment fragment;

    public HeaderActionListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onHeaderClicked(RowHeaderPresenter.ViewHolder viewHolder, Row row) {
        MainFragment fragment = this.fragment;
        MainActivity mainActivity = (MainActivity)fragment.getActivity();
        if (AppUtils.isActivityAlive(mainActivity)) {
            String title = row.getHeaderItem().getName();
            // An unmatched header title falls through to startHeadersTransition(false).
            if (title.equalsIgnoreCase(fragment.getString(R.string.bf_header_help))) {
                // The menu is disabled and the browsing layout hidden before leaving for the help
                // screen.
                AppState.menuEnabled = false;
                MainActivity helpHost = (MainActivity)fragment.getActivity();
                helpHost.showBrowsingLayout(false, null);
                // HelpActivity reads its QR content from this static field, so it must be set
                // before startActivity; the value ends with the default locale string, such as
                // en_US.
                HelpActivity.qrContent = "https://backend.example/api/about/" + Locale.getDefault().toString();
                helpHost.startActivity(new Intent(helpHost, HelpActivity.class), null);
            } else if (title.equalsIgnoreCase(fragment.getString(R.string.bf_header_exit))) {
                // The exiting flag is already true while saveSettings and exitApp run.
                AppState.exiting = true;
                mainActivity.saveSettings();
                mainActivity.exitApp();
            } else if (title.equalsIgnoreCase(fragment.getString(R.string.bf_header_go_mobile))) {
                // The QR display is passed as a callback, so it runs only when fetchGoogleToken
                // invokes it.
                mainActivity.fetchGoogleToken(() -> mainActivity.showQrCode("getbrowser", R.string.label_webserver_qrcode));
            } else if (title.equalsIgnoreCase(fragment.getString(R.string.btn_header_epg_open))) {
                mainActivity.toggleEpg(true);
            } else {
                fragment.startHeadersTransition(false);
            }
        }
    }
}
