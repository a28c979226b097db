package app.core;

import org.galletor.ace.MainActivity;

/**
 * Ignores the activity passed in and overrides nothing.
 */
public class ActivityCallbackStub implements ActivityHelper.Callback {

    public ActivityCallbackStub(MainActivity mainActivity) {
    }
}
