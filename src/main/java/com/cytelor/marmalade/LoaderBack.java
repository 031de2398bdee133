/*
 * The static s_Callback records the one registration. While it is set, register does nothing, and
 * unregister clears it. So register and unregister calls must pair up, and a second activity
 * cannot register until the first one unregisters.
 */
package com.cytelor.marmalade;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

// Cross-version wrapper around the back-invoked callback.
// On API 33 (TIRAMISU) and later a callback forwards back events to the
// activity; on older targets the wrapper is a no-op so callers can
// dispatch unconditionally.
class LoaderBack {

    /**
     * Typed as Object so the field never names the API 33 callback type; it holds whatever
     * Api33.register returned.
     */
    private static Object s_Callback;

    static void register(LoaderActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && s_Callback == null) {
            s_Callback = Api33.register(activity);
        }
    }

    static void unregister(LoaderActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && s_Callback != null) {
            Api33.unregister(activity, s_Callback);
            // Cleared so a later register call installs a fresh callback for the new activity.
            s_Callback = null;
        }
    }

    // Holds the calls that need API 33; only reached after the SDK check.
    private static final class Api33 {
        static Object register(final LoaderActivity activity) {
            OnBackInvokedCallback cb = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    // Each back event is forwarded to the activity that was passed to register,
                    // not to any later activity.
                    activity.onBackInvoked();
                }
            };
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
            // Returned so unregister can hand the dispatcher the exact instance it registered.
            return cb;
        }

        static void unregister(LoaderActivity activity, Object token) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) token);
        }
    }
}
