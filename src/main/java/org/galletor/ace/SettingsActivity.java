/*
 * Shows and edits player and engine settings kept in static AppState fields. onCreate finds every
 * view and attaches one shared seek-bar listener. onResume refills the views from AppState each
 * time the screen returns. applySettings copies the views back into AppState, returns RESULT_OK
 * and closes; cancel and Back close with RESULT_CANCELED and leave AppState as it was. Seek bars
 * hold an offset position while the paired TextViews hold the number applySettings parses, so the
 * conversions in the listener, applySettings and onResume must stay in step. onResume stops the
 * AppUtils ticker and onStop restarts it.
 */
package org.galletor.ace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;

import app.core.AppState;
import app.core.AppUtils;
import app.core.EnabledToggleListener;

import app.util.ErrorLogger;
import app.core.EpgLoader;

import java.util.ArrayList;
import java.util.Collections;

public class SettingsActivity extends FragmentActivity {
    public TextView aceHostText, acePortText, epgUrlText;
    public CheckBox searchClientBox, mustRebornBox, invertSwitchBox, showWebViewBox, useSurfaceBox, useFfmpegBox;
    public CheckBox epgPartialMatchBox, useHlsBox, transcodeHlsAudioBox, forceDensityBox, forceBitrateBox, nextChannelOnErrorBox, optimizedAceLoadBox, sortBeforeRenameBox;
    public RadioButton refreshRadio, tunnelRadio, noneRadio, infohashRadio, uploadRadio, exoCacheRadio, okHttpCacheRadio;
    public Spinner frameRateSpinner;
    /**
     * Position p maps to the shown value: the buffers show (p+5)*4, the three timeouts p+5, and
     * the transport cache p*64, or the off string at 0.
     */
    public SeekBar minBufferSeek, maxBufferSeek, startTimeoutSeek, stallTimeoutSeek, readTimeoutSeek, transportCacheSeek;
    /**
     * These texts are the only source applySettings reads for the seek settings; only the seek
     * listener and onResume write them.
     */
    public TextView minBufferValue, maxBufferValue, startTimeoutValue, stallTimeoutValue, readTimeoutValue, transportCacheValue;

    /**
     * Each shown number is multiplied by 1000, so a buffer value of 60 becomes 60000 and a timeout
     * of 5 becomes 5000. The pairings are as written: minBuffer text to bufferSizeMax, maxBuffer
     * text to bufferSize, start timeout to readTimeoutMs, stall timeout to connectTimeoutMs and
     * read timeout to startDelayMs; onResume reads them back through the same pairings.
     */
    public void applySettings(View v) {
        AppState.bufferSizeMax = Integer.parseInt(minBufferValue.getText().toString()) * 1000;
        AppState.bufferSize = Integer.parseInt(maxBufferValue.getText().toString()) * 1000;
        AppState.readTimeoutMs = Integer.parseInt(startTimeoutValue.getText().toString()) * 1000;
        AppState.connectTimeoutMs = Integer.parseInt(stallTimeoutValue.getText().toString()) * 1000;
        AppState.startDelayMs = Integer.parseInt(readTimeoutValue.getText().toString()) * 1000;
        // A text equal to the off string is stored as 0; any other text is already a multiple of
        // 64 and is parsed as is, so "192" stays 192.
        AppState.bufferKb = transportCacheValue.getText().equals(getString(R.string.settings_cache_off)) ? 0 : Integer.parseInt(transportCacheValue.getText().toString());
        AppState.useOkhttpCache = okHttpCacheRadio.isChecked();
        AppState.engineHost = aceHostText.getText().toString();
        AppState.enginePort = acePortText.getText().toString();
        AppState.epgUrl = epgUrlText.getText().toString();
        // Any state with neither refresh nor tunnel checked stores "none".
        AppState.streamMode = refreshRadio.isChecked() ? "refresh" : tunnelRadio.isChecked() ? "tunnel" : "none";
        AppState.transportMode = infohashRadio.isChecked() ? "infohash" : "upload";
        AppState.aceClientSearch = searchClientBox.isChecked();
        AppState.menuEnabledDefault = mustRebornBox.isChecked();
        AppState.invertButtons = invertSwitchBox.isChecked();
        AppState.useSurface = useSurfaceBox.isChecked();
        AppState.usePartialMatch = epgPartialMatchBox.isChecked();
        AppState.useHls = useHlsBox.isChecked();
        AppState.transcodeAudio = transcodeHlsAudioBox.isChecked();
        AppState.useFfmpeg = useFfmpegBox.isChecked();
        AppState.forceDensity = forceDensityBox.isChecked();
        AppState.forceMaxBitrate = forceBitrateBox.isChecked();
        AppState.nextChannelOnError = nextChannelOnErrorBox.isChecked();
        AppState.useOptimizedAceLoad = optimizedAceLoadBox.isChecked();
        AppState.sortBeforeRename = sortBeforeRenameBox.isChecked();
        AppState.showWebview = showWebViewBox.isChecked();
        // Position 0 is the "Auto" entry that onResume inserts, stored as 0; other entries are
        // parsed from their text, so "59.94" becomes 59.94f.
        AppState.fixedFrameRate = frameRateSpinner.getSelectedItemPosition() == 0 ? 0.0f : Float.parseFloat(frameRateSpinner.getSelectedItem().toString());
        setResult(RESULT_OK);
        finish();
    }

