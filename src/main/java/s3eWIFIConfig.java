/*
 * Connects the app to Android Wi-Fi services. It reads the connected network's SSID and BSSID,
 * runs scans whose results go to native code, and asks the system to join a given access point.
 * Suggesting an access point takes two steps. s3eWIFIConfigSuggestAP stores the target in fields,
 * registers a one-shot scan receiver and starts a scan. When results arrive, that receiver checks
 * that the target is visible and only then calls s3eWIFIConfigSuggestAP_Suggest. It uses the
 * NetworkRequest path on Android Q and later, and WifiConfiguration before that. Asynchronous
 * outcomes go out through s3eWIFIConfigSuggestStatus, and exceptions set ERR_PLATFORM.
 */
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.PatternMatcher;

import com.cytelor.marmalade.LoaderAPI;

import java.util.List;

class s3eWIFIConfig
{
    // Status and error codes passed to native code
    static final int S3E_WIFICONFIG_ERR_PLATFORM = 8;
    /**
     * Codes passed to s3eWIFIConfigSuggestStatus. AP_AVAILABLE is sent only by the pre-Q path,
     * after a network has been added and enabled.
     */
    static final int S3E_WIFICONFIG_SUGGESTION_ERR_NONE = 0;
    static final int S3E_WIFICONFIG_SUGGESTION_ERR_REJECTED = -1;
    static final int S3E_WIFICONFIG_SUGGESTION_ERR_FAILED = 2;
    static final int S3E_WIFICONFIG_SUGGESTION_ERR_AP_UNAVAILABLE = -5;
    static final int S3E_WIFICONFIG_SUGGESTION_ERR_REFUSED = 11;
    static final int S3E_WIFICONFIG_SUGGESTION_ERR_GENERIC = -99;
    static final int S3E_WIFICONFIG_AP_AVAILABLE = 10;

    /**
     * Both managers are fetched once, when the object is built, so LoaderAPI.getActivity() must
     * already return an activity at that point.
     */
    final WifiManager g_WifiManager = (WifiManager) LoaderAPI.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    final ConnectivityManager g_ConnectivityManager = (ConnectivityManager) LoaderAPI.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

    // Error
    private native void s3eWIFIConfigSetErrorCode(int value);

    // Current
    void s3eWIFIConfigGetCurrentID(StringBuilder out_SSID, StringBuilder out_BSSID)
    {
        // Either builder may be null to skip that value. A null WifiInfo appends an empty string
        // rather than raising an error. Any exception is logged and reported as ERR_PLATFORM, and
        // the builders keep whatever was already appended.
        try
        {
            WifiInfo wifiInfo = g_WifiManager.getConnectionInfo();

            if (out_SSID != null)
            {
                String SSID = (wifiInfo != null) ? wifiInfo.getSSID() : "";

                out_SSID.append(SSID);
            }

            if (out_BSSID != null)
            {
                String BSSID = (wifiInfo != null) ? wifiInfo.getBSSID() : "";

                out_BSSID.append(BSSID);
            }
        }
        catch (Exception e)
        {
            LoaderAPI.trace("getConnectionInfo failed: " + e.getMessage());

            s3eWIFIConfigSetErrorCode(S3E_WIFICONFIG_ERR_PLATFORM);
        }
    }

    /**
     * Returns an empty string both when no connection info exists and when the lookup throws.
     * Callers can tell these cases apart only through the error code.
     */
    public String s3eWIFIConfigGetCurrent()
    {
        StringBuilder sb = new StringBuilder();

        s3eWIFIConfigGetCurrentID(sb, null);

        return sb.toString();
    }

    public String s3eWIFIConfigGetCurrentBSSID()
    {
        StringBuilder sb = new StringBuilder();

        s3eWIFIConfigGetCurrentID(null, sb);

        return sb.toString();
    }

    // Scanning
    boolean b_Scanning;

