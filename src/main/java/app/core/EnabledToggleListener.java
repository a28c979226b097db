/*
 * Switch listener in SettingsActivity that enables transcodeHlsAudioBox only while this switch is
 * checked. setEnabled leaves the box's own checked state unchanged.
 */
package app.core;

import android.widget.CompoundButton;

import org.galletor.ace.SettingsActivity;

public final class EnabledToggleListener implements CompoundButton.OnCheckedChangeListener {
    public EnabledToggleListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    public final SettingsActivity activity;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        activity.transcodeHlsAudioBox.setEnabled(isChecked);
    }
}
