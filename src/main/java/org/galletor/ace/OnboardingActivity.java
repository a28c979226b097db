package org.galletor.ace;

import android.os.Bundle;

import b.l.b.p;

import app.core.PlayerUtils;
import app.core.Settings;

public class OnboardingActivity extends p {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The screen-on setting is cleared whenever this activity leaves the foreground.
        Settings.keepScreenOn = false;
    }

    @Override
    public void onResume() {
        // The ticker is stopped before super.onResume while onboarding shows; onStop restarts it.
        PlayerUtils.stopTicker();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        PlayerUtils.restartTicker();
    }
}
