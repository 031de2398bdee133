/*
 * Stand-in for the GPS device's old GpsStatus interface. Robolectric's LocationManager refuses it on
 * every API level above 30; the platform refuses it only to apps that target one, and this app
 * targets 25. Here such an app gets its status listeners kept and, as from a GPS that has reported
 * no satellites yet, an empty status.
 */
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@Implements(LocationManager.class)
public class StubGps extends ShadowLocationManager
{
    private final Set<GpsStatus.Listener> m_Listeners = new HashSet<GpsStatus.Listener>();

    private static void checkTarget()
    {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R)
        {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener)
    {
        checkTarget();
        return m_Listeners.add(listener);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener)
    {
        m_Listeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status)
    {
        checkTarget();
        return (status == null) ? ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty") : status;
    }
}
