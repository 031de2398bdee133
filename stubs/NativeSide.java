/*
 * Stand-in for the app's native (C/C++) side, which is not in this repository: Robolectric shadows
 * of the extension classes' native methods. Each call is recorded with its arguments;
 * pfmsSyncDirProgressCallback answers 0, "go on".
 */
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shadows of the extensions' native methods that append every call, with its arguments, to one
 * static list. Each append, each copy and each clear takes the list's lock, so a native-thread
 * caller can record while a test reads. calls(method) and values(method) filter the copied list,
 * and values keeps each call's first argument only. Tests must call clear, because the list
 * outlives each test.
 */
public class NativeSide
{
    public static final class Call
    {
        public final String method;
        public final Object[] args;

        Call(String method, Object[] args)
        {
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString()
        {
            return method + Arrays.deepToString(args);
        }
    }

    private static final List<Call> s_Calls = new ArrayList<Call>();

    static void record(String method, Object... args)
    {
        synchronized (s_Calls)
        {
            s_Calls.add(new Call(method, args));
        }
    }

    // The calls so far, oldest first.
    public static List<Call> calls()
    {
        synchronized (s_Calls)
        {
            return new ArrayList<Call>(s_Calls);
        }
    }

    // The calls of one native method, oldest first.
    public static List<Call> calls(String method)
    {
        List<Call> found = new ArrayList<Call>();
        for (Call call : calls())
        {
            if (call.method.equals(method))
            {
                found.add(call);
            }
        }
        return found;
    }

    // The first argument of each call of one native method, oldest first.
    public static List<Object> values(String method)
    {
        List<Object> values = new ArrayList<Object>();
        for (Call call : calls(method))
        {
            values.add(call.args[0]);
        }
        return values;
    }

    public static void clear()
    {
        synchronized (s_Calls)
        {
            s_Calls.clear();
        }
    }

    @Implements(s3eBGAPI.class)
    public static class BGAPI
    {
        @Implementation
        protected void notifyChange(int inForeground) { record("notifyChange", inForeground); }
    }

    @Implements(s3eAltimeter.class)
    public static class Altimeter
    {
        @Implementation
        protected void onPressureNative(float pressure) { record("onPressureNative", pressure); }
    }

    @Implements(pfmsSyncDir.class)
    public static class SyncDir
    {
        @Implementation
        protected void pfmsSyncDirDialogCallback(String uri) { record("pfmsSyncDirDialogCallback", uri); }

        @Implementation
        protected int pfmsSyncDirProgressCallback(long total)
        {
            record("pfmsSyncDirProgressCallback", total);
            return 0;
        }
    }

    @Implements(s3eWIFIConfig.class)
    public static class WIFIConfig
    {
        @Implementation
        protected void s3eWIFIConfigSetErrorCode(int value) { record("s3eWIFIConfigSetErrorCode", value); }

        @Implementation
        protected void s3eWIFIConfigScanStatus(String value) { record("s3eWIFIConfigScanStatus", value); }

        @Implementation
        protected void s3eWIFIConfigSuggestStatus(int value) { record("s3eWIFIConfigSuggestStatus", value); }
    }

    @Implements(s3eBluetooth.class)
    public static class Bluetooth
    {
        @Implementation
        protected void onDeviceDiscovered(String deviceUID, String deviceName, int rssi)
        {
            record("onDeviceDiscovered", deviceUID, deviceName, rssi);
        }

        @Implementation
        protected void onDeviceConnected(String deviceUID, String deviceName, boolean isConnected, long deviceHandle)
        {
            record("onDeviceConnected", deviceUID, deviceName, isConnected, deviceHandle);
        }

        @Implementation
        protected void onCharacteristicDiscovered(String deviceUID, String serviceUUID, String charUUID, int properties, long deviceHandle, long charHandle)
        {
            record("onCharacteristicDiscovered", deviceUID, serviceUUID, charUUID, properties, deviceHandle, charHandle);
        }

        @Implementation
        protected void onCharacteristicValue(String deviceUID, String serviceUUID, String charUUID, byte[] data, long deviceHandle, long charHandle)
        {
            record("onCharacteristicValue", deviceUID, serviceUUID, charUUID, data, deviceHandle, charHandle);
        }
    }
}
