/*
 * Dialog cancel handler that only resets AppState.menuEnabled to AppState.menuEnabledDefault. A
 * single INSTANCE is shared because it holds no state.
 */
package app.core;

import android.content.DialogInterface;


public final class FragmentCancelListener implements DialogInterface.OnCancelListener {
    public static final FragmentCancelListener INSTANCE = new FragmentCancelListener();

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
