/*
 * The start: launches Main as Android does, calls s3eBGAPI as the native side does, and prints what
 * came back. Run: mvn test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.SuspendResumeEvent;
import com.cytelor.marmalade.SuspendResumeListener;
import com.rentelin.easyvfr4.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        // Registered before the launch so that the lifecycle events of the whole run are printed;
        // LoaderAPI keeps its listeners in a static list.
        LoaderAPI.addSuspendResumeListener(new SuspendResumeListener()
        {
            @Override
            public void onSuspendResumeEvent(SuspendResumeEvent e)
            {
                System.out.println("event: " + e.eventType);
            }
        });
        ActivityController<Main> app = Host.launch();
        System.out.println("started: " + app.get().getClass().getName());
        System.out.println("Google API client: " + (ShadowDialog.getLatestDialog() != null
                ? "connection failed, error dialog shown (no Google Play services here)" : "connected"));

        // Called directly, as the native side would call it, with the captions set first so the
        // foreground notification below carries them.
        s3eBGAPI bgapi = new s3eBGAPI();
        bgapi.s3eBGAPISetCaptions("EasyVFR4", "Recording the flight");
        bgapi.s3eBGAPISet(0, 1);
        // The shadow of Host.s_Service gives the last notification passed to startForeground, or
        // null when there was none.
        Notification kept = shadowOf(Host.s_Service).getLastForegroundNotification();
        System.out.println("foreground notification: "
                + (kept == null ? "none" : kept.extras.getString(Notification.EXTRA_TITLE) + " / " + kept.extras.getString(Notification.EXTRA_TEXT)));

        // Pause and stop, start and resume, then a final destroy; LoaderActivity's lifecycle
        // methods turn these into SUSPEND, RESUME and SHUTDOWN events for the listener above.
        app.pause().stop();
        app.start().resume();
        app.pause().stop().destroy();
        // Prints every call that NativeSide recorded during the run.
        for (NativeSide.Call call : NativeSide.calls())
        {
            System.out.println("native call: " + call);
        }
    }
}
