/*
 * Robolectric tests of s3eWIFIConfig against the Wi-Fi and connectivity shadows. They cover the
 * current SSID and BSSID, starting and stopping scans, and results sent to the native side as
 * "ssid;bssid;" pairs. They also cover suggesting an access point by name pattern or BSSID once a
 * scan sees it: from Q on through a network request and binding of the process, on P through an
 * added WifiConfiguration. Each test clears NativeSide and launches Main. scanEnds plays the
 * system's scan-done broadcast, and scan and suggestion statuses are read back from NativeSide.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.rentelin.easyvfr4.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

// Wi-Fi, the connected network, scans and a suggested access point.
@RunWith(RobolectricTestRunner.class)
public class WifiTest
{
    private ActivityController<Main> app;
    private WifiManager wifiManager;
    private ConnectivityManager connectivity;

    @Before
    public void launch()
    {
        NativeSide.clear();
        app = Host.launch();
        wifiManager = (WifiManager) app.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivity = (ConnectivityManager) app.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void finish()
    {
        if (!app.get().isDestroyed())
        {
            app.pause().stop().destroy();
        }
    }

    // The system's broadcast when a scan ends, with the access points found. A scan starts with
    // none found, as Robolectric would otherwise end it at once with no EXTRA_RESULTS_UPDATED.
    private void scanEnds(boolean updated, ScanResult... more)
    {
        List<ScanResult> results = new ArrayList<ScanResult>();
        // Hangar (WPA2) and the open Cafe-1 are in every scan; extra access points are appended
        // after them.
        results.add(ShadowScanResult.newInstance("Hangar", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP]", -50, 2412));
        results.add(ShadowScanResult.newInstance("Cafe-1", "aa:bb:cc:dd:ee:02", "[ESS]", -70, 2437));
        results.addAll(List.of(more));
        shadowOf(wifiManager).setScanResults(results);
        // EXTRA_RESULTS_UPDATED false marks a scan the system could not complete.
        app.get().getApplicationContext().sendBroadcast(
                new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, updated));
        // The receiver runs here, before the results are emptied again below.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(wifiManager).setScanResults(new ArrayList<ScanResult>());
    }

    @Test
    public void currentNetworkAndScanResultsReachTheNativeSide()
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Hangar");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01");
        shadowOf(wifiManager).setConnectionInfo(info);
        s3eWIFIConfig wifi = new s3eWIFIConfig();
        // The SSID keeps the quotes Android puts around it.
        assertEquals("\"Hangar\"", wifi.s3eWIFIConfigGetCurrent());
        assertEquals("aa:bb:cc:dd:ee:01", wifi.s3eWIFIConfigGetCurrentBSSID());

        // Stopping when no scan is running returns 1.
        assertEquals(1, wifi.s3eWIFIConfigScanStop());
        assertEquals(0, wifi.s3eWIFIConfigScan());
        scanEnds(true);
        assertEquals(0, wifi.s3eWIFIConfigScan());
        scanEnds(false);
        // Both scans report the same pairs, including the one ended with updated false.
        assertEquals(List.of("Hangar;aa:bb:cc:dd:ee:01;Cafe-1;aa:bb:cc:dd:ee:02;",
                "Hangar;aa:bb:cc:dd:ee:01;Cafe-1;aa:bb:cc:dd:ee:02;"), NativeSide.values("s3eWIFIConfigScanStatus"));

        assertEquals(0, wifi.s3eWIFIConfigScanStop());
        assertEquals(1, wifi.s3eWIFIConfigScanStop());
        scanEnds(true);
        // After the stop, a scan broadcast sends no status, so the count stays at 2.
        assertEquals(2, NativeSide.values("s3eWIFIConfigScanStatus").size());

        shadowOf(wifiManager).setStartScanSucceeds(false);
        // A refused startScan makes the scan call return 1.
        assertEquals(1, wifi.s3eWIFIConfigScan());
    }

    @Test
    public void suggestedAccessPointIsRequestedOnceTheScanSeesIt()
    {
        s3eWIFIConfig wifi = new s3eWIFIConfig();
        // "Cafe*" matches Cafe-1 and not Hangar.
        assertEquals(0, wifi.s3eWIFIConfigSuggestAP("Cafe*", "secret"));
        scanEnds(true);
        // The one access point that matches is asked for by its own name.
        assertEquals("Cafe-1", wifi.g_ScanningSuggestionSSID);
        // Seeing the access point registers the network request with this callback.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(wifi.s3eSuggestNetworkCallback));

        wifi.s3eSuggestNetworkCallback.onAvailable(ShadowNetwork.newInstance(7));
        // onAvailable binds the whole process to the network, here id 7.
        assertEquals(7, connectivity.getBoundNetworkForProcess().getNetId());
        wifi.s3eSuggestNetworkCallback.onUnavailable();

        // Releasing the suggestion unbinds the process and stops listening.
        assertEquals(0, wifi.s3eWIFIConfigSuggestAP("", null));
        assertNull(connectivity.getBoundNetworkForProcess());
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().contains(wifi.s3eSuggestNetworkCallback));
        assertEquals(1, wifi.s3eWIFIConfigSuggestAP(null, null));
        assertEquals(List.of(0, -5, 0), NativeSide.values("s3eWIFIConfigSuggestStatus"));
    }

    @Test
    public void beforeQTheAccessPointIsAddedUnderItsOwnName()
    {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to P to take the path that adds a configuration, and it is restored
        // in finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try
        {
            s3eWIFIConfig wifi = new s3eWIFIConfig();
            // Two access points match the wildcard: the last one is added.
            wifi.s3eWIFIConfigSuggestAP("Cafe*", "secret");
            // Cafe-2 comes after Cafe-1 in the results, so it is the last match and its quoted
            // name is the one added.
            scanEnds(true, ShadowScanResult.newInstance("Cafe-2", "aa:bb:cc:dd:ee:03", "[ESS]", -80, 2462));
            assertEquals("\"Cafe-2\"", wifiManager.getConfiguredNetworks().get(0).SSID);

            // By BSSID, the added configuration takes the matching entry's name, Hangar, and that
            // BSSID; a null password leaves it open.
            wifi.s3eWIFIConfigSuggestAP_BSSID("aa:bb:cc:dd:ee:01", null);
            scanEnds(true);
            WifiConfiguration added = wifiManager.getConfiguredNetworks().get(0);
            assertEquals("\"Hangar\"", added.SSID);
            assertEquals("aa:bb:cc:dd:ee:01", added.BSSID);
            // Each configuration added on this path reports 10.
            assertEquals(List.of(10, 10), NativeSide.values("s3eWIFIConfigSuggestStatus"));
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void suggestionFailsWhenTheScanMissesTheAccessPoint()
    {
        s3eWIFIConfig wifi = new s3eWIFIConfig();
        // No access point has ...:09, so this reports 2.
        wifi.s3eWIFIConfigSuggestAP_BSSID("aa:bb:cc:dd:ee:09", "secret");
        scanEnds(true);
        // Without a wildcard the name must match exactly, so "Cafe" misses Cafe-1 and reports 2.
        wifi.s3eWIFIConfigSuggestAP("Cafe", null);
        scanEnds(true);
        wifi.s3eWIFIConfigSuggestAP("Hangar", null);
        // A scan ended with updated false fails the pending suggestion with -99, even though
        // Hangar is in the results.
        scanEnds(false);
        assertEquals(List.of(2, 2, -99), NativeSide.values("s3eWIFIConfigSuggestStatus"));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        // After those failures, a BSSID that the scan does see still registers the request.
        wifi.s3eWIFIConfigSuggestAP_BSSID("aa:bb:cc:dd:ee:02", null);
        scanEnds(true);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(wifi.s3eSuggestNetworkCallback));
    }
}
