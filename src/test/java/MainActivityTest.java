/*
 * Robolectric tests of the MainActivity behaviour that Main inherits. They cover Google Play
 * connection failures shown as ErrorDialogFragments and retried after a resolution, trim-memory
 * levels forwarded to onLowMemory, new intents logged under the EasyVFR4 tag by action and type,
 * and the wearable notification. Each test launches through Host and is torn down after.
 * errorDialogs runs the main looper's pending work and then collects the dialog fragments.
 * awaitErrorDialogs polls it because the client reports failure from another thread.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.rentelin.android.pfmsAndroidActivity.MainActivity;
import com.rentelin.easyvfr4.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

// MainActivity as Main runs it.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private ActivityController<Main> app;

    @Before
    public void launch()
    {
        app = Host.launch();
    }

    @After
    public void finish()
    {
        // Always torn down here, since no test in this class destroys the activity itself.
        app.pause().stop().destroy();
    }

    private List<MainActivity.ErrorDialogFragment> errorDialogs()
    {
        // Pending fragment transactions, such as showing or dismissing a dialog, are applied
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<MainActivity.ErrorDialogFragment> found = new ArrayList<MainActivity.ErrorDialogFragment>();
        for (Fragment fragment : app.get().getFragmentManager().getFragments())
        {
            if (fragment instanceof MainActivity.ErrorDialogFragment)
            {
                found.add((MainActivity.ErrorDialogFragment) fragment);
            }
        }
        return found;
    }

    // The client fails on its own thread, so its dialog comes a moment later.
    private List<MainActivity.ErrorDialogFragment> awaitErrorDialogs() throws InterruptedException
    {
        // Polls at most 500 times with 10 ms sleeps, about 5 s, then returns what it finds,
        // possibly empty; callers check the size.
        for (int wait = 0; wait < 500 && errorDialogs().isEmpty(); wait++)
        {
            Thread.sleep(10);
        }
        return errorDialogs();
    }

    @Test
    public void failedConnectionShowsOneErrorDialogUntilItIsDismissed() throws InterruptedException
    {
        // No Google Play services here: the connect in onStart fails without a resolution.
        List<MainActivity.ErrorDialogFragment> shown = awaitErrorDialogs();
        assertEquals(1, shown.size());
        // The one dialog comes from the failure of the connect in onStart.
        assertTrue(shown.get(0).getDialog().isShowing());

        app.get().onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        // A second failure while a dialog is up adds no second dialog.
        assertEquals(1, errorDialogs().size());

        shown.get(0).dismiss();
        // Dismissing removes the fragment, so the next failure shows a dialog again.
        assertEquals(0, errorDialogs().size());
        app.get().onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        assertEquals(1, errorDialogs().size());
    }

    @Test
    public void resolvedConnectionErrorConnectsAgain() throws InterruptedException
    {
        awaitErrorDialogs().get(0).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // FLAG_IMMUTABLE is needed because Android 12 and later reject a PendingIntent that
        // declares no mutability.
        PendingIntent signIn = PendingIntent.getActivity(app.get(), 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        // A result with a resolution starts that resolution as an intent-sender request instead of
        // a dialog. While it is pending, the SERVICE_MISSING failure after it shows no dialog
        // either.
        app.get().onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
        app.get().onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        assertEquals(0, errorDialogs().size());

        // The user fixes the error: the client connects again and, with no Google Play services
        // here, fails on its own thread; that failure is shown.
        int request = shadowOf(app.get()).getLastIntentSenderRequest().requestCode;
        // Answers with the request's own code, so MainActivity takes the result as the end of its
        // resolution.
        shadowOf(app.get()).callOnActivityResult(request, Activity.RESULT_OK, null);
        assertEquals(1, awaitErrorDialogs().size());
    }

    public static class LowMemoryProbe extends Fragment
    {
        /**
         * Counts the onLowMemory calls that reach an attached fragment.
         */
        int lowMemoryCalls;

        @Override
        public void onLowMemory()
        {
            lowMemoryCalls++;
        }
    }

    @Test
    public void onlyCriticalTrimMemoryReachesOnLowMemory()
    {
        LowMemoryProbe probe = new LowMemoryProbe();
        // commitNow attaches the fragment at once, so the trim calls below find it.
        app.get().getFragmentManager().beginTransaction().add(probe, "probe").commitNow();

        // RUNNING_LOW forwards nothing, while RUNNING_CRITICAL and COMPLETE each forward one
        // onLowMemory, giving a count of 0, then 1, then 2.
        app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(0, probe.lowMemoryCalls);
        app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(1, probe.lowMemoryCalls);
        app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals(2, probe.lowMemoryCalls);
    }

    private String lastLog()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EasyVFR4");
        // Last message under the tag; throws if nothing was logged there.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void newIntentReplacesTheIntentAndIsHandledByActionAndType()
    {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        app.newIntent(send);
        // The new intent replaces the activity's intent, and the log names its action.
        assertSame(send, app.get().getIntent());
        assertEquals("OnNewIntent() Received ACTION_SEND", lastLog());

        app.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*"));
        assertEquals("OnNewIntent() Received ACTION_SEND_MULTIPLE", lastLog());
        app.newIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"));
        assertEquals("OnNewIntent() Received ACTION_VIEW", lastLog());
        // Without a type, even a known action is not handled.
        app.newIntent(new Intent(Intent.ACTION_SEND));
        assertEquals("OnNewIntent() Received an NonHandled Intent", lastLog());
    }

    @Test
    public void wearableNotificationReplacesTheLastOne()
    {
        // Each call returns 1, the second one as well.
        assertEquals(1, app.get().SendNotificationtoWearableDevice("Field", "Landed"));
        assertEquals(1, app.get().SendNotificationtoWearableDevice("Field", "Taxiing"));

        NotificationManager manager = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The second notification reuses id 1, so it replaces the first and only the latest text,
        // "Taxiing", remains.
        assertEquals(1, shadowOf(manager).size());
        Notification posted = shadowOf(manager).getNotification(1);
        assertEquals("Field", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Taxiing", posted.extras.getString(Notification.EXTRA_TEXT));
        // Posted as ongoing, and tapping it sends an ACTION_VIEW intent.
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(posted.contentIntent).getSavedIntent().getAction());
    }
}
