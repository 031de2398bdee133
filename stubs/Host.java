/*
 * Stand-in for the part of Android's host that Robolectric leaves out: it does not create a bound
 * service, and hands bindService's connection no component and no binder. launch() creates
 * s3eFGKeeperService and lets bindService reach it, as the host does, gives the app the back
 * callbacks that its manifest asks for, then launches Main as Android does: create, start, resume.
 */
import android.content.ComponentName;
import android.os.Looper;

import com.cytelor.marmalade.s3eFGKeeperService;
import com.rentelin.easyvfr4.Main;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public class Host
{
    // The service that the last launch created.
    public static s3eFGKeeperService s_Service;

    public static ActivityController<Main> launch()
    {
        s_Service = Robolectric.buildService(s3eFGKeeperService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), s3eFGKeeperService.class),
                s_Service.onBind(null));
        // The manifest's android:enableOnBackInvokedCallback="true", which Robolectric does not read.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
