/*
 * Drives s3eBluetooth the way the native side calls it, against a Bluetooth LE stack played by
 * Robolectric's shadows, and checks both its return codes and the callbacks that NativeSide
 * records. Each test starts from a launched Main with LE declared, the adapter enabled,
 * permissions granted and the recording cleared. connect() then walks a device through scan,
 * advertisement, connection and service discovery before the test reads, writes or subscribes. The
 * tests pin down the handle scheme: a device is known by its BluetoothGatt's hashCode and a
 * characteristic by its own, 0 means not found, and -1 means a refused request. Values that are
 * read or notified come back as onCharacteristicValue calls whose fourth argument holds the bytes.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import com.rentelin.easyvfr4.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

// Bluetooth LE, with devices and their GATT servers from Robolectric's Bluetooth shadows.
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
{
    /**
     * Default address for connect(); tests that need a second device pass another address so the
     * two get separate GATTs and handles.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private ActivityController<Main> app;
    private BluetoothAdapter adapter;
    private s3eBluetooth bt;

    @Before
    public void launch()
    {
        // Clears the calls an earlier test recorded, so calls(...).get(0) and the last-call
        // lookups below see only this test's traffic.
        NativeSide.clear();
        app = Host.launch();
        // Robolectric's package manager reports no LE feature unless told, so it is declared here
        // to make the device look LE capable.
        shadowOf(app.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.get().getSystemService(BluetoothManager.class).getAdapter();
        // Enabled here; requestsFailWithoutAdapterPermissionDeviceOrProperty turns it off for a
        // moment to see a scan fail.
        shadowOf(adapter).setEnabled(true);
        // The permissions are granted up front so no request interrupts the calls; one test denies
        // BLUETOOTH_CONNECT to see the refusal.
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        bt = new s3eBluetooth();
    }

    @After
    public void finish()
    {
        // Skips the teardown when the activity is already destroyed.
        if (!app.get().isDestroyed())
        {
            app.pause().stop().destroy();
        }
    }

    /**
     * Expands a 16-bit number into the Bluetooth base UUID, e.g. "2A19" gives
     * 00002a19-0000-1000-8000-00805f9b34fb; UUID.toString prints lowercase hex, so strings made
     * from it are lowercase.
     */
    private static UUID uuid(String shortUuid)
    {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Builds a primary service holding the given characteristics, ready to be handed to
     * addDiscoverableService.
     */
    private static BluetoothGattService service(String shortUuid, BluetoothGattCharacteristic... characteristics)
    {
        BluetoothGattService service = new BluetoothGattService(uuid(shortUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics)
        {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /**
     * Every test characteristic has PERMISSION_READ and only the properties vary; the NOTIFY-only
     * one later still fails to read, so the properties, not the permission, decide.
     */
    private static BluetoothGattCharacteristic characteristic(String shortUuid, int properties)
    {
        return new BluetoothGattCharacteristic(uuid(shortUuid), properties, BluetoothGattCharacteristic.PERMISSION_READ);
    }

    // Scans, sees the device advertise and lets the native side connect to it; returns its GATT.
    private BluetoothGatt connect(BluetoothGattService... services)
    {
        return connect(ADDRESS, services);
    }

    /**
     * Order matters: the scan must be running for its ScanCallbacks to be in the shadow scanner,
     * the scan is stopped before connecting, and the services are added before notifyConnection so
     * the discovery the tests expect finds them.
     */
    private BluetoothGatt connect(String address, BluetoothGattService... services)
    {
        assertEquals(0, bt.s3eBluetoothScan(true));
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Gives the device the name that the discovery and connection callbacks are expected to
        // report.
        shadowOf(device).setName("FLARM");
        // Feeds one advertisement, RSSI -61 and timestamp 0, to every callback that the scan
        // registered.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
        {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -61, 0));
        }
        assertEquals(0, bt.s3eBluetoothScan(false));
        // 0 here only means the request was accepted; the link is reported as up once
        // notifyConnection runs below.
        assertEquals(0, bt.s3eBluetoothConnect(address));
        // get(0) takes the first GATT opened on this device; each test connects a given address
        // only once.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        for (BluetoothGattService service : services)
        {
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    /**
     * The bytes of the latest onCharacteristicValue call: args[3] is the value, while args[0] is
     * the device address, as twoDevicesWithTheSameServicesEachGetTheirOwnCharacteristic checks.
     */
    private static byte[] lastValue()
    {
        List<NativeSide.Call> values = NativeSide.calls("onCharacteristicValue");
        return (byte[]) values.get(values.size() - 1).args[3];
    }

    @Test
    public void scanConnectReadWriteNotifyAndDisconnect()
    {
        BluetoothGattCharacteristic battery = characteristic("2A19",
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        battery.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic serial = characteristic("FFE1", BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGatt gatt = connect(service("180F", battery), service("FFE0", serial));

        // The advertisement's address, name and RSSI are expected as the discovery arguments, in
        // that order.
        assertEquals(List.of(ADDRESS, "FLARM", -61), List.of(NativeSide.calls("onDeviceDiscovered").get(0).args));
        Object[] connected = NativeSide.calls("onDeviceConnected").get(0).args;
        // The fourth argument of onDeviceConnected is the device handle, which the next line
        // expects to equal the GATT's hashCode.
        long device = (Long) connected[3];
        assertEquals(List.of(ADDRESS, "FLARM", true, (long) gatt.hashCode()), List.of(connected));
        // One call per characteristic across both services: battery and serial.
        assertEquals(2, NativeSide.calls("onCharacteristicDiscovered").size());

        // The two UUIDs differ in case from each other and from the lowercase form of the
        // characteristic's own, so the lookup is expected to ignore case.
        long level = bt.s3eBluetoothCharGetHandle(device, "0000180f-0000-1000-8000-00805F9B34FB", "00002A19-0000-1000-8000-00805f9b34fb");
        assertEquals((long) battery.hashCode(), level);
        // The value is set on the characteristic before the read, so the shadow hands it back as
        // the read result.
        battery.setValue(new byte[] { 87 });
        assertEquals(0, bt.s3eBluetoothCharRead(level));
        assertArrayEquals(new byte[] { 87 }, lastValue());

        long port = bt.s3eBluetoothCharGetHandle(device, uuid("FFE0").toString(), uuid("FFE1").toString());
        // Length 7 covers all seven bytes of the command, so the whole of it is expected as the
        // written bytes.
        assertEquals(0, bt.s3eBluetoothCharWrite(port, "$PFLAU*".getBytes(), 7));
        assertArrayEquals("$PFLAU*".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        // Lets the shadow accept notification for battery before the extension enables it.
        shadowOf(gatt).allowCharacteristicNotification(battery);
        assertEquals(0, bt.s3eBluetoothCharSetNotification(level, true));
        // Enabling is expected to write ENABLE_NOTIFICATION_VALUE into the characteristic's 2902
        // descriptor as well.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, battery.getDescriptor(uuid("2902")).getValue());
        battery.setValue(new byte[] { 86 });
        // The notification is delivered straight through the GATT callback that the extension
        // registered.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, battery);
        assertArrayEquals(new byte[] { 86 }, lastValue());

        // 0 only means the request was accepted; the state change reaches the native side through
        // notifyDisconnection.
        assertEquals(0, bt.s3eBluetoothDisconnect(device));
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        List<NativeSide.Call> calls = NativeSide.calls("onDeviceConnected");
        // A disconnect is reported through onDeviceConnected with false and a device handle of 0L.
        assertEquals(List.of(ADDRESS, "FLARM", false, 0L), List.of(calls.get(calls.size() - 1).args));
        // The handles of a device that is gone no longer work.
        assertEquals(-1, bt.s3eBluetoothCharRead(level));
        // 0 is the not-found handle, here for a characteristic of the device that is gone.
        assertEquals(0, bt.s3eBluetoothCharGetHandle(device, uuid("180F").toString(), uuid("2A19").toString()));
    }

    @Test
    public void largeWritesGoOutInFragmentsOneAfterAnother()
    {
        BluetoothGattCharacteristic serial = characteristic("FFE1", BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGatt gatt = connect(service("FFE0", serial));
        // The device handle is taken as gatt.hashCode(), matching what onDeviceConnected reports.
        long port = bt.s3eBluetoothCharGetHandle(gatt.hashCode(), uuid("FFE0").toString(), uuid("FFE1").toString());
        // Each byte is its index cut to a byte, so the last written byte shows which part of the
        // buffer went out last.
        byte[] plan = new byte[1000];
        for (int i = 0; i < plan.length; i++)
        {
            plan[i] = (byte) i;
        }
        // 1000 bytes in 381-byte fragments are 381, 381 and 1000 - 762 = 238, sent one after
        // another.
        assertEquals(0, bt.s3eBluetoothCharWrite(port, plan, plan.length));
        // The last of three fragments of the MTU's 381-byte payload.
        byte[] last = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(1000 - 2 * 381, last.length);
        // (byte) 999 is 999 - 3 * 256 = 231, which reads back as -25 and is the last byte of plan.
        assertEquals((byte) 999, last[last.length - 1]);

        // A serial module's port that takes writes without response.
        BluetoothGattCharacteristic uart = characteristic("FFE2", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        // A second device, so its GATT and handles stay apart from the first one's.
        gatt = connect("66:77:88:99:AA:BB", service("FFE0", uart));
        port = bt.s3eBluetoothCharGetHandle(gatt.hashCode(), uuid("FFE0").toString(), uuid("FFE2").toString());
        // Only the first 10 bytes are passed, so exactly those are expected to be written.
        assertEquals(0, bt.s3eBluetoothCharWrite(port, plan, 10));
        assertArrayEquals(java.util.Arrays.copyOf(plan, 10), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void aCommandWhoseAnswerNeverComesTimesOut()
    {
        BluetoothGattCharacteristic serial = characteristic("FFE1", BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGatt gatt = connect(service("FFE0", serial));
        long port = bt.s3eBluetoothCharGetHandle(gatt.hashCode(), uuid("FFE0").toString(), uuid("FFE1").toString());
        // The device never answers the first write.
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // With an empty callback, the completion of write A reaches no one, so the extension's
        // queue keeps waiting on it.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        assertEquals(0, bt.s3eBluetoothCharWrite(port, "A".getBytes(), 1));
        // The real callback is back, but A's completion was already lost; B is accepted yet queued
        // behind A, so A stays the latest written.
        shadowOf(gatt).setGattCallback(callback);
        assertEquals(0, bt.s3eBluetoothCharWrite(port, "B".getBytes(), 1));
        assertArrayEquals("A".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        // Past the timeout, the next command gets the queue going again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // Four seconds on the clock are expected to be past the command timeout, so the queue
        // moves on and C becomes the latest bytes written.
        assertEquals(0, bt.s3eBluetoothCharWrite(port, "C".getBytes(), 1));
        assertArrayEquals("C".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void twoDevicesWithTheSameServicesEachGetTheirOwnCharacteristic()
    {
        // Two characteristics with the same UUID on two devices, so only the device handle can
        // tell them apart.
        BluetoothGattCharacteristic makerA = characteristic("2A29", BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGattCharacteristic makerB = characteristic("2A29", BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGatt a = connect(service("180A", makerA));
        BluetoothGatt b = connect("66:77:88:99:AA:BB", service("180A", makerB));
        makerA.setValue("Acme");
        makerB.setValue("Zeta");

        // Each read is expected to report its own device's address and its own value.
        for (BluetoothGatt gatt : List.of(a, b))
        {
            long handle = bt.s3eBluetoothCharGetHandle(gatt.hashCode(), uuid("180A").toString(), uuid("2A29").toString());
            assertEquals(0, bt.s3eBluetoothCharRead(handle));
            List<NativeSide.Call> values = NativeSide.calls("onCharacteristicValue");
            Object[] value = values.get(values.size() - 1).args;
            assertEquals(gatt.getDevice().getAddress(), value[0]);
            assertArrayEquals((gatt == a ? "Acme" : "Zeta").getBytes(), (byte[]) value[3]);
        }
    }

    @Test
    public void deviceInformationAndBatteryComeFromTheirServices()
    {
        BluetoothGattCharacteristic maker = characteristic("2A29", BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGattCharacteristic model = characteristic("2A24", BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGattCharacteristic battery = characteristic("2A19", BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGatt gatt = connect(service("180A", maker, model), service("180F", battery));
        // The device handle as onDeviceConnected reports it.
        long device = gatt.hashCode();
        // Eight bytes: room for seven characters and a terminating zero.
        byte[] name = new byte[8];
        // -5 is a marker; a failed call is expected to leave it unchanged.
        int[] percent = { -5 };

        // Nothing has been read yet.
        assertEquals(-1, bt.s3eBluetoothGetManufacturerName(device, name, name.length));
        // The characteristics hold no value yet, so both getters are expected to fail with -1.
        assertEquals(-1, bt.s3eBluetoothGetBatteryLevel(device, percent));
        assertEquals(-5, percent[0]);

        maker.setValue("Acme Avionics");
        model.setValue("FLX");
        // 200 does not fit a signed byte and is stored as -56; the getter is expected to read it
        // unsigned and give 200.
        battery.setValue(new byte[] { (byte) 200 });
        // "Acme Avionics" has 13 characters and is cut to buffer length minus one: 7 bytes "Acme
        // Av" plus a zero, and the result counts the 7.
        assertEquals(7, bt.s3eBluetoothGetManufacturerName(device, name, name.length));
        assertEquals("Acme Av\0", new String(name));
        // A shorter name is zero-terminated right after its text: FLX at 0 to 2, zero at 3.
        assertEquals(3, bt.s3eBluetoothGetProductName(device, name, name.length));
        assertEquals("FLX", new String(name, 0, 3));
        assertEquals(0, name[3]);
        assertEquals(0, bt.s3eBluetoothGetBatteryLevel(device, percent));
        assertEquals(200, percent[0]);

        // device + 1 matches no connected device, so both getters fail.
        assertEquals(-1, bt.s3eBluetoothGetProductName(device + 1, name, name.length));
        assertEquals(-1, bt.s3eBluetoothGetBatteryLevel(device + 1, percent));
    }

    @Test
    public void namesOfStandardAndCustomUuids()
    {
        byte[] name = new byte[32];
        // 15 is the length of the name without its terminator; a full lowercase UUID is accepted.
        assertEquals(15, bt.s3eBluetoothGetServiceName("0000180f-0000-1000-8000-00805f9b34fb", name, name.length));
        assertEquals("Battery Service", new String(name, 0, 15));
        // A short UUID is accepted too; with room for 5 bytes the name is cut to 4 characters and
        // a zero.
        assertEquals(4, bt.s3eBluetoothGetCharacteristicName("2a19", name, 5));
        assertEquals("Batt\0", new String(name, 0, 5));
        // A UUID with no known name gets a made-up one that holds its 16-bit part in upper case.
        int length = bt.s3eBluetoothGetCharacteristicName(uuid("ABCD").toString(), name, name.length);
        assertEquals("Custom Characteristic (0xABCD)", new String(name, 0, length));
    }

    @Test
    public void requestsFailWithoutAdapterPermissionDeviceOrProperty()
    {
        // Scanning needs an enabled adapter; it is turned on again for the rest of the test.
        shadowOf(adapter).setEnabled(false);
        assertEquals(-1, bt.s3eBluetoothScan(true));
        shadowOf(adapter).setEnabled(true);

        // Without BLUETOOTH_CONNECT the scan fails and is expected to ask for just that
        // permission.
        shadowOf(app.get().getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(-1, bt.s3eBluetoothScan(true));
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_CONNECT },
                shadowOf(app.get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        // An address that was never scanned or connected is refused.
        assertEquals(-1, bt.s3eBluetoothConnect("66:77:88:99:AA:BB"));
        // 42 is the handle of no device.
        assertEquals(-1, bt.s3eBluetoothDisconnect(42));

        BluetoothGattCharacteristic status = characteristic("FFE2", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGatt gatt = connect(service("FFE0", status));
        // A characteristic that only notifies: its handle is found, but a read or a write of it is
        // refused.
        long handle = bt.s3eBluetoothCharGetHandle(gatt.hashCode(), uuid("FFE0").toString(), uuid("FFE2").toString());
        assertEquals((long) status.hashCode(), handle);
        assertEquals(-1, bt.s3eBluetoothCharRead(handle));
        assertEquals(-1, bt.s3eBluetoothCharWrite(handle, new byte[] { 1 }, 1));
        // handle + 1 is no characteristic's handle.
        assertEquals(-1, bt.s3eBluetoothCharSetNotification(handle + 1, true));
        // A characteristic UUID that the service lacks gives the not-found handle 0.
        assertEquals(0, bt.s3eBluetoothCharGetHandle(gatt.hashCode(), uuid("FFE0").toString(), uuid("FFE3").toString()));
    }
}
