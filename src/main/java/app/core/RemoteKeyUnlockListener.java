/*
 * Key handler for the lock dialog that turns D-pad presses into a string of U, D, L and R letters.
 * Once six letters are in, the first such string entered while no password is stored becomes the
 * password. Later strings are compared to it: a match unlocks, and a mismatch counts a failed
 * attempt that is persisted under "unlock_attempts". In each case it then restores the menu flag,
 * runs the optional onSolved callback and dismisses the dialog.
 */
package app.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.TextView;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class RemoteKeyUnlockListener implements DialogInterface.OnKeyListener
{
    public final MainActivity activity;
    public final TextView textView;
    public final Runnable onSolved;
    
    public RemoteKeyUnlockListener ( MainActivity activity, TextView textView, Runnable onSolved )
    {
        this.activity = activity;
        this.textView = textView;
        this.onSolved = onSolved;
    }
    
    @Override
    public final boolean onKey ( DialogInterface dialogInterface, int keyCode, KeyEvent event )
    {
        MainActivity activity = this.activity;
        TextView textView = this.textView;
        Runnable onSolved = this.onSolved;
        
        int eventKeyCode = event.getKeyCode ();
        // Only key-down counts; key-up events are consumed without effect.
        if ( event.getAction () == KeyEvent.ACTION_DOWN )
        {
            // D-pad presses build up the unlock pattern
            if ( eventKeyCode == KeyEvent.KEYCODE_DPAD_DOWN )
            {
                textView.setText ( textView.getText ().toString () + "D" );
            }
            else if ( eventKeyCode == KeyEvent.KEYCODE_DPAD_UP )
            {
                textView.setText ( textView.getText ().toString () + "U" );
            }
            else if ( eventKeyCode == KeyEvent.KEYCODE_DPAD_LEFT )
            {
                textView.setText ( textView.getText ().toString () + "L" );
            }
            else if ( eventKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
            {
                textView.setText ( textView.getText ().toString () + "R" );
            }
            else if ( eventKeyCode == KeyEvent.KEYCODE_BACK || eventKeyCode == KeyEvent.KEYCODE_BUTTON_B )
            {
                // Back or gamepad B cancels instead of adding a letter.
                dialogInterface.cancel ( );
            }
            
            // The check runs after each press, so a pattern such as D, D, U, U, L, R triggers it
            // on the sixth press. Keys other than the four directions, back and B add nothing.
            if ( textView.getText ().toString ().length () > 5 )
            {
                // An empty stored password means none has been set, so this pattern is saved as
                // the password without unlocking.
                if ( AppState.unlockPassword.isEmpty () )
                {
                    AppState.unlockPassword = textView.getText ().toString ();
                }
                else if ( AppState.unlockPassword.equalsIgnoreCase ( textView.getText ().toString () ) )
                {
                    AppState.unlocked = true;
                    // The counter is reset only while it is below 5; at 5 or more a correct
                    // pattern still unlocks, but the stored count stays.
                    if ( AppState.unlockAttempts < 5 )
                    {
                        AppState.unlockAttempts = 0;
                        SharedPreferences prefs = activity.prefs;
                        if ( prefs != null )
                        {
                            SharedPreferences.Editor editor = prefs.edit ();
                            editor.putInt ( "unlock_attempts", AppState.unlockAttempts );
                            editor.apply ();
                        }
                    }
                    activity.mainFragment.notifyRowItems ();
                }
                else
                {
                    AppState.unlocked = false;
                    AppState.unlockAttempts++;
                    SharedPreferences prefs = activity.prefs;
                    if ( prefs != null )
                    {
                        SharedPreferences.Editor editor = prefs.edit ();
                        editor.putInt ( "unlock_attempts", AppState.unlockAttempts );
                        editor.apply ();
                    }
                    // The fifth failure and any later one refresh the rows and save a backup. The
                    // toast shows 5 minus the count, so count 3 shows 2, and from count 5 on it
                    // shows 0 or less.
                    if ( AppState.unlockAttempts > 4 )
                    {
                        activity.mainFragment.notifyRowItems ();
                        activity.saveBackup ( true, true, null );
                    }
                    activity.showToastText ( activity.getString (
                            R.string.toast_incorrect_password, 5 - AppState.unlockAttempts ), false, true );
                }
                AppState.menuEnabled = AppState.menuEnabledDefault;
                if ( onSolved != null )
                {
                    onSolved.run ();
                }
                dialogInterface.dismiss ();
            }
        }
        
        // Every key event, including key-up and keys that do nothing, is consumed, so the dialog's
        // default key handling never runs.
        return true;
    }
}