    /**
     * The receiver stays registered across scans until s3eWIFIConfigScanStop. Each broadcast
     * forwards the current result list even when EXTRA_RESULTS_UPDATED is false, so the list
     * passed on may come from an earlier scan.
     */
    final BroadcastReceiver s3eWIFIScanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false) == false)
            {
                LoaderAPI.trace("WiFi scanning failed");
            }

            // Results are passed as "SSID;BSSID;" pairs
            String results = "";

            List<ScanResult> scanResults = g_WifiManager.getScanResults();
            for (ScanResult sr : scanResults)
            {
                // Two access points "Home"/aa:bb:cc:dd:ee:01 and "Cafe"/aa:bb:cc:dd:ee:02 give
                // "Home;aa:bb:cc:dd:ee:01;Cafe;aa:bb:cc:dd:ee:02;". An empty list sends "".
                results += sr.SSID + ";" + sr.BSSID + ";";
            }

            s3eWIFIConfigScanStatus(results);
        }
    };

    /**
     * Returns false both when startScan reports failure and when it throws. Only the throw sets
     * ERR_PLATFORM.
     */
    boolean s3eWIFIConfigScanTrigger()
    {
        boolean success = false;

        try
        {
            success = g_WifiManager.startScan();
        }
        catch (Exception e)
        {
            LoaderAPI.trace("startScan failed: " + e.getMessage());

            s3eWIFIConfigSetErrorCode(S3E_WIFICONFIG_ERR_PLATFORM);
        }

        if (success == false)
        {
            LoaderAPI.trace("WifiManager.startScan failed");
        }

        return success;
    }

    void s3eWIFIConfigScanRegister(BroadcastReceiver receiver)
    {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Registered on the application context, so unregistration must use that same context.
        // Unregistering a receiver that is not registered throws, which is why both callers guard
        // with a flag.
        LoaderAPI.getActivity().getApplicationContext().registerReceiver(receiver, iFilter);
    }

    void s3eWIFIConfigScanUnRegister(BroadcastReceiver receiver)
    {
        LoaderAPI.getActivity().getApplicationContext().unregisterReceiver(receiver);
    }

    /**
     * Registers the receiver only on the first call of a session, but starts a new scan on every
     * call. Returns 1 if the scan could not start and 0 otherwise. The receiver stays registered
     * even when the start fails.
     */
    public int s3eWIFIConfigScan()
    {
        if (b_Scanning == false)
        {
            b_Scanning = true;

            s3eWIFIConfigScanRegister(s3eWIFIScanReceiver);
        }

        int error = !s3eWIFIConfigScanTrigger() ? 1 : 0;

        return error;
    }

    /**
     * Returns 1 when no scan session is active, which prevents a second unregister.
     */
    public int s3eWIFIConfigScanStop()
    {
        if (b_Scanning == false)
        {
            return 1;
        }

        b_Scanning = false;

        s3eWIFIConfigScanUnRegister(s3eWIFIScanReceiver);

        return 0;
    }

    private native void s3eWIFIConfigScanStatus(String value);

    // Suggestion

    boolean g_ScanningSuggestion;
    /**
     * Target of the pending suggestion, written by s3eWIFIConfigSuggestAP and read by
     * s3eSuggestScanReceiver, which sets the SSID to the one the scan found. The public wrappers
     * leave either the SSID or the BSSID null.
     */
    String g_ScanningSuggestionSSID;
    String g_ScanningSuggestionBSSID;
    String g_ScanningSuggestionPass;
    /**
     * True while s3eSuggestNetworkCallback is registered through requestNetwork. It gates the
     * reset branch of the Q path.
     */
    boolean g_ConnectivityManagerListening;
    /**
     * -1 means the pre-Q path has no added network. Otherwise it holds the addNetwork id, which is
     * removed before another network is added or on release.
     */
    int g_NetworkIdLegacy = -1;

    private native void s3eWIFIConfigSuggestStatus(int value);

    final BroadcastReceiver s3eSuggestScanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // One-shot: the flag is cleared and the receiver unregisters itself before anything
            // else, so the next suggestion registers it again.
            g_ScanningSuggestion = false;

            s3eWIFIConfigScanUnRegister(s3eSuggestScanReceiver);

            if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false) == false)
            {
                s3eWIFIConfigSuggestStatus(S3E_WIFICONFIG_SUGGESTION_ERR_GENERIC);

                return;
            }

            // Check wildcard
            String ssid = g_ScanningSuggestionSSID;
            // A trailing '*' turns the SSID into a prefix. For example, "Cafe*" becomes "Cafe" and
            // matches both "Cafe-1" and "CafeGuest".
            boolean wildCard = (ssid != null && ssid.endsWith("*")) ? true : false;
            if (wildCard == true)
            {
                ssid = ssid.substring(0, ssid.length() - 1);
            }

            String ssidMatched = null;
            int count = 0;
            List<ScanResult> scanResults = g_WifiManager.getScanResults();
            for (ScanResult sr : scanResults)
            {
                // No BSSID given, match by SSID
                if (g_ScanningSuggestionBSSID == null)
                {
                    if (wildCard == true)
                    {
                        if (sr.SSID.startsWith(ssid) == true)
                        {
                            ++count;

                            ssidMatched = sr.SSID;
                        }
                    }
                    else
                    {
                        if (sr.SSID.equals(ssid) == true)
                        {
                            ++count;

                            ssidMatched = sr.SSID;
                        }
                    }
                }
                else if (sr.BSSID.equals(g_ScanningSuggestionBSSID) == true)
                {
                    ++count;

                    g_ScanningSuggestionSSID = sr.SSID;

                    break;
                }
            }

            // From Q on, only a unique wildcard match replaces the pattern with the concrete SSID.
            // With the single hit "Cafe-1", "Cafe-1" is suggested. With hits "Cafe-1" and
            // "Cafe-2", count is 2 and "Cafe*" is passed on unchanged. Before Q a network is added
            // by its exact name, so the last hit is suggested.
            if ((wildCard == true) && ((count == 1) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)))
            {
                g_ScanningSuggestionSSID = ssidMatched;
            }

            // The return value of the suggest call is dropped here, so results reach native code
            // only through the status and error calls made inside it.
            if (count > 0)
            {
                s3eWIFIConfigSuggestAP_Suggest(g_ScanningSuggestionSSID, g_ScanningSuggestionPass, g_ScanningSuggestionBSSID);
            }
            else
            {
                s3eWIFIConfigSuggestStatus(S3E_WIFICONFIG_SUGGESTION_ERR_FAILED);
            }
        }
    };

    /**
     * onAvailable binds the whole process to the granted network, so later connections from the
     * process use it. It reports NONE or REJECTED depending on the bind. onLost clears the
     * binding, and onUnavailable only reports AP_UNAVAILABLE.
     */
    final ConnectivityManager.NetworkCallback s3eSuggestNetworkCallback = new ConnectivityManager.NetworkCallback()
    {
        @Override
        public void onAvailable(Network network)
        {
            super.onAvailable(network);

            boolean success = s3eBindProcessToNetwork(network);

            s3eWIFIConfigSuggestStatus(success ? S3E_WIFICONFIG_SUGGESTION_ERR_NONE : S3E_WIFICONFIG_SUGGESTION_ERR_REJECTED);
        }

        @Override
        public void onLost(Network network)
        {
            super.onLost(network);

            s3eBindProcessToNetwork(null);

            s3eWIFIConfigSuggestStatus(S3E_WIFICONFIG_SUGGESTION_ERR_REJECTED);
        }

        @Override
        public void onUnavailable()
        {
            super.onUnavailable();

            s3eWIFIConfigSuggestStatus(S3E_WIFICONFIG_SUGGESTION_ERR_AP_UNAVAILABLE);
        }
    };

    /**
     * bindProcessToNetwork exists from API 23. Older versions use the static
     * setProcessDefaultNetwork. Passing null clears the binding in both cases.
     */
    final boolean s3eBindProcessToNetwork(Network network)
    {
        boolean success;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            success = g_ConnectivityManager.bindProcessToNetwork(network);
        }
        else
        {
            success = ConnectivityManager.setProcessDefaultNetwork(network);
        }

        return success;
    }

    public int s3eWIFIConfigSuggestAP(String ssid, String pass)
    {
        return s3eWIFIConfigSuggestAP(ssid, pass, null);
    }

    /**
     * The SSID is null, so the scan receiver and the suggest paths match by BSSID alone; the
     * receiver fills in the access point's SSID, which the pre-Q path adds the network under.
     */
    public int s3eWIFIConfigSuggestAP_BSSID(String bssid, String pass)
    {
        return s3eWIFIConfigSuggestAP(null, pass, bssid);
    }

    /**
     * If SSID and BSSID are both empty, the target is released and the result is returned at once.
     * Otherwise the call returns 0 immediately whether or not the scan started, and the outcome
     * arrives later through s3eWIFIConfigSuggestStatus.
     */
    int s3eWIFIConfigSuggestAP(String ssid, String pass, String bssid)
    {
        g_ScanningSuggestionSSID = ssid;
        g_ScanningSuggestionBSSID = bssid;
        g_ScanningSuggestionPass = pass;

        // Not setting, release
        if (((ssid == null) || ssid.equals("")) && ((bssid == null) || bssid.equals("")))
        {
            // All-null arguments send each suggest path into its release branch.
            return s3eWIFIConfigSuggestAP_Suggest(null, null, null);
        }

        // Scan first; the suggestion is made once the scan results arrive
        if (g_ScanningSuggestion == false)
        {
            g_ScanningSuggestion = true;

            s3eWIFIConfigScanRegister(s3eSuggestScanReceiver);
        }

        s3eWIFIConfigScanTrigger();

        return 0;
    }

    int s3eWIFIConfigSuggestAP_Suggest(String ssid, String pass, String bssid)
    {
        int error = 0;
        // WifiNetworkSpecifier requires Android Q (API 29).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            error = s3eWIFIConfigSuggestAP_SuggestAPI(ssid, pass, bssid);
        }
        else
        {
            error = s3eWIFIConfigSuggestAP_SuggestLegacy(ssid, pass, bssid);
        }

        return error;
    }

    /**
     * Returns 0 once the request is registered or released, 2, 3 or 4 for the failing step, and 1
     * when there is nothing to release.
     */
    int s3eWIFIConfigSuggestAP_SuggestAPI(String ssid, String pass, String bssid)
    {
        if (((ssid != null) && !ssid.equals("")) || ((bssid != null) && !bssid.equals("")))
        {
            WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();

            // Only a WPA2 passphrase is set. A null or empty pass builds a specifier for an open
            // network.
            if ((pass != null) && !pass.equals(""))
            {
                builder.setWpa2Passphrase(pass);
            }

            // A BSSID takes precedence. When it is null, the outer test guarantees a non-empty
            // SSID for the else branch.
            if (bssid != null)
            {
                builder.setBssid(MacAddress.fromString(bssid));
            }
            else
            {
                PatternMatcher pm;

                if (ssid.endsWith("*") == true)
                {
                    // "Cafe*" becomes the prefix pattern "Cafe". Without a '*', the SSID must
                    // match literally.
                    pm = new PatternMatcher(ssid.substring(0, ssid.length() - 1), PatternMatcher.PATTERN_PREFIX);
                }
                else
                {
                    pm = new PatternMatcher(ssid, PatternMatcher.PATTERN_LITERAL);
                }

                builder.setSsidPattern(pm);
            }

            WifiNetworkSpecifier specifier = builder.build();
            if (specifier == null)
            {
                s3eWIFIConfigSetErrorCode(S3E_WIFICONFIG_ERR_PLATFORM);

                return 2;
            }

            // The system shows a specifier request to the user for approval. The answer arrives
            // through s3eSuggestNetworkCallback, not through this return value.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                    .setNetworkSpecifier(specifier)
                    .build();

            if (request == null)
            {
                s3eWIFIConfigSetErrorCode(S3E_WIFICONFIG_ERR_PLATFORM);

                return 3;
            }

            try
            {
                // The callback can be registered only once: a request still active from an
                // earlier suggestion is released first, with its binding.
                if (g_ConnectivityManagerListening == true)
                {
                    g_ConnectivityManagerListening = false;

                    s3eBindProcessToNetwork(null);

                    g_ConnectivityManager.unregisterNetworkCallback(s3eSuggestNetworkCallback);
                }

                g_ConnectivityManager.requestNetwork(request, s3eSuggestNetworkCallback);
                // The flag is set only after requestNetwork succeeds, so the reset branch never
                // unregisters a callback that was not registered.
                g_ConnectivityManagerListening = true;
            }
            catch (Exception e)
            {
                LoaderAPI.trace("requestNetwork failed: " + e.getMessage());

                s3eWIFIConfigSetErrorCode(S3E_WIFICONFIG_ERR_PLATFORM);

                return 4;
            }

            return 0;
        }

        // Reset
        if (g_ConnectivityManagerListening == true)
        {
            // Reset order: clear the binding, report its result, then unregister the callback, so
            // no onLost arrives after the flag is cleared.
            g_ConnectivityManagerListening = false;

            boolean success = s3eBindProcessToNetwork(null);

            s3eWIFIConfigSuggestStatus(success ? S3E_WIFICONFIG_SUGGESTION_ERR_NONE : S3E_WIFICONFIG_SUGGESTION_ERR_REJECTED);

            g_ConnectivityManager.unregisterNetworkCallback(s3eSuggestNetworkCallback);

            return 0;
        }

        return 1;
    }

    /**
     * Pre-Q path using WifiConfiguration. Any network added earlier is removed first, so at most
     * one added network is tracked.
     */
    int s3eWIFIConfigSuggestAP_SuggestLegacy(String ssid, String pass, String bssid)
    {
        if (((ssid != null) && !ssid.equals("")) || ((bssid != null) && !bssid.equals("")))
        {
            if (g_NetworkIdLegacy >= 0)
            {
                g_WifiManager.removeNetwork(g_NetworkIdLegacy);

                g_NetworkIdLegacy = -1;
            }

            try
            {
                WifiConfiguration wifiConfig = new WifiConfiguration();
                if (bssid != null)
                {
                    wifiConfig.BSSID = bssid;
                }
                // Adding a network needs its SSID, with or without a BSSID.
                if (ssid != null)
                {
                    // WifiConfiguration expects quoted text, so Home is stored as "Home". The
                    // pre-shared key below is quoted the same way.
                    wifiConfig.SSID = "\"" + ssid + "\"";
                }

                if ((pass != null) && !pass.equals(""))
                {
                    wifiConfig.preSharedKey = "\"" + pass + "\"";
                }

                int netId = g_WifiManager.addNetwork(wifiConfig);
                // addNetwork returns -1 on failure. enableNetwork with true also disables the
                // other configured networks.
                if ((netId < 0) || (g_WifiManager.enableNetwork(netId, true) == false))
                {
                    s3eWIFIConfigSuggestStatus(S3E_WIFICONFIG_SUGGESTION_ERR_REFUSED);

                    return 1;
                }

                g_NetworkIdLegacy = netId;

                // Reported as soon as the network is enabled, without waiting for the connection
                // to complete.
                s3eWIFIConfigSuggestStatus(S3E_WIFICONFIG_AP_AVAILABLE);
            }
            catch (Exception e)
            {
                LoaderAPI.trace("requestNetwork failed: " + e.getMessage());

                s3eWIFIConfigSetErrorCode(S3E_WIFICONFIG_ERR_PLATFORM);
            }

            return 0;
        }

        // Release returns 0 only when removeNetwork succeeds. On failure the id is kept, so a
        // later release can retry. Returns 1 when nothing was added.
        if (g_NetworkIdLegacy >= 0)
        {
            if (g_WifiManager.removeNetwork(g_NetworkIdLegacy) == true)
            {
                g_NetworkIdLegacy = -1;

                return 0;
            }
        }

        return 1;
    }
}