    /**
     * AppState is not touched here, and the View argument is unused, which lets onBackPressed pass
     * null.
     */
    public void cancelSettings(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * One listener serves all six bars and tells them apart by id. It runs for user drags and also
     * for the setProgress calls in onResume, which is how some value texts get filled.
     */
    public final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar.getId() == minBufferSeek.getId() || seekBar.getId() == maxBufferSeek.getId()) {
                if (seekBar.getId() == minBufferSeek.getId()) {
                    // Position 0 shows 20 and position 10 shows (10+5)*4 = 60.
                    minBufferValue.setText(String.valueOf((progress + 5) * 4));
                }
                if (seekBar.getId() == maxBufferSeek.getId()) {
                    maxBufferValue.setText(String.valueOf((progress + 5) * 4));
                }
                // Keeps min at or below max. Dragging max below min pulls min down, and raising
                // min past max is set back to max; that setProgress re-enters this method for min
                // and refreshes its text.
                if (maxBufferSeek.getProgress() < minBufferSeek.getProgress()) {
                    minBufferSeek.setProgress(maxBufferSeek.getProgress());
                }
            }
            if (seekBar.getId() == startTimeoutSeek.getId()) {
                // Position 0 shows 5 seconds, the lowest value.
                startTimeoutValue.setText(String.valueOf(progress + 5));
            }
            if (seekBar.getId() == stallTimeoutSeek.getId()) {
                stallTimeoutValue.setText(String.valueOf(progress + 5));
            }
            if (seekBar.getId() == readTimeoutSeek.getId()) {
                readTimeoutValue.setText(String.valueOf(progress + 5));
            }
            if (seekBar.getId() == transportCacheSeek.getId()) {
                // Position 3 shows 3*64 = 192; position 0 shows the off string, which
                // applySettings stores as 0.
                if (progress > 0) {
                    transportCacheValue.setText(String.valueOf(progress * 64));
                } else {
                    transportCacheValue.setText(R.string.settings_cache_off);
                }
                View transportCacheView = findViewById(R.id.transportCacheParam);
                // The cache parameter view is disabled while the cache is off.
                transportCacheView.setEnabled(progress > 0);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    @Override
    public void onBackPressed() {
        // Back is handled as cancel, so nothing is applied.
        cancelSettings(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        EpgLoader.applyDisplayMode(this);

        // Init all views
        minBufferSeek = findViewById(R.id.sbMinBuffer);
        maxBufferSeek = findViewById(R.id.sbMaxBuffer);
        startTimeoutSeek = findViewById(R.id.sbStartTimeout);
        stallTimeoutSeek = findViewById(R.id.sbStallTimeout);
        readTimeoutSeek = findViewById(R.id.sbReadTimeout);
        transportCacheSeek = findViewById(R.id.sbTransportCache);
        minBufferValue = findViewById(R.id.valueMinBuffer);
        maxBufferValue = findViewById(R.id.valueMaxBuffer);
        startTimeoutValue = findViewById(R.id.valueStartTimeout);
        stallTimeoutValue = findViewById(R.id.valueStallTimeout);
        readTimeoutValue = findViewById(R.id.valueReadTimeout);
        transportCacheValue = findViewById(R.id.valueTransportCache);
        aceHostText = findViewById(R.id.valueAceHost);
        aceHostText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String aceHost = aceHostText.getText().toString();
                    searchClientBox.setEnabled(aceHost.equalsIgnoreCase("127.0.0.1") || aceHost.equalsIgnoreCase("localhost"));
                    if (!searchClientBox.isEnabled()) {
                        searchClientBox.setChecked(false);
                    }
                }
            }
        });
        acePortText = findViewById(R.id.valueAcePort);
        epgUrlText = findViewById(R.id.valueEpgUrl);
        frameRateSpinner = findViewById(R.id.useFrameRate);
        refreshRadio = findViewById(R.id.rbRefresh);
        tunnelRadio = findViewById(R.id.rbTunnel);
        // Tunnel mode can only be picked when AppState.tunnelSupported is set.
        tunnelRadio.setEnabled(AppState.tunnelSupported);
        noneRadio = findViewById(R.id.rbNone);
        infohashRadio = findViewById(R.id.rbInfohash);
        uploadRadio = findViewById(R.id.rbUpload);
        exoCacheRadio = findViewById(R.id.rbExoCache);
        okHttpCacheRadio = findViewById(R.id.rbOkHttpCache);
        searchClientBox = findViewById(R.id.searchClient);
        mustRebornBox = findViewById(R.id.mustReborn);
        invertSwitchBox = findViewById(R.id.invertChannelSwitchButtons);
        showWebViewBox = findViewById(R.id.showWebView);
        useSurfaceBox = findViewById(R.id.useSurface);
        epgPartialMatchBox = findViewById(R.id.useEpgPartialMatch);
        transcodeHlsAudioBox = findViewById(R.id.transcodeHlsAudio);
        useHlsBox = findViewById(R.id.useHLS);
        useHlsBox.setOnCheckedChangeListener(new EnabledToggleListener(this));
        useFfmpegBox = findViewById(R.id.useFFMPEG);
        // The FFmpeg option is usable only when the FFmpeg extension reports itself available.
        useFfmpegBox.setEnabled(FfmpegLibrary.isAvailable());
        forceDensityBox = findViewById(R.id.forceDensity);
        forceBitrateBox = findViewById(R.id.forceMaxBitrate);
        nextChannelOnErrorBox = findViewById(R.id.nextChannelOnError);
        optimizedAceLoadBox = findViewById(R.id.useOptimizedAceLoad);
        sortBeforeRenameBox = findViewById(R.id.sortBeforeRename);

        // Add event listeners
        minBufferSeek.setOnSeekBarChangeListener(seekBarListener);
        maxBufferSeek.setOnSeekBarChangeListener(seekBarListener);
        startTimeoutSeek.setOnSeekBarChangeListener(seekBarListener);
        stallTimeoutSeek.setOnSeekBarChangeListener(seekBarListener);
        readTimeoutSeek.setOnSeekBarChangeListener(seekBarListener);
        transportCacheSeek.setOnSeekBarChangeListener(seekBarListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The foreground flag is cleared on pause. It is restored through
        // AppUtils.stopTicker in onResume.
        AppState.keepScreenOn = false;
    }

    @Override
    public void onResume() {
        AppUtils.stopTicker();
        super.onResume();
        // Converts stored milliseconds back to shown numbers and seek positions, the inverse of
        // applySettings; bufferSize 60000 shows 60 and gives position 60000/4000-5 = 10.
        minBufferValue.setText(String.valueOf(AppState.bufferSizeMax / 1000));
        maxBufferValue.setText(String.valueOf(AppState.bufferSize / 1000));
        startTimeoutValue.setText(String.valueOf(AppState.readTimeoutMs / 1000));
        stallTimeoutValue.setText(String.valueOf(AppState.connectTimeoutMs / 1000));
        // Max is set before min so that the clamp in the listener lowers a saved min above max;
        // max position 5 with a saved min of 10 leaves min at 5.
        maxBufferSeek.setProgress(AppState.bufferSize / 4000 - 5);
        minBufferSeek.setProgress(AppState.bufferSizeMax / 4000 - 5);
        minBufferSeek.requestFocus();
        stallTimeoutSeek.setProgress(AppState.connectTimeoutMs / 1000 - 5);
        startTimeoutSeek.setProgress(AppState.readTimeoutMs / 1000 - 5);
        // The read timeout and transport cache texts are not set directly; they are filled by the
        // listener reacting to these positions.
        readTimeoutSeek.setProgress(AppState.startDelayMs / 1000 - 5);
        // bufferKb 192 gives position 3, and 0 gives position 0, the off state.
        transportCacheSeek.setProgress(AppState.bufferKb / 64);
        View transportCacheView = findViewById(R.id.transportCacheParam);
        transportCacheView.setEnabled(AppState.bufferKb > 0);
        aceHostText.setText(AppState.engineHost);
        acePortText.setText(AppState.enginePort);
        epgUrlText.setText(AppState.epgUrl);
        // The spinner is enabled only while refresh mode is checked. It starts from the radio's
        // current state, since toggling an already checked radio calls no listener; the listener is
        // registered before the radios are toggled, so restoring refresh mode enables it.
        frameRateSpinner.setEnabled(refreshRadio.isChecked());
        refreshRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                frameRateSpinner.setEnabled(isChecked);
            }
        });
        (AppState.streamMode.equalsIgnoreCase("refresh") ? refreshRadio : AppState.streamMode.equalsIgnoreCase("tunnel") ? tunnelRadio : noneRadio).toggle();
        (AppState.transportMode.equalsIgnoreCase("infohash") ? infohashRadio : uploadRadio).toggle();
        (AppState.useOkhttpCache ? okHttpCacheRadio : exoCacheRadio).toggle();
        // Applies the same loopback-only rule as the host focus listener to the restored host,
        // clearing the saved flag for any other host.
        searchClientBox.setChecked(AppState.aceClientSearch);
        searchClientBox.setEnabled(aceHostText.getText().toString().equalsIgnoreCase("127.0.0.1") || aceHostText.getText().toString().equalsIgnoreCase("localhost"));
        if (!searchClientBox.isEnabled()) {
            searchClientBox.setChecked(false);
        }
        mustRebornBox.setChecked(AppState.menuEnabledDefault);
        // Attached after the saved state is restored, so loading a checked value on the first
        // resume shows no dialog. Checking the box later shows a warning whose single button only
        // closes it.
        mustRebornBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.setMessage(getString(R.string.dialog_message_must_reborn))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
        invertSwitchBox.setChecked(AppState.invertButtons);
        useSurfaceBox.setChecked(AppState.useSurface);
        epgPartialMatchBox.setChecked(AppState.usePartialMatch);
        useHlsBox.setChecked(AppState.useHls);
        transcodeHlsAudioBox.setChecked(AppState.transcodeAudio);
        // Transcoding is offered only while HLS is checked.
        transcodeHlsAudioBox.setEnabled(useHlsBox.isChecked());
        useFfmpegBox.setChecked(AppState.useFfmpeg);
        forceDensityBox.setChecked(AppState.forceDensity);
        forceBitrateBox.setChecked(AppState.forceMaxBitrate);
        nextChannelOnErrorBox.setChecked(AppState.nextChannelOnError);
        optimizedAceLoadBox.setChecked(AppState.useOptimizedAceLoad);
        sortBeforeRenameBox.setChecked(AppState.sortBeforeRename);
        showWebViewBox.setChecked(AppState.showWebview);
        // Update frame rate spinner from display modes
        ArrayList<String> availableRates = new ArrayList<>();
        // Any failure while reading display modes is logged, and the spinner keeps whatever
        // adapter it had.
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode mode = display.getMode();
            int screenHeight = mode.getPhysicalHeight();
            int screenWidth = mode.getPhysicalWidth();
            for (Display.Mode availableMode : display.getSupportedModes()) {
                // Only modes with the current physical resolution are offered, so choosing a rate
                // does not change resolution.
                if (availableMode.getPhysicalHeight() == screenHeight && availableMode.getPhysicalWidth() == screenWidth) {
                    // Rounds to two decimals and keeps the rate as text, so 59.94006 becomes
                    // 5994/100f = 59.94.
                    availableRates.add("" + Math.round(availableMode.getRefreshRate() * 100f) / 100f);
                }
            }
            // Sorting is by text, so "120.0" comes before "24.0".
            Collections.sort(availableRates);
            // Inserted after sorting so "Auto" is always position 0, the position applySettings
            // stores as 0.
            availableRates.add(0, "Auto");
            frameRateSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, availableRates));
            if (AppState.fixedFrameRate == 0f) {
                frameRateSpinner.setSelection(0);
            } else {
                // The lookup depends on the saved float printing exactly as the list entry was
                // built. A rate no longer offered selects "Auto".
                frameRateSpinner.setSelection(Math.max(0, availableRates.indexOf("" + AppState.fixedFrameRate)));
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error getting refresh rates: "), true);
        }
    }

    @Override
    public void onStop() {
        // Restarts the ticker when the screen is no longer visible.
        super.onStop();
        // Paired with AppUtils.stopTicker in onResume.
        AppUtils.restartTicker();
    }
}
