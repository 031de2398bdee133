/*
 * Streams barometric pressure readings to native code. The constructor looks up the device's
 * pressure sensor and subscribes to app suspend, resume and shutdown events. Start and stop
 * register and unregister the sensor listener. The running flag decides whether a suspended
 * listener is started again on resume. Each pressure event is forwarded to native code as a float.
 */
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.SuspendResumeEvent;
import com.cytelor.marmalade.SuspendResumeListener;

class s3eAltimeter implements SensorEventListener, SuspendResumeListener
{
    private SensorManager m_SensorManager;
    private Sensor m_Altimeter;
    /**
     * True while readings are wanted; it stays true across a suspend so that resume restarts the
     * sensor.
     */
    private boolean m_Running;

    s3eAltimeter()
    {
        m_SensorManager = (SensorManager) LoaderAPI.getActivity().getSystemService(Context.SENSOR_SERVICE);
        m_Altimeter = m_SensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        LoaderAPI.addSuspendResumeListener(this);
    }

    public int s3eAltimeterStart()
    {
        boolean ok = false;
        // With no pressure sensor, start fails and returns 0.
        if (m_Altimeter != null)
        {
            ok = m_SensorManager.registerListener(this, m_Altimeter, SensorManager.SENSOR_DELAY_NORMAL);
        }

        m_Running = ok;
        return (ok ? 1 : 0);
    }

    public int s3eAltimeterStop()
    {
        m_Running = false;
        m_SensorManager.unregisterListener(this, m_Altimeter);
        return 1;
    }

    // Native callbacks

    private native void onPressureNative(float pressure);

    // SensorEventListener methods

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE)
        {
            // For TYPE_PRESSURE, values[0] is the atmospheric pressure in hPa.
            onPressureNative(event.values[0]);
        }
    }

    // SuspendResumeListener methods

    public void onSuspendResumeEvent(SuspendResumeEvent e)
    {
        // Lifecycle events are ignored unless the sensor was started.
        if (m_Running)
        {
            if (e.eventType == SuspendResumeEvent.EventType.RESUME)
            {
                s3eAltimeterStart();
            }
            if (e.eventType == SuspendResumeEvent.EventType.SUSPEND)
            {
                s3eAltimeterStop();
                m_Running = true;   //so that resume will start it again
            }
            if (e.eventType == SuspendResumeEvent.EventType.SHUTDOWN)
            {
                // Shutdown leaves the flag false, so the sensor is not restarted.
                s3eAltimeterStop();
            }
        }
    }
}
