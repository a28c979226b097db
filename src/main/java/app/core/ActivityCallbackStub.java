package app.core;

import org.galletor.ace.MainActivity;

/**
 * The clock handed to NtpTimeSyncTask (NtpTimestampCodec.NtpClock declares no members). Ignores
 * the activity passed in.
 */
public class ActivityCallbackStub implements NtpTimestampCodec.NtpClock {

    public ActivityCallbackStub(MainActivity mainActivity) {
    }
}
