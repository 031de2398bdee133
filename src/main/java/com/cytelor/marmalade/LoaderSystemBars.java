/*
 * Picks hide, inset or overlay from config and applies it in three layers: window fullscreen flag,
 * bar visibility (insets controller on API 30+, system UI flags before), and content padding.
 * mode() caches the choice once config yields a string. Until then it returns HIDE uncached, and
 * apply posts delayed retries on the main looper, one at a time. All state is static, so it is
 * shared by every activity that calls apply.
 */
package com.cytelor.marmalade;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

// Drives the Android system bars (status + navigation) for Loader screens
// per the DispAndroidSystemBars config setting. While the setting cannot
// be read yet, the apply routine schedules a bounded retry.
class LoaderSystemBars {
    static final int MODE_HIDE    = 0;
    static final int MODE_INSET   = 1;
    static final int MODE_OVERLAY = 2;

    private static final int MODE_DEFAULT = MODE_HIDE;

    private static final int  RETRY_INTERVAL_MS = 250;
    private static final int  RETRY_LIMIT       = 40; // give up after ~10 s

    private static int     s_Mode         = MODE_DEFAULT;
    /**
     * Once true, mode() returns the cached s_Mode and never reads config again.
     */
    private static boolean s_Resolved     = false;
    private static boolean s_RetryPending = false;
    /**
     * Counts retries for the whole process and is never reset in this class, so once 40 are spent
     * no further retry is scheduled.
     */
    private static int     s_Retries      = 0;
    private static Handler s_Handler;

    static int mode() {
        if (s_Resolved) {
            return s_Mode;
        }
        String[] string_value = new String[1];
        // A zero return with a non-null value counts as a read; otherwise nothing is cached and
        // HIDE is returned for now.
        if (LoaderAPI.s3eConfigGetString("s3e", "DispAndroidSystemBars", string_value) == 0
                && string_value[0] != null) {
            // Trimmed and matched ignoring case, so " Inset " selects INSET. An unknown value such
            // as "auto" falls back to HIDE but still marks the mode resolved, so it is not
            // retried.
            String value = string_value[0].trim();
            if (value.equalsIgnoreCase("hide")) {
                s_Mode = MODE_HIDE;
            } else if (value.equalsIgnoreCase("inset")) {
                s_Mode = MODE_INSET;
            } else if (value.equalsIgnoreCase("overlay")) {
                s_Mode = MODE_OVERLAY;
            } else {
                s_Mode = MODE_DEFAULT;
            }
            s_Resolved = true;
            return s_Mode;
        }
        return MODE_DEFAULT;
    }

    // Re-reads the mode each call and applies visibility + insets. If the
    // mode is still unresolved, schedules one more attempt after
    // RETRY_INTERVAL_MS.
    static void apply(final Activity activity, final View content) {
        int m = mode();

        Window window = activity.getWindow();
        // The window flag is cleared in the other modes so switching away from HIDE undoes it.
        if (m == MODE_HIDE) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30.apply(window, m);
        } else {
            Legacy.apply(window, m);
        }
        applyContentInsets(content, m);

        // Retries only while config was unreadable; a resolved mode needs no further pass.
        if (!s_Resolved) {
            scheduleRetry(activity, content);
        }
    }

    private static void scheduleRetry(final Activity activity, final View content) {
        // At most one retry is in flight; with 250 ms spacing and a limit of 40 the retries span
        // 40 × 250 = 10000 ms.
        if (s_RetryPending || s_Retries >= RETRY_LIMIT) {
            return;
        }
        if (s_Handler == null) {
            // A main-looper handler runs each retry on the UI thread, where the window and view
            // calls in apply belong.
            s_Handler = new Handler(Looper.getMainLooper());
        }
        s_RetryPending = true;
        s_Retries++;
        s_Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared before calling apply so that apply can post the next retry if the mode
                // is still unresolved.
                s_RetryPending = false;
                if (!s_Resolved) {
                    apply(activity, content);
                }
            }
        }, RETRY_INTERVAL_MS);
    }

    // Mode INSET pads the content view with the system-bar insets. Other
    // modes remove the listener and reset the padding to zero.
    private static void applyContentInsets(final View content, int mode) {
        if (content == null) {
            return;
        }
        if (mode == MODE_INSET) {
            // Replaces any earlier listener on the view. The insets are returned unconsumed, so
            // child views still receive them.
            content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    int[] padding;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        padding = Api30.systemBarInsets(insets);
                    } else {
                        padding = Legacy.systemBarInsets(insets);
                    }
                    // Arrays are ordered left, top, right, bottom. setPadding is skipped when the
                    // padding already matches.
                    if (v.getPaddingLeft() != padding[0] || v.getPaddingTop() != padding[1]
                            || v.getPaddingRight() != padding[2] || v.getPaddingBottom() != padding[3]) {
                        v.setPadding(padding[0], padding[1], padding[2], padding[3]);
                    }
                    return insets;
                }
            });
            // Asks for an insets pass now, so the padding is set without waiting for the next
            // inset change.
            content.requestApplyInsets();
        } else {
            // Removing the listener stops a later inset pass from putting the padding back after
            // leaving INSET.
            content.setOnApplyWindowInsetsListener(null);
            if (content.getPaddingLeft() != 0 || content.getPaddingTop() != 0
                    || content.getPaddingRight() != 0 || content.getPaddingBottom() != 0) {
                content.setPadding(0, 0, 0, 0);
            }
        }
    }

    // Calls that need API 30; the caller gates entry on Build.VERSION.SDK_INT.
    private static final class Api30 {
        static void apply(Window window, int mode) {
            // Content draws behind the bars in every mode; INSET gets its spacing from the content
            // padding instead.
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            // With no controller, only the decor-fit setting above takes effect.
            if (controller == null) {
                return;
            }
            if (mode == MODE_HIDE) {
                controller.hide(WindowInsets.Type.systemBars());
                // Hidden bars can be revealed briefly by a swipe and hide again on their own.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                controller.show(WindowInsets.Type.systemBars());
            }
        }

        static int[] systemBarInsets(WindowInsets insets) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            return new int[] {bars.left, bars.top, bars.right, bars.bottom};
        }
    }

    // INSET and OVERLAY use the same layout flags; HIDE adds the flags that
    // hide the bars in sticky immersive mode.
    private static final class Legacy {
        /**
         * These flags lay content out behind the bars while leaving the bars visible.
         */
        private static final int LAYOUT_FLAGS =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        static void apply(Window window, int mode) {
            View decor = window.getDecorView();
            if (mode == MODE_HIDE) {
                // HIDE adds hiding of both bars; sticky immersive lets a swipe show them briefly
                // without clearing these flags.
                decor.setSystemUiVisibility(LAYOUT_FLAGS
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                decor.setSystemUiVisibility(LAYOUT_FLAGS);
            }
        }

        static int[] systemBarInsets(WindowInsets insets) {
            return new int[] {
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
            };
        }
    }
}
