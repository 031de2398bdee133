/*
 * Robolectric tests that launch Main through Host and check the loader it runs. They cover
 * lifecycle events reaching SuspendResumeListeners and the foreground keeper, a rotation handled
 * in place, config lookups through LoaderAPI, the back callback, system-bar insets and background
 * keeping through s3eBGAPI. Each test clears the NativeSide record and then launches, so native
 * calls such as notifyChange are read back for that test alone. finish tears the activity down
 * unless the test has already destroyed it.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;
import com.cytelor.marmalade.LoaderFGKeeper;
import com.cytelor.marmalade.SuspendResumeEvent;
import com.cytelor.marmalade.SuspendResumeListener;
import com.rentelin.easyvfr4.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

// The loader as Main runs it.
@RunWith(RobolectricTestRunner.class)
public class LoaderTest
{
    /**
     * Controller from Host.launch, already created, started and resumed; tests move the lifecycle
     * on through it.
     */
    private ActivityController<Main> app;

    @Before
    public void launch()
    {
        // NativeSide keeps its calls in a static list that outlives each test, so it is emptied
        // before the launch.
        NativeSide.clear();
        app = Host.launch();
    }

    @After
    public void finish()
    {
        // startReportsLifecycleToListenersAndKeeper destroys the activity itself, so the teardown
        // is skipped then.
        if (!app.get().isDestroyed())
        {
            app.pause().stop().destroy();
        }
    }

    // The suspend/resume events that reach a listener from now on.
    private static List<SuspendResumeEvent.EventType> listen()
    {
        // The listener keeps adding to this list after it is returned, so the caller sees every
        // event that arrives later.
        final List<SuspendResumeEvent.EventType> events = new ArrayList<SuspendResumeEvent.EventType>();
        LoaderAPI.addSuspendResumeListener(new SuspendResumeListener()
        {
            @Override
            public void onSuspendResumeEvent(SuspendResumeEvent e)
            {
                events.add(e.eventType);
            }
        });
        return events;
    }

    @Test
    public void startReportsLifecycleToListenersAndKeeper()
    {
        // Registered after the launch, so the first recorded event is from the pause below, not
        // from startup.
        List<SuspendResumeEvent.EventType> events = listen();
        assertSame(app.get(), LoaderActivity.m_Activity);
        assertSame(app.get(), LoaderAPI.getActivity());
        assertNotNull(LoaderFGKeeper.getInstance());
        assertNull(app.get().getActionBar());

        // Traced: pause gives SUSPEND, resume gives RESUME, the second pause gives SUSPEND, stop
        // gives nothing and destroy gives SHUTDOWN, which makes four events.
        app.pause().resume().pause().stop().destroy();

        assertEquals(List.of(SuspendResumeEvent.EventType.SUSPEND, SuspendResumeEvent.EventType.RESUME,
                SuspendResumeEvent.EventType.SUSPEND, SuspendResumeEvent.EventType.SHUTDOWN), events);
        assertNull(LoaderFGKeeper.getInstance());
        // After destroy, the activity has stopped a service, and the keeper instance is gone.
        assertNotNull(shadowOf(app.get()).getNextStoppedService());
    }

    @Test
    public void rotationReachesTheRunningLoaderAsAConfigurationChange()
    {
        List<SuspendResumeEvent.EventType> events = listen();
        // An s3eBGAPI is created so that foreground changes reach notifyChange; the assertion
        // below shows the rotation itself sends none.
        new s3eBGAPI();
        Main main = app.get();
        Configuration turned = new Configuration(main.getResources().getConfiguration());
        // Flips to whichever orientation is not current, so the configuration always differs:
        // portrait becomes landscape, anything else becomes portrait.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

        app.configurationChange(turned);
        app.pause();

        // The same instance means Main took the change without being recreated; a restart would
        // also have sent SHUTDOWN.
        assertSame(main, app.get());
        assertFalse(events.contains(SuspendResumeEvent.EventType.SHUTDOWN));
        // The single 0 comes from the pause, not the configuration change.
        assertEquals(List.of(0), NativeSide.values("notifyChange"));
    }

    @Test
    public void configReadsValuesAndLeavesAbsentOnesUntouched()
    {
        // 7 is a marker: a successful read overwrites it, here with the setting's value 0.
        int[] keep = { 7 };
        // 0 means found; any other value means not found.
        assertEquals(0, LoaderAPI.s3eConfigGetInt("s3e", "AndroidDefaultKeepBG", keep));
        assertEquals(0, keep[0]);
        String[] bars = new String[1];
        assertEquals(0, LoaderAPI.s3eConfigGetString("s3e", "DispAndroidSystemBars", bars));
        assertEquals("inset", bars[0]);

        int[] absent = { 7 };
        // A missing key, another group and a key that holds a string ("inset") all fail for the
        // int getter and leave absent[0] at 7.
        assertNotEquals(0, LoaderAPI.s3eConfigGetInt("s3e", "NoSuchSetting", absent));
        assertNotEquals(0, LoaderAPI.s3eConfigGetInt("other", "AndroidDefaultKeepBG", absent));
        assertNotEquals(0, LoaderAPI.s3eConfigGetInt("s3e", "DispAndroidSystemBars", absent));
        assertEquals(7, absent[0]);
        String[] none = { "kept" };
        // The string getter likewise leaves its array untouched when the key is missing.
        assertNotEquals(0, LoaderAPI.s3eConfigGetString("s3e", "NoSuchSetting", none));
        assertEquals("kept", none[0]);
    }

    @Test
    public void backEventFinishesTheActivity()
    {
        // Host enabled OnBackInvokedCallback, so back goes through the dispatcher's top callback
        // rather than onBackPressed.
        app.get().getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void insetSystemBarsFromConfigPadTheContent()
    {
        // With DispAndroidSystemBars set to "inset", the window is not fullscreen, so the bars
        // stay visible.
        assertEquals(0, app.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View content = ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        // A 63-pixel status bar on top and a 126-pixel navigation bar at the bottom; the content
        // view takes each as padding.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 126)).build();
        content.dispatchApplyWindowInsets(insets);
        assertEquals(63, content.getPaddingTop());
        assertEquals(126, content.getPaddingBottom());
    }

    @Test
    public void backgroundKeepingFollowsSetAndReportsForegroundChanges()
    {
        s3eBGAPI bgapi = new s3eBGAPI();
        // The captions become the foreground notification's title and text.
        bgapi.s3eBGAPISetCaptions("EasyVFR4", "Recording");
        // With nothing set, pausing leaves the service without a foreground notification.
        app.pause();
        // AndroidDefaultKeepBG=0: not kept by default
        assertNull(shadowOf(Host.s_Service).getLastForegroundNotification());
        app.resume();

        // Setting 1 puts the service in the foreground with the captions, and setting 0 below
        // takes it out again.
        bgapi.s3eBGAPISet(0, 1);
        Notification kept = shadowOf(Host.s_Service).getLastForegroundNotification();
        assertEquals("EasyVFR4", kept.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Recording", kept.extras.getString(Notification.EXTRA_TEXT));
        bgapi.s3eBGAPISet(0, 0);
        assertTrue(shadowOf(Host.s_Service).isForegroundStopped());

        // The pause reports 0 and the resume 1; neither s3eBGAPISet call adds a notifyChange.
        assertEquals(List.of(0, 1), NativeSide.values("notifyChange"));
    }
}
