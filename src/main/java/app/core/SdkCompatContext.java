/*
 * Supplies a context that changes how windows are added only on API levels below 26, and passes
 * the caller's context through unchanged on newer ones. The wrapped context returns a
 * SafeWindowContext as its application context. That context returns a SafeWindowManager for the
 * window service. The manager forwards every call to the platform manager, except that any
 * exception from addView is swallowed.
 */
package app.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Region;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public final class SdkCompatContext extends ContextWrapper {
    public SdkCompatContext(final Context base) {
        super(base);
    }

    // Below API 26 the context is wrapped so that failing window additions are ignored
    public static Context wrap(final Context context) {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? new SdkCompatContext(context) : context);
    }

    @Override
    public Context getApplicationContext() {
        // Each call builds a new wrapper. Only the application context is wrapped;
        // getSystemService on this context itself is not overridden and so is not intercepted.
        return new SafeWindowContext(super.getBaseContext().getApplicationContext());
    }

    public static final class SafeWindowContext extends ContextWrapper {

        public SafeWindowContext(final Context base) {
            super(base);
        }

        @Override
        public Object getSystemService(final String name) {
            // Only WINDOW_SERVICE is intercepted, and the platform manager is looked up and
            // wrapped again on each request. Other service names go straight to the wrapped
            // context.
            return (Context.WINDOW_SERVICE.equals(name) ? new SafeWindowManager((WindowManager) super.getBaseContext().getSystemService(name)) : super.getSystemService(name));
        }
    }

    public static final class SafeWindowManager implements WindowManager {

        /**
         * This is the platform manager that calls are forwarded to. The wrapper keeps no other
         * state.
         */
        public final WindowManager windowManager;

        public SafeWindowManager(final WindowManager windowManager) {
            this.windowManager = windowManager;
        }

        @Override
        public Display getDefaultDisplay() {
            return this.windowManager.getDefaultDisplay();
        }

        @Override
        public void removeViewImmediate(final View view) {
            this.windowManager.removeViewImmediate(view);
        }

        @Override
        public void addView(final View view, final ViewGroup.LayoutParams params) {
            try {
                // Any Exception is caught here, runtime ones included, so a view can silently fail
                // to attach and the caller gets no sign of it.
                this.windowManager.addView(view, params);
            } catch (Exception e) {
                // Failures to add the view are ignored
            }
        }

        /**
         * Unlike addView, exceptions from updating or removing a view still reach the caller.
         */
        @Override
        public void updateViewLayout(final View view, final ViewGroup.LayoutParams params) {
            this.windowManager.updateViewLayout(view, params);
        }

        @Override
        public void removeView(final View view) {
            this.windowManager.removeView(view);
        }

        @Override
        public void requestAppKeyboardShortcuts(final WindowManager.KeyboardShortcutsReceiver receiver, final int deviceId) {
            this.windowManager.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        // Hidden platform method (abstract in the platform jar), delegated like the others.
        public Region getCurrentImeTouchRegion() {
            return this.windowManager.getCurrentImeTouchRegion();
        }

    }
}
