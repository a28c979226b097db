/*
 * Handles a tap in the internet-radio list dialog. The tapped JSON item's name and URL start radio
 * playback, and the whole station array is then kept on the activity. On failure buffering is
 * hidden, an error toast is shown and the error is logged. The dialog is cancelled in every case.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import app.util.ErrorLogger;

import java.util.Objects;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public final class RadioItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final JSONArray stations;
    public final AlertDialog dialog;

    public RadioItemClickListener(MainActivity activity, JSONArray stations, AlertDialog alertDialog) {
        this.activity = activity;
        this.stations = stations;
        this.dialog = alertDialog;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        MainActivity activity = this.activity;
        JSONArray stations = this.stations;
        AlertDialog alertDialog = this.dialog;
        Objects.requireNonNull(activity);
        try {
            // getString throws when "name" or "url" is missing, which leads to the catch below.
            JSONObject item = (JSONObject) adapterView.getItemAtPosition(i);
            activity.playInternetRadio(item.getString("name"), item.getString("url"));
            // Set only after playInternetRadio returns normally, so a failed start leaves the
            // previous radioStations value in place.
            activity.radioStations = stations;
        } catch (Exception e) {
            activity.setBufferingVisible(false, "");
            activity.showToastText("Error loading internet radio track", true, true);
            ErrorLogger.logError(e, new StringBuilder().append("Error loading internet radio track:"), true);
        }
        alertDialog.cancel();
    }
}
