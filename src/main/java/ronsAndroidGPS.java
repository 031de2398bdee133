/*
 * Reports GPS state as an int: -1 if anything throws, 0 if the best high-accuracy provider is not
 * GPS, 1 if it is GPS and the time to first fix reads 0, otherwise 2.
 */
import android.content.ContentResolver;
import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.provider.Settings;

import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;

class ronsAndroidGPS
{
    public int androidIsExternalGPS()
    {
        int ret;
        try {	//Determine whether external GPS is connected
            ContentResolver contentResolver = LoaderActivity.m_Activity.getApplicationContext().getContentResolver();
            int isAirplaneMode = Settings.System.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0);
            LocationManager locationManager = (LocationManager) LoaderAPI.getActivity().getSystemService(Context.LOCATION_SERVICE);
            Criteria ci = new Criteria();
            ci.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            ret = 0;
            // With enabledOnly set to false, disabled providers are considered too, so GPS can be
            // chosen even when it is switched off.
            String bestProvider = locationManager.getBestProvider(ci, false);
            // An empty listener is added before GpsStatus is read and removed after it; the
            // listener does nothing with events.
            GpsStatus.Listener listener = new GpsStatus.Listener() {
                public void onGpsStatusChanged(int event){
                };
            };
            locationManager.addGpsStatusListener(listener);
            GpsStatus  gpsstatus = locationManager.getGpsStatus(null);
            if( bestProvider.equals(LocationManager.GPS_PROVIDER))
            {
                if( gpsstatus.getTimeToFirstFix() == 0 ) ret = 1;
                else ret = 2;
            } else  ret = 0;
            locationManager.removeGpsStatusListener(listener);
        }
        catch (Exception e)
        {
            ret = -1;
        }
        return ret;
    }
}
