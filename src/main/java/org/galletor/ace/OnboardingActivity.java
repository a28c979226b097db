/*
 * Hosts the onboarding layout and ties app state to its lifetime: resuming stops the shared
 * ticker, pausing clears AppState.keepScreenOn, and stopping restarts the ticker.
 */
package org.galletor.ace;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import app.core.AppState;

public class OnboardingActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.keepScreenOn = false;
    }

    @Override
    public void onResume() {
        AppUtils.stopTicker();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.restartTicker();
    }
}
