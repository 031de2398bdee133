/*
 * Calls the smaller extensions as the native side would and checks their effects through
 * Robolectric's shadows: window and keyboard metrics, watch notifications, location providers, PDF
 * viewing, a wait dialog, the pressure sensor and text to speech. Each test runs against a freshly
 * launched Main with the NativeSide recording cleared, and the activity is destroyed afterwards
 * unless it already was. Several checks move the activity through pause and resume to see an
 * extension follow the lifecycle. idle() runs the main looper so that work posted to the UI thread
 * has happened before an assertion reads its result.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.rentelin.easyvfr4.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.List;

// The smaller extensions, called as the native side calls them.
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest
{
    private ActivityController<Main> app;

    @Before
    public void launch()
    {
        // Drops calls from earlier tests, so NativeSide.values in the altimeter test holds only
        // this test's reading.
        NativeSide.clear();
        app = Host.launch();
    }

    @After
    public void finish()
    {
        if (!app.get().isDestroyed())
        {
            app.pause().stop().destroy();
        }
    }

    /**
     * Runs the tasks queued on the main looper, so posted work, such as layout after an insets
     * change, is done before the next assertion.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void osMetricsDescribeTheWindowAndTheAppState()
    {
        pfmsOSMetrics metrics = new pfmsOSMetrics();
        WindowMetrics window = app.get().getSystemService(WindowManager.class).getCurrentWindowMetrics();
        // Real size is the whole window; usable size may leave out system bars, so only usable.y
        // <= real.y is expected.
        Point real = pfmsOSMetrics.getRealScreenSize(app.get());
        Point usable = pfmsOSMetrics.getAppUsableScreenSize(app.get());
        assertEquals(window.getBounds().width(), real.x);
        assertTrue(usable.y <= real.y);
        // The status and navigation bars are expected to span the full width, with the navigation
        // bar at the bottom: its Y is the height minus its own height.
        assertEquals(window.getBounds().width(), metrics.StatusbarW());
        assertEquals(window.getBounds().width(), metrics.NavigationW());
        assertEquals(window.getBounds().height() - metrics.NavigationH(), metrics.NavigationY());
        // The emulated display has no cutouts.
        assertEquals(0, metrics.CutoutCount());

        // 1 after pause alone, 0 again after resume, and 1 after stop, so pausing is already
        // enough to count as background.
        assertEquals(0, metrics.AppIsRunningInBackground());
        app.pause();
        assertEquals(1, metrics.AppIsRunningInBackground());
        app.resume();
        assertEquals(0, metrics.AppIsRunningInBackground());
        app.pause().stop();
        assertEquals(1, metrics.AppIsRunningInBackground());
    }

    @Test
    public void cutoutGettersGiveZeroOutsideTheLastCount()
    {
        pfmsOSMetrics metrics = new pfmsOSMetrics();
        // The count, one past the last index, and -1 both lie outside the range and are expected
        // to give 0.
        int count = metrics.CutoutCount();
        assertEquals(0, metrics.CutoutX(count));
        assertEquals(0, metrics.CutoutY(-1));
        assertEquals(0, metrics.CutoutW(count));
        assertEquals(0, metrics.CutoutH(-1));
    }

    /**
     * Copies the current insets state and adds an IME source along the bottom: for height 200 and
     * window height h the frame runs from h - 200 to h, is 10000 wide, and is visible only when
     * height > 0. Pushing the state to the controller, laying out again and idling lets the insets
     * reach the window's listeners.
     */
    private static void showKeyboard(ViewRootImpl root, int height, int windowHeight)
    {
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        InsetsSource ime = state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime());
        ime.setFrame(0, windowHeight - height, 10000, windowHeight);
        ime.setVisible(height > 0);
        root.getInsetsController().onStateChanged(state);
        root.requestLayout();
        idle();
    }

    @Test
    public void keyboardFollowsTheImeInsetUntilTerminated()
    {
        pfmsOSMetrics metrics = new pfmsOSMetrics();
        // Lets the first layout finish so the decor has its size, while no keyboard is shown yet.
        idle();
        assertEquals(0, metrics.KeyboardH());
        android.view.View decor = app.get().getWindow().getDecorView();
        int h = decor.getHeight();

        showKeyboard(decor.getViewRootImpl(), 200, h);
        assertEquals(0, metrics.KeyboardX());
        assertEquals(h - 200, metrics.KeyboardY());
        // The width is expected to be the decor's, not the IME frame's 10000.
        assertEquals(decor.getWidth(), metrics.KeyboardW());
        assertEquals(200, metrics.KeyboardH());

        // Terminate is expected to log a zero-sized keyboard once the looper has run.
        metrics.KeyboardTerminate();
        idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("pfmsOSMetrics");
        assertEquals("soft keyboard hidden x=0 y=0 w=0 h=0", logs.get(logs.size() - 1).msg);
        // A later getter attaches again.
        assertEquals(200, metrics.KeyboardH());
    }

    @Test
    public void smartWatchNotificationsArePostedAndAllCancelled()
    {
        pfmsSmartWatch watch = new pfmsSmartWatch();
        // Notification 7 passes true and 8 passes false as the last argument; only 7 is checked
        // for the raw sound.
        watch.SendNotification(7, "Traffic", "Traffic alert", "Glider 2 o'clock", "", 5000, true);
        watch.SendNotification(8, "Traffic", "Airspace", "CTR ahead", "", 5000, false);

        NotificationManager manager = (NotificationManager) app.get().getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Two distinct ids, so both stay posted side by side.
        assertEquals(2, shadowOf(manager).size());
        Notification alert = shadowOf(manager).getNotification(7);
        assertEquals("Traffic alert", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Glider 2 o'clock", alert.extras.getString(Notification.EXTRA_TEXT));
        // The sound is a raw resource of the app's package, addressed by an android.resource URI.
        assertEquals(Uri.parse("android.resource://com.rentelin.easyvfr4/raw/airplanepasound"), alert.sound);
        assertEquals("Traffic", alert.getGroup());

        watch.CancelAllNotifications();
        // Both notifications are removed.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void gpsIsReportedOnlyWhenItIsTheBestProvider()
    {
        ronsAndroidGPS gps = new ronsAndroidGPS();
        // A GPS that has not fixed yet: time to first fix 0.
        assertEquals(1, gps.androidIsExternalGPS());

        LocationManager locations = (LocationManager) app.get().getSystemService(Context.LOCATION_SERVICE);
        // Without the GPS provider another provider is best, so the answer is 0.
        shadowOf(locations).removeProvider(LocationManager.GPS_PROVIDER);
        assertEquals(0, gps.androidIsExternalGPS());
        for (String provider : locations.getAllProviders())
        {
            shadowOf(locations).removeProvider(provider);
        }
        // With no provider at all the answer is -1.
        assertEquals(-1, gps.androidIsExternalGPS());
    }

    @Test
    public void pdfOpensThroughTheFileProviderOrExplainsWhyNot()
    {
        // The file is never created; only the URI mapping and the intent are checked.
        File chart = new File(app.get().getFilesDir(), "charts/EDDF.pdf");
        ronsAndroidPDFViewer viewer = new ronsAndroidPDFViewer();
        viewer.ViewAndroidPDF("file://" + chart.getPath(), "guid-1");

        Intent view = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.rentelin.easyvfr4.provider/files/charts/EDDF.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        // The viewing app may read the content URI only through this grant.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // No app that views PDFs is installed.
        shadowOf(app.get().getApplication()).checkActivities(true);
        // A plain path is accepted as well; with activity checking on, nothing resolves the view
        // intent, so starting it fails and an error dialog is shown.
        viewer.ViewAndroidPDF(chart.getPath(), "guid-2");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals("EasyVFR4 view document error", shadowOf((AlertDialog) dialog).getTitle().toString());

        // A file outside the provider's folders is explained the same way.
        viewer.ViewAndroidPDF(new File(app.get().getCacheDir(), "EDDF.pdf").getPath(), "guid-3");
        // A new dialog is expected rather than the first one being reused.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void waitDialogShowsAndHides()
    {
        // Shows a spinning ProgressDialog with the given title and message.
        ronsAndroidWaitDialog wait = new ronsAndroidWaitDialog();
        wait.androidWaitSymbolOn("Loading", "Charts");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.isIndeterminate());
        assertEquals("Loading", shadowOf(dialog).getTitle().toString());
        assertEquals("Charts", shadowOf(dialog).getMessage().toString());

        // Off dismisses that same dialog.
        wait.androidWaitSymbolOff();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void altimeterSendsPressureAndPausesWithTheApp()
    {
        SensorManager sensors = (SensorManager) app.get().getSystemService(Context.SENSOR_SERVICE);
        // With no pressure sensor on the device, start is expected to give 0.
        assertEquals(0, new s3eAltimeter().s3eAltimeterStart());

        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(pressure);
        // A new instance after the sensor is added; start gives 1 and registers it as the sensor
        // listener.
        s3eAltimeter altimeter = new s3eAltimeter();
        assertEquals(1, altimeter.s3eAltimeterStart());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[] { 1013.25f }).build());
        // The reading is passed on unchanged to onPressureNative.
        assertEquals(List.of(1013.25f), NativeSide.values("onPressureNative"));

        // Listening follows the app: off on pause, on again on resume.
        app.pause();
        assertFalse(shadowOf(sensors).hasListener(altimeter));
        app.resume();
        assertTrue(shadowOf(sensors).hasListener(altimeter));

        // After stop, resuming the app is expected not to register the listener again.
        assertEquals(1, altimeter.s3eAltimeterStop());
        app.pause().resume();
        assertFalse(shadowOf(sensors).hasListener(altimeter));
    }

    @Test
    public void speechStartsAfterTheEngineIsReady()
    {
        // sp.tts is the engine the extension created; its init listener is called by hand below.
        speech sp = new speech();
        sp.SaySpeech("Runway two five");
        // The engine is still initialising.
        assertNull(shadowOf(sp.tts).getLastSpokenText());

        // A failed init leaves speech unavailable, so the second call speaks nothing either.
        shadowOf(sp.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        sp.SaySpeech("Runway two five");
        assertNull(shadowOf(sp.tts).getLastSpokenText());

        // After a successful init the text is spoken, and QUEUE_FLUSH means it replaces anything
        // queued.
        shadowOf(sp.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        sp.SaySpeech("Runway two five");
        assertEquals("Runway two five", shadowOf(sp.tts).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(sp.tts).getQueueMode());
    }
}
