/*
 * Bridges Android Bluetooth Low Energy to a native layer: native code calls the public
 * s3eBluetooth* methods, and results come back asynchronously through the native on* methods. A
 * scan fills discoveredDevices, a connect opens a GATT link keyed both by MAC address and by the
 * gatt's hashCode, and the connection callback then asks for a larger MTU, whose reply sets
 * maxChunkSize and starts service discovery. Service discovery registers each characteristic under
 * its hashCode as a handle, which the native side passes back for read, write and notification
 * calls. Those calls go into one shared queue that runs a single GATT operation at a time, and
 * each GATT completion callback releases the next one. On disconnect the device's queued commands,
 * cached handles and map entries are removed, and the native side is told the connection ended.
 */
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.cytelor.marmalade.LoaderAPI;

import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

/**
 * s3eBluetooth - Java side
 */
class s3eBluetooth
{
    /**
     * Tag string; the log lines below build their own prefix instead of using it.
     */
    private static final String TAG = "s3eBluetooth";
    
    // BLE Components
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched lazily from the adapter on the first scan start and then reused, so later scans and
     * stops share this one scanner.
     */
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Tracks whether this class started a scan, so repeated start or stop requests return success
     * without touching the scanner; onScanFailed also resets it to false.
     */
    private boolean isScanning = false;
    
    // Trace output for debugging
    private boolean traceVerbose = true;
    
    // Handle management for devices and characteristics
    private Map<String, BluetoothDevice> discoveredDevices = new ConcurrentHashMap<>();  // MAC address -> BluetoothDevice
    /**
     * Holds an entry from the moment connectGatt returns, before the link is actually up.
     * s3eBluetoothConnect uses it to refuse duplicates, and it is the set of devices searched when
     * finding which gatt owns a characteristic.
     */
    private Map<String, BluetoothGatt> connectedDevices = new ConcurrentHashMap<>();    // MAC address -> BluetoothGatt  
    /**
     * The long key is gatt.hashCode(), the same value sent to the native layer as the device
     * handle in onDeviceConnected and onCharacteristicDiscovered. Disconnect and handle lookup
     * find the gatt through it.
     */
    private Map<Long, BluetoothGatt> connectedDeviceHandles = new ConcurrentHashMap<>(); // Handle -> BluetoothGatt (for GATT lookups)
    /**
     * Keys are characteristic.hashCode() values, handed to native code as characteristic handles.
     * Service discovery and cache misses in s3eBluetoothCharGetHandle fill it, and entries for a
     * device are purged when it disconnects.
     */
    private Map<Long, BluetoothGattCharacteristic> characteristicHandles = new ConcurrentHashMap<>(); // Handle -> Characteristic
    
    // MTU and flow control for large data transfers
    private int maxChunkSize = 64; // Initial chunk size until the MTU is negotiated
    /**
     * Checked only in processNextCommand, by comparing it against the age of currentCommand as
     * measured from its timestamp.
     */
    private static final long COMMAND_TIMEOUT_MS = 3000; // 3 second timeout for operations
    
    // Command queue for serializing BLE operations (Android requirement)
    private final java.util.Queue<BleCommand> commandQueue = new java.util.LinkedList<>();
    /**
     * True from the moment a command is handed to the GATT until onCommandCompleted or a
     * disconnect clears it; while it is set, processNextCommand leaves the queue untouched until
     * the command times out.
     */
    private volatile boolean isCommandInProgress = false;
    /**
     * The command currently in flight. onCharacteristicWrite reads it to continue a fragmented
     * write, and clearCommandQueueForDevice drops it if it belongs to a disconnecting device.
     */
    private BleCommand currentCommand = null;
    
    /**
     * BLE command types for queuing
     */
    private enum BleCommandType {
        /**
         * Executed through gatt.readCharacteristic; completes in onCharacteristicRead.
         */
        READ_CHARACTERISTIC,
        /**
         * Executed through gatt.writeCharacteristic, possibly as several fragments; completes in
         * onCharacteristicWrite once the last fragment is acknowledged.
         */
        WRITE_CHARACTERISTIC,
        /**
         * Sets local notification state and then writes the CCCD descriptor; completes in
         * onDescriptorWrite.
         */
        SET_NOTIFICATION,
        /**
         * Has no case in executeCommand, so a command of this type would hit the default branch
         * and fail. The MTU request made on connection calls gatt.requestMtu directly.
         */
        REQUEST_MTU
    }
    
    /**
     * BLE command wrapper for queuing operations
     */
    private static class BleCommand {
        /**
         * Chooses which branch of executeCommand runs.
         */
        BleCommandType type;
        /**
         * Used both as the operation target and, through findGattForCharacteristic, to find which
         * connection the command belongs to.
         */
        BluetoothGattCharacteristic characteristic;
        /**
         * For a fragmented write this holds only the fragment currently being sent, not the whole
         * payload.
         */
        byte[] data; // For write operations
        /**
         * Only read by SET_NOTIFICATION commands; it picks between the enable and disable CCCD
         * values.
         */
        boolean enable; // For notification operations
        /**
         * No constructor sets it, and no command reads it.
         */
        int mtu; // For MTU request operations
        /**
         * Set when the command, or a further fragment of it, is handed to the GATT, so only the
         * time waiting for the GATT counts toward the timeout age.
         */
        long timestamp;
        /**
         * Set by createWriteCommand when the payload exceeds maxChunkSize; onCharacteristicWrite
         * only continues sending when it is true.
         */
        boolean isFragmented; // For large write fragmentation
        /**
         * Start of the current fragment within originalData. It advances by the fragment length
         * after each acknowledged write.
         */
        int fragmentOffset; // Current offset in fragmented write
        /**
         * Full payload for fragmented writes, and null for single writes; the write callback
         * slices the next fragments from it.
         */
        byte[] originalData; // Original full data for fragmented writes
        
        /**
         * Base constructor; the two overloads below chain to it so every command gets its type
         * and characteristic.
         */
        BleCommand(BleCommandType type, BluetoothGattCharacteristic characteristic) {
            this.type = type;
            this.characteristic = characteristic;
        }
        
        /**
         * Used for writes, although createWriteCommand may replace data with a first fragment
         * afterwards.
         */
        BleCommand(BleCommandType type, BluetoothGattCharacteristic characteristic, byte[] data) {
            this(type, characteristic);
            this.data = data;
        }
        
        /**
         * Used for SET_NOTIFICATION, where enable picks the CCCD value written.
         */
        BleCommand(BleCommandType type, BluetoothGattCharacteristic characteristic, boolean enable) {
            this(type, characteristic);
            this.enable = enable;
        }
    }
    
    /**
     * Bluetooth setup is deferred, so constructing the object touches no system service; scan and
     * connect call initializeBluetooth when the adapter is still null.
     */
    public s3eBluetooth() {
        // traceVerbose is initialised to true, so this and every other guarded trace line prints.
        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth)  s3eBluetooth constructor starting");
        try {
            // Don't initialize Bluetooth here - do it lazily when first needed
        } catch (Exception e) {
            System.out.println("JAVA: (marmalade s3eBluetooth) Exception in s3eBluetooth constructor: " + e.getMessage());
            e.printStackTrace();
            // Rethrows so a construction failure reaches the caller instead of leaving a
            // half-built object.
            throw e;
        }
    }
    
    // BLE Callbacks
    private ScanCallback scanCallback = new ScanCallback() {
        // Runs for every advertisement received, so the same device is normally reported many
        // times during one scan.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The BluetoothDevice kept from this result is what s3eBluetoothConnect later calls
            // connectGatt on.
            BluetoothDevice device = result.getDevice();
            // The MAC address string is the device UID used across the native interface and as the
            // key of discoveredDevices and connectedDevices.
            String address = device.getAddress();
            
            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Device discovered: " + address + " (" + device.getName() + "), RSSI: " + result.getRssi());
            
            // Store device for later connection
            if (!discoveredDevices.containsKey(address)) {
                // Only the first sighting is stored; later results for the same address keep the
                // stored device but still trigger the native callback below.
                discoveredDevices.put(address, device);
            }
            
            // Call native counterpart onDeviceDiscovered function
            try {
                // Advertisements without a name give null, so an empty string is passed to native
                // code in that case.
                String deviceName = device.getName();
                if (deviceName == null) {
                   deviceName = "";
                }
                // The native side receives every sighting, repeats included, each with the RSSI of
                // that advertisement.
                onDeviceDiscovered(address, deviceName, result.getRssi());
            } catch (UnsatisfiedLinkError e) {
                // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch;
                // without it, a missing native symbol would escape the scan callback.
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Native method not found: " + e.getMessage());
                System.out.println("JAVA: (marmalade s3eBluetooth) Device discovered (callback failed - no native method): " + 
                                  address + " (" + device.getName() + ") RSSI=" + result.getRssi());
            } catch (Exception e) {
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to call native callback: " + e.getMessage());
                e.printStackTrace();
                System.out.println("JAVA: (marmalade s3eBluetooth) Device discovered (callback failed): " + 
                                  address + " (" + device.getName() + ") RSSI=" + result.getRssi());
            }
        }
        
        @Override
        public void onScanFailed(int errorCode) {
            // The error code is only logged; nothing retries the scan.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: BLE scan failed with error code: " + errorCode);
            // Resetting the flag lets a later s3eBluetoothScan(true) get past the already-scanning
            // check and start again.
            isScanning = false;
        }
    };
    
    // BLE GATT Callback
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Connection events lead to native onDeviceConnected calls; states other than connected
        // and disconnected are only logged.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The address is the key used to clean up connectedDevices when the link drops.
            String address = gatt.getDevice().getAddress();
            String deviceName = gatt.getDevice().getName();
            if (deviceName == null) {
                deviceName = "";
            }
            
            // status and newState are logged with readable names from the helper switches below.
            System.out.println("JAVA: (marmalade s3eBluetooth) GATT connection state changed for " + address + 
                             ": status=" + status + " (" + getGattStatusString(status) + ")" + 
                             ", newState=" + newState + " (" + getConnectionStateString(newState) + ")");
            
            // BOTH connection and disconnection events must call native CONNECTION callback
            // (disconnection is just a failed connection from the native perspective)
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Reaching this state starts the setup chain: MTU request, then onMtuChanged,
                // which starts service discovery, which registers characteristics.
                System.out.println("JAVA: (marmalade s3eBluetooth) Connected to GATT server: " + address + " (" + deviceName + ")");
                
                // Request a larger MTU for large packets
                // The remote device will respond with the highest it supports
                System.out.println("JAVA: (marmalade s3eBluetooth) Requesting MTU negotiation for larger packet size...");
                // 512 is the size asked for; the size actually granted arrives in onMtuChanged and
                // sets maxChunkSize.
                boolean mtuRequested = gatt.requestMtu(512);
                // A request that cannot start brings no onMtuChanged, so service discovery starts
                // here instead; the connection is reported to native code in either case.
                System.out.println("JAVA: (marmalade s3eBluetooth) MTU request " + (mtuRequested ? "initiated" : "failed"));
                if (!mtuRequested) {
                    gatt.discoverServices();
                }
                
                // Call native CONNECTION callback - isConnected = true
                try {
                    // gatt.hashCode() is the same value s3eBluetoothConnect used as the
                    // connectedDeviceHandles key, so native code can pass it back to disconnect or
                    // look up characteristics.
                    onDeviceConnected(address, deviceName, true, gatt.hashCode());
                } catch (Exception e) {
                    System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to call connection callback: " + e.getMessage());
                }
                
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The cleanup below runs in a set order, and the native side is told last.
                System.out.println("JAVA: (marmalade s3eBluetooth) Disconnected from GATT server: " + address + " (" + deviceName + ")");
                
                // Clear command queue for this device - cancel any pending operations
                clearCommandQueueForDevice(gatt);
                
                // Clean up characteristic handles for this device
                cleanupCharacteristicsForDevice(address);
                
                // Remove from connected devices maps
                connectedDevices.remove(address);
                // The map removals come after the queue and handle cleanup above because both of
                // those find this device's gatt through connectedDevices. Removing first would
                // make cleanupCharacteristicsForDevice take its orphan path and leave
                // clearCommandQueueForDevice matching nothing.
                connectedDeviceHandles.remove(Long.valueOf(gatt.hashCode())); // Remove by gatt handle value
                // Closing releases the GATT client; the same object is not reused, and a reconnect
                // goes through connectGatt again.
                gatt.close();
                
                // Call native CONNECTION callback - isConnected = false (disconnection)
                try {
                    // Disconnection reuses the connection callback with isConnected false and a
                    // device handle of 0, so native code must identify the device by its UID.
                    onDeviceConnected(address, deviceName, false, 0);
                } catch (Exception e) {
                    System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to call disconnection callback: " + e.getMessage());
                }
            }
        }
        
        // Reached after discoverServices, called from onMtuChanged or on connection when the MTU
        // request cannot start; this is where characteristic handles first become available to
        // native code.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Services discovered for " + address + ": status=" + status);
            
            // On failure no handles are created, so later handle lookups for this device fall back
            // to searching gatt.getServices() directly.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Walks every service and every characteristic in it, so one native callback fires
                // per characteristic.
                List<BluetoothGattService> services = gatt.getServices();
                if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Found " + services.size() + " services on device " + address);
                
                // Process each service and its characteristics
                for (BluetoothGattService service : services) {
                    String serviceUuid = service.getUuid().toString();
                    if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Service found: " + serviceUuid + " (" + getServiceNameFromUUID(serviceUuid) + ")");
                    
                    // A characteristic UUID that appears in several services gets one handle per
                    // characteristic object, each with its own hashCode.
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        String charUuid = characteristic.getUuid().toString();
                        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth)   Characteristic: " + charUuid + " (" + getCharacteristicNameFromUUID(charUuid) + ")");
                        
                        // Create handle for this characteristic
                        long charHandle = characteristic.hashCode();
                        // put overwrites, so a second discovery of the same characteristic object
                        // keeps one entry under the same key.
                        characteristicHandles.put(charHandle, characteristic);
                        
                        // Call native characteristic discovery callback
                        try {
                            // Sends the raw properties bitmask and both handles, so native code
                            // can decide later which of read, write or notify to request.
                            onCharacteristicDiscovered(address, serviceUuid, charUuid, 
                                                      characteristic.getProperties(), gatt.hashCode(), charHandle);
                        } catch (Exception e) {
                            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to call characteristic callback: " + e.getMessage());
                        }
                    }
                }
            } else {
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Service discovery failed with status: " + status);
            }
        }
        
        // Completes a READ_CHARACTERISTIC command; the value is delivered to native code before
        // the queue moves on.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            String charUuid = characteristic.getUuid().toString();
            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Characteristic read for " + address + ": " + charUuid + ", status=" + status);
            
            boolean success = false;
            // A null value counts as a failure even when the status is success.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue() != null) {
                // The value is sent through fragmentAndSendData, so native code may receive it as
                // several onCharacteristicValue calls.
                byte[] value = characteristic.getValue();
                if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Read " + value.length + " bytes from characteristic " + charUuid);
                
                // Use fragmentation for large payloads (read operations can also have large data)
                fragmentAndSendData(address, characteristic.getService().getUuid().toString(), charUuid, value, gatt.hashCode(), characteristic.hashCode());
                // Success only affects the log in onCommandCompleted; the queue moves on in both
                // cases.
                success = true;
            } else {
                // Native code receives no value callback for a failed read.
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Characteristic read failed - status=" + status);
            }
            
            // Complete the current command and process next one
            onCommandCompleted(success);
        }
        
        // Notifications are unsolicited, so this handler never completes a queued command and does
        // not touch the queue.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Service UUID and handles are derived from the characteristic itself, so native code
            // gets the same identifiers as for a read.
            String address = gatt.getDevice().getAddress();
            String charUuid = characteristic.getUuid().toString();
            
            // A notification with a null value is dropped without a log line.
            if (characteristic.getValue() != null) {
                byte[] value = characteristic.getValue();
                if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Characteristic notification from " + address + 
                       ": " + charUuid + ", " + value.length + " bytes");
                
                // Use fragmentation for large notification payloads
                fragmentAndSendData(address, characteristic.getService().getUuid().toString(), charUuid, value, gatt.hashCode(), characteristic.hashCode());
            }
        }
        
        // Drives fragmented writes: each acknowledged fragment triggers the next until
        // originalData is fully sent, and only then is the command completed.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            String charUuid = characteristic.getUuid().toString();
            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Characteristic write for " + address + ": " + charUuid + ", status=" + status);
            
            // Example with maxChunkSize 64 and a 200-byte payload: fragments of 64, 64, 64 and 8
            // bytes are sent; after the fourth acknowledgement fragmentOffset reaches 200 and the
            // command completes.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The queue methods hold this lock too, so a timeout or a disconnect cannot change
                // currentCommand while a fragment is continued.
                synchronized (s3eBluetooth.this) {
                    // Check if current command is a fragmented write that needs continuation
                    if (currentCommand != null && currentCommand.isFragmented && currentCommand.originalData != null) {
                        // Update fragment offset
                        currentCommand.fragmentOffset += currentCommand.data.length;
                    
                        // Check if we have more data to send
                        if (currentCommand.fragmentOffset < currentCommand.originalData.length) {
                            // Prepare next fragment
                            int remainingBytes = currentCommand.originalData.length - currentCommand.fragmentOffset;
                            // maxChunkSize is read again for each fragment, so a change to it during
                            // the transfer changes the size of the following fragments.
                            int nextChunkSize = Math.min(maxChunkSize, remainingBytes);
                        
                            // A fresh array per fragment; the previous fragment array is no longer
                            // referenced once data is replaced.
                            byte[] nextFragment = new byte[nextChunkSize];
                            System.arraycopy(currentCommand.originalData, currentCommand.fragmentOffset, 
                                           nextFragment, 0, nextChunkSize);
                            // data now holds the next fragment, which the next pass adds to
                            // fragmentOffset.
                            currentCommand.data = nextFragment;
                        
                            // The next fragment is written straight from this callback, bypassing
                            // executeCommand, so the connection and property checks made there are not
                            // repeated here.
                            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Continuing fragmented write: fragment " + nextChunkSize + " bytes (offset " + currentCommand.fragmentOffset + " of " + currentCommand.originalData.length + " total)");
                        
                            // Send next fragment
                            currentCommand.timestamp = System.currentTimeMillis();
                            currentCommand.characteristic.setValue(currentCommand.data);
                            // Reuses the gatt passed into the callback rather than looking it up
                            // again.
                            boolean nextWriteInitiated = gatt.writeCharacteristic(currentCommand.characteristic);
                            // If the next write cannot be started the whole command is reported
                            // failed; fragments already acknowledged by the device are not undone.
                            if (!nextWriteInitiated) {
                                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to initiate next fragment write");
                                // Releases the queue so later commands are not blocked behind the
                                // abandoned transfer.
                                onCommandCompleted(false);
                            }
                            // Returning without completing keeps isCommandInProgress set, so no other
                            // queued operation can interleave with the fragments.
                            return; // Don't complete command yet, wait for next fragment
                        } else {
                            // Falls through to the completion call below.
                            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Fragmented write completed successfully: " + currentCommand.originalData.length + " bytes total");
                        }
                    }
                }
                
                // Write completed successfully (or single fragment/non-fragmented write)
                onCommandCompleted(true);
            } else {
                // A failed status at any fragment ends the whole write; the remaining fragments
                // are never sent.
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Characteristic write failed with status: " + status);
                // Frees the queue for the next command.
                onCommandCompleted(false);
            }
        }
        
        // Completes a SET_NOTIFICATION command once the CCCD write is acknowledged. Descriptor
        // writes are issued only by that command type.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Used only for logging.
            String address = gatt.getDevice().getAddress();
            String descUuid = descriptor.getUuid().toString();
            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Descriptor write for " + address + ": " + descUuid + ", status=" + status);
            
            // The status decides only what is logged here; the queue advances either way.
            boolean success = (status == BluetoothGatt.GATT_SUCCESS);
            
            if (success) {
                // Notifications then arrive through onCharacteristicChanged.
                if (traceVerbose) System.out.println("marmalade JAVA: (marmalade s3eBluetooth) CCCD descriptor write successful - notifications should now work");
            } else {
                // After a failure the local setCharacteristicNotification call has already been
                // made, and this handler does not revert it.
                System.out.println("marmalade JAVA ERROR: CCCD descriptor write failed with status: " + status);
            }
            
            // Complete the current notification command and process next one
            onCommandCompleted(success);
        }
        
        // Sets the chunk size used for both outgoing write fragments and incoming value chunks,
        // then starts service discovery.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Used only for logging.
            String address = gatt.getDevice().getAddress();
            // mtu is the size granted by the remote device, which can be smaller than the 512
            // requested.
            System.out.println("JAVA: (marmalade s3eBluetooth) MTU changed for " + address + ": new MTU=" + mtu + ", status=" + status);
            
            // maxChunkSize is one field shared by the whole class, so the last connection to
            // negotiate sets it for every device.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Update max chunk size based on negotiated MTU
                // MTU includes 3 bytes of ATT header, so payload size is MTU - 3
                int payloadSize = mtu - 3;
                // Use 75% of payload size as chunk size for safety margin
                maxChunkSize = Math.max(20, Math.min(512, payloadSize * 3 / 4));
                // Worked example for the formula above: mtu 512 gives payload 509, and 509*3/4 is
                // 381 in integer arithmetic, so chunks are 381 bytes. Mtu 23 gives payload 20, and
                // 15 is raised by the floor to 20.
                System.out.println("marmalade JAVA: (marmalade s3eBluetooth) MTU negotiation successful - payload=" + payloadSize + " bytes, chunk size=" + maxChunkSize + " bytes");
            } else {
                System.out.println("marmalade JAVA: (marmalade s3eBluetooth) MTU negotiation failed with status: " + status + " - using default chunk size");
                // A failed negotiation uses 20 bytes, the same floor the formula enforces on
                // success.
                maxChunkSize = 20; // Fallback to minimum
            }
            
            // Now that MTU negotiation is complete (or failed), discover services
            System.out.println("JAVA: (marmalade s3eBluetooth) Starting service discovery after MTU negotiation");
            // Service discovery starts here, or on connection when the MTU request cannot start.
            boolean discovery = gatt.discoverServices();
            System.out.println("JAVA: (marmalade s3eBluetooth) Service discovery " + (discovery ? "started" : "failed to start"));
        }
    };
    
    //
    // Helper methods to map from native values to strings
    //
    
    /**
     * Returns human-readable string for GATT connection status codes
     */
    private String getGattStatusString(int status) 
    {
        // Used only to build log messages; unlisted codes come back as UNKNOWN_STATUS_ followed by
        // the number.
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: 
                // Only this code is treated as success by the callbacks above.
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED: 
                return "READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: 
                return "WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: 
                return "INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: 
                return "REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: 
                return "INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_INVALID_OFFSET: 
                return "INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: 
                return "INVALID_ATTRIBUTE_LENGTH";
            // Literal values are matched directly for codes that have no named constant in the
            // BluetoothGatt class.
            case 133: // GATT_ERROR
                return "GATT_ERROR/CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE: 
                return "GATT_FAILURE";
            case 8: // GATT_CONNECTION_TIMEOUT
                return "CONNECTION_TIMEOUT";
            case 19: // GATT_CONN_TERMINATE_PEER_USER
                return "REMOTE_USER_TERMINATED";
            case 22: // GATT_CONN_TERMINATE_LOCAL_HOST
                return "LOCAL_HOST_TERMINATED";
            default: 
                // The number is kept in the text so unknown codes still show up in logs.
                return "UNKNOWN_STATUS_" + status;
        }
    }
    
    /**
     * Returns human-readable string for BLE connection state codes
     */
    private String getConnectionStateString(int newState) 
    {
        // Maps the BluetoothProfile connection states for logging.
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED: 
                return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTED: 
                return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING: 
                return "CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTING: 
                return "DISCONNECTING";
            default: 
                // Any other state value is shown with its number.
                return "UNKNOWN_STATE_" + newState;
        }
    }
    
    /**
     * Get human-readable name for standard BLE services
     */
    public int s3eBluetoothGetServiceName(String uuid, byte[] name, int nameSize)
    {
        // getServiceNameFromUUID always returns a string, falling back to an "Unknown Service"
        // label, so an unrecognised UUID still gets a name copied.
        String serviceName = getServiceNameFromUUID(uuid);
        if (serviceName != null) {
            // getBytes() uses the platform default charset; the labels built here are ASCII, so
            // one byte per character.
            byte[] serviceNameBytes = serviceName.getBytes();
            // One byte is reserved for the terminator. Example: nameSize 10 and "Heart Rate" (10
            // bytes) copy 9 bytes, put 0 at index 9 and return 9.
            int copyLength = Math.min(serviceNameBytes.length, nameSize - 1);
            System.arraycopy(serviceNameBytes, 0, name, 0, copyLength);
            // null terminate
            if (copyLength < nameSize) {
                // Writes a C-style terminator so native code can read the buffer as a string.
                name[copyLength] = 0;
            }
            // The returned length excludes the terminator.
            return copyLength;
        }
        return -1;
    }
    
    /**
     * Get human-readable name for standard BLE characteristics
     */
    public int s3eBluetoothGetCharacteristicName(String uuid, byte[] name, int nameSize)
    {
        // Same copy-and-terminate rule as the service-name method, using the characteristic name
        // table instead.
        String charName = getCharacteristicNameFromUUID(uuid);
        if (charName != null) {
            // Default charset again; the labels are ASCII.
            byte[] charNameBytes = charName.getBytes();
            // Copies at most nameSize - 1 bytes so the terminator fits.
            int copyLength = Math.min(charNameBytes.length, nameSize - 1);
            System.arraycopy(charNameBytes, 0, name, 0, copyLength);
            // null terminate
            if (copyLength < nameSize) {
                // Terminator written after the copied bytes.
                name[copyLength] = 0;
            }
            // Returns the byte count excluding the terminator.
            return copyLength;
        }
        return -1;
    }
    
    /**
     * Get manufacturer name from Device Information service
     */
    public int s3eBluetoothGetManufacturerName(long handle, byte[] name, int nameSize)
    {
        // Manufacturer Name String 0x2A29 of the Device Information service 0x180A
        return copyValueName(getDeviceValue(handle, "180A", "2A29"), name, nameSize);
    }
    
    /**
     * Get product name from Device Information service
     */
    public int s3eBluetoothGetProductName(long handle, byte[] name, int nameSize)
    {
        // Model Number String 0x2A24 of the Device Information service 0x180A
        return copyValueName(getDeviceValue(handle, "180A", "2A24"), name, nameSize);
    }
    
    /**
     * Get battery level from Battery Service
     */
    public int s3eBluetoothGetBatteryLevel(long handle, int[] percentage)
    {
        // Battery Level 0x2A19 of the Battery service 0x180F: one byte, the percentage
        byte[] value = getDeviceValue(handle, "180F", "2A19");
        if (value == null || value.length == 0) {
            return -1; // S3E_RESULT_ERROR
        }
        percentage[0] = value[0] & 0xFF;
        return 0; // S3E_RESULT_SUCCESS
    }
    
    /**
     * The value last read from a standard characteristic of the connected device with this handle,
     * or null when the device, the characteristic or its value is missing
     */
    private byte[] getDeviceValue(long handle, String serviceShortUuid, String charShortUuid)
    {
        BluetoothGatt gatt = connectedDeviceHandles.get(handle);
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(java.util.UUID.fromString("0000" + serviceShortUuid + "-0000-1000-8000-00805F9B34FB"));
        if (service == null) {
            return null;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(java.util.UUID.fromString("0000" + charShortUuid + "-0000-1000-8000-00805F9B34FB"));
        return (characteristic == null) ? null : characteristic.getValue();
    }
    
    /**
     * Copies a string value into the caller's buffer the way the name methods above do: at most
     * nameSize - 1 bytes and a terminator; returns the length copied, or -1 without a value
     */
    private int copyValueName(byte[] value, byte[] name, int nameSize)
    {
        if (value == null) {
            return -1; // S3E_RESULT_ERROR
        }
        int copyLength = Math.min(value.length, nameSize - 1);
        System.arraycopy(value, 0, name, 0, copyLength);
        if (copyLength < nameSize) {
            name[copyLength] = 0;
        }
        return copyLength;
    }
    
    /**
     * Start or stop BLE device scanning
     */
    public int s3eBluetoothScan(boolean start)
    {
        // Order of checks: lazy init, adapter enabled, permissions (only when starting),
        // already-in-state, then scanner start or stop.
        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) s3eBluetoothScan ENTRY with start=" + start);
        
        // Initialize Bluetooth if needed
        if (bluetoothAdapter == null) {
            System.out.println("JAVA: (marmalade s3eBluetooth) Initializing Bluetooth on first use");
            // initializeBluetooth may leave the adapter null, for example when there is no
            // Activity or no BLE support, which the next check reports as an error.
            initializeBluetooth();
        }
        
        // A disabled adapter fails both starting and stopping the scan.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Bluetooth adapter not available or not enabled");
            return -1; // S3E_RESULT_ERROR
        }
        
        // Check permissions before starting scan
        if (start && !checkBluetoothPermissions()) {
            // checkBluetoothPermissions has already asked the user for the first missing
            // permission, so a later call can succeed once it is granted.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Missing required Bluetooth permissions");
            return -1; // S3E_RESULT_ERROR
        }
        
        // Idempotent: Return success if already in requested state
        if (isScanning == start) {
            // Repeated requests are harmless: start while scanning, or stop while idle, return
            // success with no scanner call.
            System.out.println("JAVA: (marmalade s3eBluetooth) Scan state already "+ ((start) ? "started" : "stopped"));
            return 0; // S3E_RESULT_SUCCESS
        }
        
        if (start) {
            // Get BLE scanner instance
            if (bluetoothLeScanner == null) {
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            
            if (bluetoothLeScanner == null) {
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to get BluetoothLeScanner");
                return -1; // S3E_RESULT_ERROR
            }
            
            // Start BLE scan with null filters to discover all devices
            ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER) // Use low power scanning
                .build();
            
            // Null filters report every advertising device, and low-power mode trades discovery
            // latency for battery.
            try {
                // Use null filters to discover all BLE devices
                bluetoothLeScanner.startScan(null, scanSettings, scanCallback);
                // The flag is set only once startScan returns without throwing; results then
                // arrive in scanCallback.
                isScanning = true;
                System.out.println("JAVA: (marmalade s3eBluetooth) BLE scan started successfully");
                return 0; // S3E_RESULT_SUCCESS
            } catch (Exception e) {
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to start BLE scan: " + e.getMessage());
                // A thrown exception leaves isScanning false, so a later start tries again.
                return -1; // S3E_RESULT_ERROR
            }
        } else {
            // Stop scanning
            if (bluetoothLeScanner != null) {
                // Stopping requires the scanner obtained by an earlier start; if there was none,
                // execution falls through to the final success return.
                try {
                    bluetoothLeScanner.stopScan(scanCallback);
                    // discoveredDevices is not cleared on stop, so devices found earlier can still
                    // be connected to.
                    isScanning = false;
                    System.out.println("JAVA: (marmalade s3eBluetooth) BLE scan stopped successfully");
                    return 0; // S3E_RESULT_SUCCESS
                } catch (Exception e) {
                    System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to stop BLE scan: " + e.getMessage());
                    return -1; // S3E_RESULT_ERROR
                }
            }
        }
        
        // Reached only when stopping with no scanner object.
        return 0; // S3E_RESULT_SUCCESS
    }
    
    /**
     * Connect to a discovered BLE device
     */
    public int s3eBluetoothConnect(String deviceUid)
    {
        // deviceUid must be a MAC address already reported by onDeviceDiscovered during this
        // object's lifetime.
        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) JAVA: (marmalade s3eBluetooth) s3eBluetoothConnect ENTRY with UID=" + deviceUid);
        
        //
        // Sanity checks
        //
        
        if (deviceUid == null || deviceUid.isEmpty()) {
            // Null and empty UIDs are rejected before any Bluetooth setup happens.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Invalid UID provided");
            return -1; // S3E_RESULT_ERROR
        }
        
        // Initialize Bluetooth if needed
        if (bluetoothAdapter == null) {
            System.out.println("JAVA: (marmalade s3eBluetooth) Initializing Bluetooth for connection");
            // Lazy setup, the same path that s3eBluetoothScan uses.
            initializeBluetooth();
        }
        
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // A disabled adapter makes the connect fail before any device lookup.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Bluetooth adapter not available or not enabled");
            return -1; // S3E_RESULT_ERROR
        }
        
        // Check if device was discovered in recent scan
        BluetoothDevice device = discoveredDevices.get(deviceUid);
        // Only devices stored by scanCallback can be connected; an address that was never scanned
        // fails here.
        if (device == null) {
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Device " + deviceUid + " not found in discovered devices");
            return -1; // S3E_RESULT_ERROR
        }
        
        //
        // Connect and discover services
        //
        
        if (connectedDevices.containsKey(deviceUid)) {
            // connectedDevices gains an entry as soon as connectGatt returns, so a second connect
            // while the first is still pending also returns success without a new link.
            System.out.println("JAVA: (marmalade s3eBluetooth) Device " + deviceUid + " is already connected");
            return 0; // S3E_RESULT_SUCCESS
        }
        
        // Check permissions before connecting
        if (!checkBluetoothPermissions()) {
            // Checked after the cheaper state checks, so a missing permission only triggers a
            // request when the connect could otherwise go ahead.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Missing required permissions for connection");
            return -1; // S3E_RESULT_ERROR
        }
        
        try {
            // Get Activity context for connectGatt (required for BLE operations)
            android.app.Activity activity = com.cytelor.marmalade.LoaderAPI.getActivity();
            // connectGatt takes the Activity as its Context; a cast failure or null Activity ends
            // in the catch block.
            System.out.println("JAVA: (marmalade s3eBluetooth) Attempting to connect to device: " + deviceUid + " (" + device.getName() + ")");
            
            // Connect to GATT server with TRANSPORT_LE
            // autoConnect=false for immediate connection, callback handles service discovery automatically
            BluetoothGatt gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            
            // A non-null gatt means the attempt started, not that the link is up; the outcome
            // arrives in onConnectionStateChange.
            if (gatt != null) {
                connectedDevices.put(deviceUid, gatt);
                // The hashCode becomes the device handle; onConnectionStateChange reports the same
                // value to native code.
                long handle = gatt.hashCode();  // Use gatt hashcode as device handle
                // Stored now so s3eBluetoothDisconnect can cancel a connection that is still
                // pending.
                connectedDeviceHandles.put(handle, gatt);
                
                // Connection initiated successfully (service discovery handled by callback)
                System.out.println("JAVA: (marmalade s3eBluetooth) GATT connection initiated for device: " + deviceUid);
                
                // Actual connection success/failure will be reported later via onDeviceConnected callback
                return 0; // S3E_RESULT_SUCCESS
            } else {
                // No map entries are created, so a retry starts from a clean state.
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to initiate GATT connection for device: " + deviceUid);
                return -1; // S3E_RESULT_ERROR
            }
        } catch (Exception e) {
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Exception during connection: " + e.getMessage());
            e.printStackTrace();
            
            return -1; // S3E_RESULT_ERROR
        }
    }
    
    /**
     * Disconnect from connected BLE device
     */
    public int s3eBluetoothDisconnect(long handle)
    {
        // handle is the device handle from onDeviceConnected, which is the gatt hashCode.
        System.out.println("JAVA: (marmalade s3eBluetooth) s3eBluetoothDisconnect ENTRY with deviceHandle=" + handle);
        
        try {
            // Find the GATT connection for this handle
            BluetoothGatt gatt = connectedDeviceHandles.get(handle);
            
            // Disconnect this device
            System.out.println("JAVA: (marmalade s3eBluetooth) Disconnecting device: " + handle);
            // Only requests the disconnect. Map cleanup, gatt.close and the native notification
            // happen later in onConnectionStateChange when STATE_DISCONNECTED arrives; an unknown
            // handle yields a null gatt here, and the resulting exception is caught and reported
            // as -1.
            gatt.disconnect();
            
            return 0; // S3E_RESULT_SUCCESS
        } catch (Exception e) {
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Exception during disconnection: " + e.getMessage());
            e.printStackTrace();
            return -1; // S3E_RESULT_ERROR
        }
    }
    
    /**
     * Look up characteristic handle by device handle and UUIDs
     * This method specifically searches the target device referenced by deviceHandle
     */
    public long s3eBluetoothCharGetHandle(long deviceHandle, String serviceUUID, String charUUID)
    {
        // Returns a characteristic handle for native use, first from the cache and then by
        // searching the device's discovered services; 0 means not found.
        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) s3eBluetoothCharGetHandle ENTRY with deviceHandle=" + deviceHandle + ", serviceUUID=" + serviceUUID + ", charUUID=" + charUUID);
        
        //
        // Sanity checks
        //
        
        if (serviceUUID == null || charUUID == null) {
            // Null UUID strings return 0 before any work is done.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: NULL serviceUUID or charUUID provided");
            return 0; // Zero means no handle
        }
        
        // Both sides are upper-cased because UUID.toString() produces lowercase hex, while native
        // callers may pass either case.
        String targetServiceUUID = serviceUUID.toUpperCase();
        // Same case rule for the characteristic UUID.
        String targetCharUUID = charUUID.toUpperCase();
        
        // Get the BluetoothGatt instance for the target device
        BluetoothGatt gatt = connectedDeviceHandles.get(deviceHandle);

        // First try cache lookup for performance
        for (Map.Entry<Long, BluetoothGattCharacteristic> entry : characteristicHandles.entrySet()) {
            // A cached characteristic counts only when it belongs to the connected device with
            // this handle, since devices often share the same services.
            BluetoothGattCharacteristic characteristic = entry.getValue();
            Long handle = entry.getKey();
            
            String charDiscoveredUUID = characteristic.getUuid().toString().toUpperCase();
            String serviceDiscoveredUUID = characteristic.getService().getUuid().toString().toUpperCase();
            
            if (serviceDiscoveredUUID.equals(targetServiceUUID) && charDiscoveredUUID.equals(targetCharUUID)
                    && gatt != null && findGattForCharacteristic(characteristic) == gatt) {
                if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Found existing characteristic handle: " + handle + " for service=" + serviceUUID + ", char=" + charUUID);
                return handle;
            }
        }
        
        // Cache miss - search the specific target device
        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Characteristic not in cache, searching specific device (handle=" + deviceHandle + ") for service=" + serviceUUID + ", char=" + charUUID);
        
        // The device handle must be one reported by onDeviceConnected for a link that has not yet
        // been removed on disconnect.
        if (gatt == null) {
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: No connected device found with handle " + deviceHandle);
            return 0; // Zero means no handle
        }
        
        String deviceAddress = gatt.getDevice().getAddress();
        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Searching target device: " + deviceAddress);
        
        // Get services from the target device only
        List<BluetoothGattService> services = gatt.getServices();
        
        // getServices() holds only what service discovery has found, so before
        // onServicesDiscovered has run this loop finds nothing and returns 0.
        for (BluetoothGattService service : services) {
            String serviceDiscoveredUUID = service.getUuid().toString().toUpperCase();
            
            if (serviceDiscoveredUUID.equals(targetServiceUUID)) {
                if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Found matching service: " + serviceDiscoveredUUID);
                
                // Search characteristics in this service
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                // Only characteristics inside the matching service are checked, so a
                // characteristic UUID that exists under another service does not match.
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    String charDiscoveredUUID = characteristic.getUuid().toString().toUpperCase();
                    
                    if (charDiscoveredUUID.equals(targetCharUUID)) {
                        // Uses the same hashCode handle scheme as onServicesDiscovered, so a
                        // characteristic found either way ends up with the same key.
                        long handle = characteristic.hashCode();
                        // Caching it means the next lookup for these UUIDs is answered by the
                        // first loop.
                        characteristicHandles.put(handle, characteristic); // Add to cache
                        System.out.println("JAVA: (marmalade s3eBluetooth) Found and cached new characteristic handle: " + handle + " for service=" + serviceUUID + ", char=" + charUUID + " on device " + deviceAddress);
                        
                        // Call native characteristic discovery callback now that we're adding to cache
                        try {
                            // Sends the caller's UUID strings as given, not upper-cased, along
                            // with the device handle the caller passed.
                            onCharacteristicDiscovered(deviceAddress, serviceUUID, charUUID, 
                                                      characteristic.getProperties(), deviceHandle, handle);
                        } catch (Exception e) {
                            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to call characteristic discovery callback: " + e.getMessage());
                        }
                        
                        return handle;
                    }
                }
            }
        }
        
        // Not found on the target device
        System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Characteristic not found on device " + deviceAddress + " (handle=" + deviceHandle + ") - service=" + serviceUUID + ", char=" + charUUID);
        // Diagnostic counts only; the lookup still returns 0.
        System.out.println("JAVA: (marmalade s3eBluetooth) Device services: " + services.size() + ", Cached characteristics: " + characteristicHandles.size());
        
        // Debug: List available services on this device
        if (traceVerbose) 
        {
           // The service list is logged only while traceVerbose is set, which it always is.
           System.out.println("JAVA: (marmalade s3eBluetooth) Available services on device " + deviceAddress + ":");
           for (BluetoothGattService service : services) 
           {
            System.out.println("JAVA: (marmalade s3eBluetooth) - Service: " + service.getUuid().toString());
           }
        }
        
        return 0; // Zero means no handle
    }
    
    /**
     * Start reading from a characteristic
     * Data arrives asynchronously and is passed to the native layer via callback
     */
    public int s3eBluetoothCharRead(long charHandle)
    {
        // Validates the handle and read support, then queues the read; the value arrives later
        // through onCharacteristicValue, possibly in several chunks.
        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) JAVA: (marmalade s3eBluetooth) s3eBluetoothCharRead ENTRY with charHandle=" + charHandle);
        
        BluetoothGattCharacteristic characteristic = characteristicHandles.get(charHandle);
        if (characteristic == null) {
            // Handles are dropped on disconnect, so a handle from an earlier connection fails
            // here.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Characteristic handle " + charHandle + " not found");
            return -1; // S3E_RESULT_ERROR
        }
        
        // Check if characteristic supports read operations
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            // The property check is repeated in executeCommand, so a bad read is refused before it
            // ever enters the queue.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Characteristic does not support read property");
            return -1; // S3E_RESULT_ERROR
        }
        
        // Find the GATT connection for this characteristic
        BluetoothGatt gatt = findGattForCharacteristic(characteristic);
        // Finding the owning gatt here rejects characteristics whose device is no longer in
        // connectedDevices; executeCommand looks the gatt up again when the command runs.
        if (gatt == null) {
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: No GATT connection found for characteristic");
            return -1; // S3E_RESULT_ERROR
        }
        
        try {
            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Enqueueing characteristic read: " + characteristic.getUuid().toString());
            
            // Enqueue read command
            BleCommand readCommand = new BleCommand(BleCommandType.READ_CHARACTERISTIC, characteristic);
            // May start the read immediately or leave it queued behind the command in flight.
            enqueueCommand(readCommand);
            
            // A 0 return means queued, not completed.
            System.out.println("JAVA: (marmalade s3eBluetooth) Characteristic read queued successfully");
            
            // Data will arrive asynchronously via onCharacteristicRead callback
            // which will call onCharacteristicValue native function
            return 0; // S3E_RESULT_SUCCESS
        } catch (Exception e) {
            // Failures at execution time do not come back here; they only release the queue.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Exception during characteristic read queuing: " + e.getMessage());
            e.printStackTrace();
            return -1; // S3E_RESULT_ERROR
        }
    }
    
    /**
     * Write data to a characteristic
     * Operation completes asynchronously via callback
     */
    public int s3eBluetoothCharWrite(long charHandle, byte[] data, int dataLength)
    {
        // Accepts characteristics with either WRITE or WRITE_NO_RESPONSE, copies the caller's
        // bytes, and queues a possibly fragmented write.
        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) s3eBluetoothCharWrite ENTRY with charHandle=" + charHandle + ", dataLength=" + dataLength);
        
        // Get characteristic from handle
        BluetoothGattCharacteristic characteristic = characteristicHandles.get(charHandle);
        // An unknown or stale handle fails before any copy is made.
        if (characteristic == null) {
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Characteristic handle " + charHandle + " not found");
            return -1; // S3E_RESULT_ERROR
        }
        
        // Check if characteristic supports write operations
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0 && 
            (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
            // Passing needs only one of the two write properties, here and when executeCommand
            // runs the command.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Characteristic does not support write property");
            return -1; // S3E_RESULT_ERROR
        }
        
        // Validate the data to write
        if (data == null || dataLength <= 0) {
            // Null data or a non-positive length is rejected; zero-length writes are not sent.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Invalid data provided for write");
            return -1; // S3E_RESULT_ERROR
        }
        
        // Enqueue write command for serialized processing
        try {
            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Enqueueing characteristic write: " + characteristic.getUuid().toString() + ", " + dataLength + " bytes");
            
            // Copy the data to avoid issues with array reuse
            byte[] dataCopy = new byte[dataLength];
            // Copies the first dataLength bytes. If dataLength exceeds data.length, arraycopy
            // throws and the catch below returns -1.
            System.arraycopy(data, 0, dataCopy, 0, dataLength);
            
            // Create write command with automatic fragmentation for large payloads
            BleCommand writeCommand = createWriteCommand(characteristic, dataCopy);
            // Writes run strictly in queue order with other reads, writes and notification
            // changes.
            enqueueCommand(writeCommand);
            
            // A 0 return means queued; there is no native callback for write completion.
            System.out.println("JAVA: (marmalade s3eBluetooth) Characteristic write queued successfully");
            // Operation completes asynchronously via onCharacteristicWrite callback
            return 0; // S3E_RESULT_SUCCESS
        } catch (Exception e) {
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Exception during characteristic write queuing: " + e.getMessage());
            e.printStackTrace();
            return -1; // S3E_RESULT_ERROR
        }
    }
    
    /**
     * Set notification state for a characteristic
     * Operation completes asynchronously via callback
     */
    public int s3eBluetoothCharSetNotification(long charHandle, boolean enable)
    {
        // Queues a notification change; completion comes through onDescriptorWrite when the device
        // has a CCCD.
        if (traceVerbose) System.out.println("marmamade JAVA: (marmalade s3eBluetooth) s3eBluetoothCharSetNotification ENTRY with charHandle=" + charHandle + ", enable=" + enable);
        
        // Get characteristic from handle
        BluetoothGattCharacteristic characteristic = characteristicHandles.get(charHandle);
        // Stale or unknown handles are rejected before queuing.
        if (characteristic == null) {
            System.out.println("marmamade JAVA ERROR: Characteristic handle " + charHandle + " not found");
            return -1; // S3E_RESULT_ERROR
        }
        
        // Check if characteristic supports notifications
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            // Only PROPERTY_NOTIFY is accepted; indicate-only characteristics fail this check.
            System.out.println("marmamade JAVA ERROR: Characteristic does not support notification property");
            return -1; // S3E_RESULT_ERROR
        }
        
        // Enqueue notification command for serialized processing
        try {
            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Enqueueing notification " + (enable ? "enable" : "disable") + " for characteristic: " + characteristic.getUuid().toString());
            
            // Create notification command and enqueue it
            BleCommand notificationCommand = new BleCommand(BleCommandType.SET_NOTIFICATION, characteristic, enable);
            // Notification changes wait their turn behind any read or write in flight.
            enqueueCommand(notificationCommand);
            
            // A 0 return means queued; the descriptor write itself happens later.
            System.out.println("JAVA: (marmalade s3eBluetooth) Characteristic notification queued successfully");
            // Operation completes asynchronously via onDescriptorWrite callback
            return 0; // S3E_RESULT_SUCCESS
        } catch (Exception e) {
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Exception during characteristic notification queuing: " + e.getMessage());
            e.printStackTrace();
            return -1; // S3E_RESULT_ERROR
        }
    }
    
    /**
     * Initialize Bluetooth adapter and check availability
     */
    private void initializeBluetooth() 
    {
        try {
            // Get Activity context from Marmalade LoaderAPI
            android.app.Activity activity = LoaderAPI.getActivity();
            // Every early return leaves bluetoothAdapter null, which the callers then report as an
            // error, and the next call tries again.
            if (activity == null) {
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to get Activity context");
                return;
            }
            
            // Check if device supports Bluetooth LE
            if (!activity.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Devices without the BLE system feature never get an adapter here.
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: BLE not supported on this device");
                return;
            }
            
            // Initialize Bluetooth manager and adapter
            BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(android.content.Context.BLUETOOTH_SERVICE);
            // getAdapter() may still return null; the log line reports which.
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
                System.out.println("JAVA: (marmalade s3eBluetooth) Bluetooth adapter initialized: " + (bluetoothAdapter != null ? "success" : "failed"));
            } else {
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to get BluetoothManager");
            }
        } catch (Exception e) {
            // Exceptions are swallowed, so callers see only a null adapter.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Exception in initializeBluetooth: " + e.getMessage());
        }
    }
    
    /**
     * Find the GATT connection for a given characteristic
     * @param characteristic The characteristic to find GATT for
     * @return BluetoothGatt instance or null if not found
     */
    private BluetoothGatt findGattForCharacteristic(BluetoothGattCharacteristic characteristic) 
    {
        // Iterate through all connected devices to find which one owns this characteristic
        for (BluetoothGatt gatt : connectedDevices.values()) {
            // Search through all services on this GATT connection
            for (BluetoothGattService service : gatt.getServices()) {
                // Search through all characteristics in this service
                for (BluetoothGattCharacteristic serviceCharacteristic : service.getCharacteristics()) {
                    // Searches every connected device's full service tree, so the cost grows with
                    // the number of devices and characteristics. Returns the first gatt holding an
                    // equal characteristic.
                    if (serviceCharacteristic.equals(characteristic)) {
                        return gatt;
                    }
                }
            }
        }
        
        // Null also results for characteristics whose device is no longer in connectedDevices,
        // which callers treat as no connection.
        return null; // Characteristic not found in any connected device
    }
    
    /**
     * Clean up cached characteristic handles for a disconnected device
     * This prevents memory leaks and ensures clean handle lifecycle management
     */
    private void cleanupCharacteristicsForDevice(String deviceAddress) 
    {
        // Removes cached handles for the given device, or all orphaned handles when the address is
        // no longer mapped.
        System.out.println("JAVA: (marmalade s3eBluetooth) Cleaning up characteristics for device: " + deviceAddress);
        
        // Get the GATT connection for this device
        BluetoothGatt gatt = connectedDevices.get(deviceAddress);
        // The disconnect callback calls this before removing the address from connectedDevices, so
        // in that path the second branch below runs.
        if (gatt == null) {
            // Device not connected, just clean up any orphaned handles
            // by checking all cached characteristics for valid GATT connections
            int removed = 0;
            java.util.Iterator<java.util.Map.Entry<Long, BluetoothGattCharacteristic>> iterator = 
                characteristicHandles.entrySet().iterator();
            
            while (iterator.hasNext()) {
                java.util.Map.Entry<Long, BluetoothGattCharacteristic> entry = iterator.next();
                BluetoothGattCharacteristic characteristic = entry.getValue();
                Long handle = entry.getKey();
                
                // Check if this characteristic still has a valid GATT connection
                BluetoothGatt gattForChar = findGattForCharacteristic(characteristic);
                // An entry counts as orphaned when no device in connectedDevices still lists its
                // characteristic.
                if (gattForChar == null) {
                    // Orphaned characteristic - remove it
                    if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Removing orphaned characteristic handle: " + handle + " for UUID: " + characteristic.getUuid());
                    // Removal goes through the iterator so the entry set can change during the
                    // loop without a ConcurrentModificationException.
                    iterator.remove();
                    removed++;
                }
            }
            
            if (removed > 0) {
                System.out.println("JAVA: (marmalade s3eBluetooth) Removed " + removed + " orphaned cached characteristics");
            }
            return;
        }
        
        // Device is still in connected devices map, clean up its specific characteristics
        int removed = 0;
        java.util.Iterator<java.util.Map.Entry<Long, BluetoothGattCharacteristic>> iterator = 
            characteristicHandles.entrySet().iterator();
        
        while (iterator.hasNext()) {
            java.util.Map.Entry<Long, BluetoothGattCharacteristic> entry = iterator.next();
            BluetoothGattCharacteristic characteristic = entry.getValue();
            Long handle = entry.getKey();
            
            // Check if this characteristic belongs to the disconnecting device
            boolean belongsToDisconnectedDevice = false;
            // The gatt's services are scanned again for every cached entry.
            for (BluetoothGattService service : gatt.getServices()) {
                // List.contains uses equals, matching how findGattForCharacteristic compares
                // characteristics.
                if (service.getCharacteristics().contains(characteristic)) {
                    belongsToDisconnectedDevice = true;
                    break;
                }
            }
            
            if (belongsToDisconnectedDevice) {
                if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Removing cached characteristic handle: " + handle + " for UUID: " + characteristic.getUuid());
                // Iterator removal again, so the loop can keep walking the map.
                iterator.remove();
                removed++;
            }
        }
        
        // The count is printed even when zero, unlike the orphan branch.
        System.out.println("JAVA: (marmalade s3eBluetooth) Removed " + removed + " cached characteristics for device: " + deviceAddress);
    }
    
    /**
     * Enqueue a BLE command and start processing if not busy
     */
    private synchronized void enqueueCommand(BleCommand command)
    {
        // Every enqueue also tries to start execution, so an idle queue runs the new command at
        // once.
        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Enqueueing BLE command: " + command.type + " for characteristic: " + command.characteristic.getUuid().toString());
        
        // LinkedList offer appends to the tail and always succeeds, giving first-in first-out
        // order.
        commandQueue.offer(command);
        // Runs inside the same lock, so the add and the start-attempt cannot be split by another
        // synchronized call.
        processNextCommand();
    }
    
    /**
     * Process the next command in the queue if not busy
     */
    private synchronized void processNextCommand()
    {
        // If already processing a command, wait for completion, unless it has timed out below
        if (isCommandInProgress && System.currentTimeMillis() - currentCommand.timestamp <= COMMAND_TIMEOUT_MS) {
            // The next command starts only from onCommandCompleted, once the one in flight has
            // finished.
            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Command in progress, waiting...");
            return;
        }
        
        // Check for command timeout before processing next
        if (currentCommand != null) 
        {
            long commandAge = System.currentTimeMillis() - currentCommand.timestamp;
            // Age runs from the command's last hand-over to the GATT; a command older than
            // COMMAND_TIMEOUT_MS is force-completed, which releases the queue.
            if (commandAge > COMMAND_TIMEOUT_MS) 
            {
               System.out.println("JAVA: (marmalade s3eBluetooth) WARNING: Command timeout detected, forcing completion");
               // onCommandCompleted calls back into this method, and that nested call starts the
               // next command.
               onCommandCompleted(false);
               return;
            }
        }
        
        // Get next command from queue
        BleCommand nextCommand = commandQueue.poll();
        // An empty queue leaves isCommandInProgress false, so the next enqueue starts immediately.
        if (nextCommand == null) {
            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Command queue empty");
            return;
        }
        
        // Execute the command
        currentCommand = nextCommand;
        nextCommand.timestamp = System.currentTimeMillis();
        // Set before executing, so callbacks arriving during executeCommand see a busy queue.
        isCommandInProgress = true;
        
        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Processing BLE command: " + nextCommand.type + " for characteristic: " + nextCommand.characteristic.getUuid().toString());
        
        // true means the GATT accepted the request; the actual result comes later from a gatt
        // callback.
        boolean success = executeCommand(nextCommand);
        if (!success) 
        {
           System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to execute BLE command: " + nextCommand.type);
           // An immediate failure frees the queue and moves on to the next command through
           // onCommandCompleted.
           onCommandCompleted(false);
        }
    }
    
    /**
     * Execute a specific BLE command
     */
    private boolean executeCommand(BleCommand command)
    {
        try {
            // The owning gatt is looked up at run time, since the device may have disconnected
            // while the command waited.
            BluetoothGatt gatt = findGattForCharacteristic(command.characteristic);
            if (gatt == null) {
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: No GATT connection found for characteristic");
                return false;
            }
            
            // Check device connection state before executing command
            if (!isDeviceStillConnected(gatt)) {
                // isDeviceStillConnected compares references against connectedDevices, so this
                // catches a gatt removed during disconnect.
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Device disconnected, cannot execute BLE command: " + command.type);
                return false;
            }
            
            boolean result = false;
            switch (command.type) {
                case READ_CHARACTERISTIC:
                    // Check if characteristic supports read operations
                    if ((command.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                        // Same read check as s3eBluetoothCharRead, repeated here at execution
                        // time.
                        System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Characteristic does not support read property");
                        return false;
                    }
                    // Initiate the actual read operation
                    result = gatt.readCharacteristic(command.characteristic);
                    // result reflects only whether the read request was accepted.
                    break;
                    
                case WRITE_CHARACTERISTIC:
                    // Write commands always carry data from createWriteCommand, either the full
                    // payload or its first fragment.
                    if (command.data == null) {
                        System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: No data provided for write command");
                        return false;
                    }
                    
                    // Check if characteristic supports write operations
                    if ((command.characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
                        // Either write property passes, as in the enqueue check.
                        System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Characteristic does not support write property");
                        return false;
                    }
                    
                    if (traceVerbose) {
                        if (command.isFragmented) {
                            System.out.println("JAVA: (marmalade s3eBluetooth) Writing fragment: " + command.data.length + " bytes (offset " + command.fragmentOffset + " of " + command.originalData.length + " total)");
                        } else {
                            System.out.println("JAVA: (marmalade s3eBluetooth) Writing characteristic: " + command.data.length + " bytes");
                        }
                    }
                    
                    // Initiate the actual write operation
                    command.characteristic.setValue(command.data);
                    // The value must be set on the characteristic first because this
                    // writeCharacteristic overload sends the characteristic's stored value.
                    result = gatt.writeCharacteristic(command.characteristic);
                    break;
                    
                case SET_NOTIFICATION:
                    // Check if characteristic supports notification property
                    if ((command.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                        System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Characteristic does not support notification property");
                        return false;
                    }
                    
                    // Enable or disable local notifications
                    boolean localSuccess = gatt.setCharacteristicNotification(command.characteristic, command.enable);
                    // If local registration fails, no descriptor write is attempted.
                    if (!localSuccess) {
                        System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to set local characteristic notification");
                        return false;
                    }
                    
                    // Write to CCCD descriptor to enable/disable notifications on remote device
                    java.util.UUID CLIENT_CHARACTERISTIC_CONFIG = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                    // Devices without this descriptor take the else branch below.
                    BluetoothGattDescriptor descriptor = command.characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    
                    if (descriptor != null) {
                        // Picks the platform's standard enable or disable byte value.
                        byte[] descriptorValue = command.enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE 
                                                               : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        descriptor.setValue(descriptorValue);
                        // Completion comes through onDescriptorWrite, which releases the queue.
                        result = gatt.writeDescriptor(descriptor);
                    } else {
                        System.out.println("JAVA: (marmalade s3eBluetooth) WARNING: No CCCD descriptor found for notification");
                        // No descriptor write was issued, so onDescriptorWrite will not run for
                        // this command: it completes here.
                        result = true; // Local setting succeeded, just no remote config needed
                        onCommandCompleted(true);
                    }
                    break;
                    
                default:
                    System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Unknown command type: " + command.type);
                    return false;
            }
            
            return result;
        } catch (Exception e) {
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Exception executing BLE command: " + e.getMessage());
            e.printStackTrace();
            // Any exception counts as a failed start, which processNextCommand turns into
            // onCommandCompleted(false).
            return false;
        }
    }
    
    /**
     * Called when a BLE command completes (success or failure)
     */
    private synchronized void onCommandCompleted(boolean success)
    {
        // success affects only this log line; the next command runs in either case.
        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) BLE command completed: " + (success ? "SUCCESS" : "FAILED"));
        
        // Clear current command and mark as not busy
        currentCommand = null;
        // Both fields are reset together so processNextCommand sees an idle queue.
        isCommandInProgress = false;
        
        // Process next command in queue
        processNextCommand();
    }
    
    /**
     * Clear command queue for a disconnecting device
     * Cancels any pending operations for the specified GATT connection
     */
    private synchronized void clearCommandQueueForDevice(BluetoothGatt gatt)
    {
        // Drops the in-flight command and any queued commands whose characteristic belongs to this
        // gatt.
        if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Clearing command queue for disconnected device");
        
        // Check if current command is for this device
        if (currentCommand != null && isCurrentCommandForDevice(currentCommand, gatt)) {
            // The current command is dropped without onCommandCompleted; the queue moves on to the
            // other devices' commands below.
            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Cancelling current command for disconnected device");
            currentCommand = null;
            isCommandInProgress = false;
        }
        
        // Remove pending commands for this device from queue
        int removedCount = 0;
        // Iterator removal allows deleting commands while scanning the LinkedList.
        java.util.Iterator<BleCommand> iterator = commandQueue.iterator();
        while (iterator.hasNext()) {
            BleCommand command = iterator.next();
            if (isCommandForDevice(command, gatt)) {
                iterator.remove();
                removedCount++;
            }
        }
        
        if (traceVerbose && removedCount > 0) {
            System.out.println("JAVA: (marmalade s3eBluetooth) Removed " + removedCount + " pending commands for disconnected device");
        }
        processNextCommand();
    }
    
    /**
     * Check if a command is for the specified GATT connection
     */
    private boolean isCurrentCommandForDevice(BleCommand command, BluetoothGatt gatt) 
    {
        // Commands without a characteristic never match a device.
        if (command == null || command.characteristic == null) {
            return false;
        }
        
        // Check if this characteristic belongs to the specified GATT
        for (java.util.Map.Entry<String, BluetoothGatt> entry : connectedDevices.entrySet()) {
            // Only matches when this exact gatt object is still in connectedDevices, which is why
            // the disconnect callback runs the queue cleanup before removing the map entry.
            if (entry.getValue() == gatt) {
                // This is the GATT for which disconnection occurred
                // Check if the command's characteristic is from this GATT's services
                for (BluetoothGattService service : gatt.getServices()) {
                    // Membership is decided by the characteristic appearing in one of this gatt's
                    // services.
                    if (service.getCharacteristics().contains(command.characteristic)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Check if a command is for the specified GATT connection (queue version)
     */
    private boolean isCommandForDevice(BleCommand command, BluetoothGatt gatt) 
    {
        // Queued and in-flight commands are matched by the same rule.
        return isCurrentCommandForDevice(command, gatt);
    }
    
    /**
     * Check if the device is still in the connected devices list
     * Uses reference comparison against the connected devices map
     */
    private boolean isDeviceStillConnected(BluetoothGatt gatt)
    {
        // Null is treated as not connected.
        if (gatt == null) {
            return false;
        }
        
        // Check if this GATT is still in our connected devices map
        for (BluetoothGatt connectedGatt : connectedDevices.values()) {
            // Reference equality: only the gatt object stored by s3eBluetoothConnect counts, not
            // another gatt for the same address.
            if (connectedGatt == gatt) {
                return true;
            }
        }
        
        if(traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Device GATT not found in connected devices - may be disconnected");
        return false;
    }
    
    /**
     * Create a write command with automatic fragmentation for large payloads
     */
    private BleCommand createWriteCommand(BluetoothGattCharacteristic characteristic, byte[] data) 
    {
        // Starts as a single write carrying the whole payload and is converted below only when it
        // exceeds maxChunkSize.
        BleCommand command = new BleCommand(BleCommandType.WRITE_CHARACTERISTIC, characteristic, data);
        
        // Strictly greater: with maxChunkSize 64, a 64-byte payload is one write and a 65-byte
        // payload becomes fragments of 64 and 1.
        if (data.length > maxChunkSize) {
            // Large payload - needs fragmentation
            command.isFragmented = true;
            // A separate copy is kept because data is replaced by fragment arrays as the write
            // progresses.
            command.originalData = data.clone();
            command.fragmentOffset = 0;
            
            // Set first fragment
            int firstChunkSize = Math.min(maxChunkSize, data.length);
            // The first fragment is exactly maxChunkSize here, since this branch only runs when
            // the data is longer than that.
            byte[] firstChunk = new byte[firstChunkSize];
            System.arraycopy(data, 0, firstChunk, 0, firstChunkSize);
            command.data = firstChunk;
            
            if (traceVerbose) System.out.println("JAVA: (marmalade s3eBluetooth) Creating fragmented write: " + data.length + " bytes, first fragment: " + firstChunkSize + " bytes");
        } else {
            // Small payload - single write
            command.isFragmented = false;
            // Null originalData and isFragmented false together tell onCharacteristicWrite to
            // complete after a single acknowledgement.
            command.originalData = null;
            command.fragmentOffset = 0;
        }
        
        return command;
    }
    
    /**
     * Get human-readable service name from UUID
     */
    private String getServiceNameFromUUID(String uuid)
    {
        // Upper-casing makes every comparison below case-insensitive, since Android UUID strings
        // are lowercase.
        String upperUUID = uuid.toUpperCase();
        
        // Standard 16-bit Bluetooth SIG UUIDs
        if (upperUUID.equals("1800") || upperUUID.contains("00001800-0000-1000-8000-00805F9B34FB")) {
            // Each standard entry accepts the bare 16-bit form or the full 128-bit base form.
            return "Generic Access";
        } else if (upperUUID.equals("1801") || upperUUID.contains("00001801-0000-1000-8000-00805F9B34FB")) {
            return "Generic Attribute";
        } else if (upperUUID.equals("180A") || upperUUID.contains("0000180A-0000-1000-8000-00805F9B34FB")) {
            return "Device Information";
        } else if (upperUUID.equals("180D") || upperUUID.contains("0000180D-0000-1000-8000-00805F9B34FB")) {
            return "Heart Rate";
        } else if (upperUUID.equals("180F") || upperUUID.contains("0000180F-0000-1000-8000-00805F9B34FB")) {
            return "Battery Service";
        } else if (upperUUID.equals("1810") || upperUUID.contains("00001810-0000-1000-8000-00805F9B34FB")) {
            return "Blood Pressure";
        } else if (upperUUID.equals("1812") || upperUUID.contains("00001812-0000-1000-8000-00805F9B34FB")) {
            return "Human Interface Device";
        } else if (upperUUID.equals("1816") || upperUUID.contains("00001816-0000-1000-8000-00805F9B34FB")) {
            return "Cycling Speed and Cadence";
        } else if (upperUUID.equals("181A") || upperUUID.contains("0000181A-0000-1000-8000-00805F9B34FB")) {
            return "Environmental Sensing";
        }
        
        // Check for Nordic UART Service
        else if (upperUUID.equals("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")) {
            // Vendor 128-bit UUIDs are matched only in their full form.
            return "Nordic UART Service";
        }
        
        // Check for HM-10/CC2541 UART Service
        else if (upperUUID.equals("0000FFE0-0000-1000-8000-00805F9B34FB") || upperUUID.equals("FFE0")) {
            // FFE0 is matched here in both forms, so the next branch for the same value never
            // runs.
            return "HM-10/CC2541 Serial Service";
        }
        
        // Check for NMEA over BLE Service (custom)
        else if (upperUUID.equals("FFE0")) {
            return "NMEA UART Service";
        }
        
        // Check for custom 16-bit UUIDs (common pattern)
        else if (upperUUID.startsWith("0000") && upperUUID.endsWith("-0000-1000-8000-00805F9B34FB")) {
            // Extract the 16-bit UUID from the full 128-bit UUID
            String shortUUID = upperUUID.substring(4, 8);
            // Reached for base-form UUIDs not named above; characters 4 to 8 are the 16-bit value,
            // for example 0000ABCD-... gives "Custom Service (0xABCD)".
            return "Custom Service (0x" + shortUUID + ")";
        }
        
        // Never returns null; unmatched UUIDs get a label built by shortenUUID.
        return "Unknown Service (" + shortenUUID(uuid) + ")";
    }
    
    /**
     * Get human-readable characteristic name from UUID
     */
    private String getCharacteristicNameFromUUID(String uuid)
    {
        // Same matching rules as the service table: case-insensitive, short or full base form.
        String upperUUID = uuid.toUpperCase();
        
        // Standard 16-bit Bluetooth SIG Characteristic UUIDs
        if (upperUUID.equals("2A00") || upperUUID.contains("00002A00-0000-1000-8000-00805F9B34FB")) {
            // Standard names are checked before the generic base-form branch, which would
            // otherwise label them Custom.
            return "Device Name";
        } else if (upperUUID.equals("2A01") || upperUUID.contains("00002A01-0000-1000-8000-00805F9B34FB")) {
            return "Appearance";
        } else if (upperUUID.equals("2A19") || upperUUID.contains("00002A19-0000-1000-8000-00805F9B34FB")) {
            return "Battery Level";
        } else if (upperUUID.equals("2A23") || upperUUID.contains("00002A23-0000-1000-8000-00805F9B34FB")) {
            return "System ID";
        } else if (upperUUID.equals("2A24") || upperUUID.contains("00002A24-0000-1000-8000-00805F9B34FB")) {
            return "Model Number String";
        } else if (upperUUID.equals("2A25") || upperUUID.contains("00002A25-0000-1000-8000-00805F9B34FB")) {
            return "Serial Number String";
        } else if (upperUUID.equals("2A26") || upperUUID.contains("00002A26-0000-1000-8000-00805F9B34FB")) {
            return "Firmware Revision String";
        } else if (upperUUID.equals("2A27") || upperUUID.contains("00002A27-0000-1000-8000-00805F9B34FB")) {
            return "Hardware Revision String";
        } else if (upperUUID.equals("2A28") || upperUUID.contains("00002A28-0000-1000-8000-00805F9B34FB")) {
            return "Software Revision String";
        } else if (upperUUID.equals("2A29") || upperUUID.contains("00002A29-0000-1000-8000-00805F9B34FB")) {
            return "Manufacturer Name String";
        } else if (upperUUID.equals("2A37") || upperUUID.contains("00002A37-0000-1000-8000-00805F9B34FB")) {
            return "Heart Rate Measurement";
        } else if (upperUUID.equals("2A38") || upperUUID.contains("00002A38-0000-1000-8000-00805F9B34FB")) {
            return "Body Sensor Location";
        }
        
        // Check for Nordic UART characteristics
        else if (upperUUID.equals("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")) {
            return "Nordic UART RX";
        } else if (upperUUID.equals("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")) {
            return "Nordic UART TX";
        }
        
        // HM-10/CC2541 UART characteristics
        else if (upperUUID.equals("0000FFE1-0000-1000-8000-00805F9B34FB") || upperUUID.equals("FFE1")) {
            // FFE1 is accepted in short or full form.
            return "HM-10/CC2541 Serial TX/RX";
        }
        
        // Check for custom 16-bit UUIDs (common pattern)
        else if (upperUUID.startsWith("0000") && upperUUID.endsWith("-0000-1000-8000-00805F9B34FB")) {
            // Extract the 16-bit UUID from the full 128-bit UUID
            String shortUUID = upperUUID.substring(4, 8);
            // Characters 4 to 8 of the base form give the 16-bit value shown in hex.
            return "Custom Characteristic (0x" + shortUUID + ")";
        }
        
        // Unmatched UUIDs get a shortened label rather than null.
        return "Unknown Characteristic (" + shortenUUID(uuid) + ")";
    }
    
    /**
     * Helper to create shortened UUID for display
     */
    private String shortenUUID(String uuid)
    {
        // Builds a short display form only; it is never used as a lookup key.
        String upper = uuid.toUpperCase();
        // Strings of up to 8 characters, such as bare 16-bit UUIDs, are returned upper-cased.
        if (upper.length() <= 8) {
            return upper;
        }
        
        // For standard 128-bit UUIDs, show the 16-bit part
        if (upper.startsWith("0000") && upper.endsWith("-0000-1000-8000-00805F9B34FB")) {
            // Example: 0000180D-0000-1000-8000-00805F9B34FB becomes 180D.
            return upper.substring(4, 8); // The 16-bit part
        }
        
        // Other long UUIDs keep their first 8 characters in the original case plus "...", for
        // example 6E400001-B5A3-... becomes 6E400001....
        return uuid.length() > 8 ? uuid.substring(0, 8) + "..." : uuid;
    }
    
    /**
     * Handle large payload fragmentation and send appropriately sized chunks to native layer
     */
    private void fragmentAndSendData(String deviceAddress, String serviceUuid, String charUuid, 
                                   byte[] data, long deviceHandle, long charHandle) {
        // Delivers a read or notification value to native code in pieces of at most maxChunkSize
        // bytes, each with the same identifiers.
        int totalBytes = data.length;
        // Read once, so all chunks of one value share a size even if maxChunkSize changes
        // meanwhile.
        int maxChunkSizeToUse = maxChunkSize; // Chunk size derived from the negotiated MTU
        
        // A value exactly maxChunkSize long is sent as one call.
        if (totalBytes <= maxChunkSizeToUse) {
            // Small data - send as single chunk
            if (traceVerbose) System.out.println("marmalade JAVA: (marmalade s3eBluetooth) Sending single chunk: " + data.length + " bytes");
            try {
                // Native code gets no marker of whether a value arrived whole or in chunks.
                onCharacteristicValue(deviceAddress, serviceUuid, charUuid, data, deviceHandle, charHandle);
            } catch (Exception e) {
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to call characteristic value callback: " + e.getMessage());
            }
        } else {
            // Large data - send to the native layer in chunks of at most maxChunkSize bytes
            int numChunks = (totalBytes + maxChunkSizeToUse - 1) / maxChunkSizeToUse; // Ceiling division
            // Ceiling division above: 200 bytes at 64 per chunk gives (200+63)/64 = 4 chunks,
            // sized 64, 64, 64 and 8.
            if (traceVerbose) System.out.println("marmalade JAVA: (marmalade s3eBluetooth) Fragmenting large payload: " + totalBytes + " bytes into " + numChunks + " chunks of max " + maxChunkSize + " bytes");

            // Chunks go out in order on the same thread, so native code sees them in payload
            // order.
            for (int i = 0; i < numChunks; i++) {
                // Offsets step by the full chunk size; only the last chunk can be shorter.
                int offset = i * maxChunkSizeToUse;
                // Example: chunk index 3 of 200 bytes starts at 192 and gets min(64, 8) = 8 bytes.
                int chunkSize = Math.min(maxChunkSizeToUse, totalBytes - offset);
                
                byte[] chunk = new byte[chunkSize];
                System.arraycopy(data, offset, chunk, 0, chunkSize);
                
                if (traceVerbose) System.out.println("marmalade JAVA: (marmalade s3eBluetooth) Sending chunk " + (i + 1) + "/" + numChunks + ": " + chunkSize + " bytes");
                
                try {
                    // The array passed is a fresh copy for each chunk.
                    onCharacteristicValue(deviceAddress, serviceUuid, charUuid, chunk, deviceHandle, charHandle);
                } catch (Exception e) {
                    System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Failed to call characteristic value callback for chunk " + (i + 1) + ": " + e.getMessage());
                    // A failed chunk stops delivery of the remaining chunks of this value.
                    break;
                }
            }
        }
    }
    
    /**
     * Check if all required Bluetooth permissions are granted
     * @return true if all permissions are granted, false otherwise
     */
    private boolean checkBluetoothPermissions()
    {
        // Checks the permissions one at a time, requests only the first missing one, and returns
        // false, so callers fail this attempt and can succeed on a later call once the user grants
        // it.
        android.app.Activity activity = com.cytelor.marmalade.LoaderAPI.getActivity();
        if (activity == null) {
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Unable to get Activity context for permission check");
            return false;
        }
        
        // Check basic location permission (required for BLE scanning)
        if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) 
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Fine location is checked on every Android version before the version-specific
            // Bluetooth permissions.
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: ACCESS_FINE_LOCATION permission not granted");
            requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            return false;
        }
        
        // Check modern Bluetooth permissions (Android 12+) vs legacy (Android 6-11)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Android 12+ requires new Bluetooth permissions
            if (activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) 
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // On Android 12 and later, SCAN, CONNECT and ADVERTISE are all required, checked
                // in that order.
                System.out.println("JAVA: (marmalade s3eBluetooth)ERROR: BLUETOOTH_SCAN permission not granted");
                requestPermission(android.Manifest.permission.BLUETOOTH_SCAN);
                return false;
            } else {
                System.out.println("JAVA: (marmalade s3eBluetooth) BLUETOOTH_SCAN permission is OK");
            }
            
            if (activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) 
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: BLUETOOTH_CONNECT permission not granted");
                requestPermission(android.Manifest.permission.BLUETOOTH_CONNECT);
                return false;
            } else {
                System.out.println("JAVA: (marmalade s3eBluetooth) BLUETOOTH_CONNECT permission is OK");
            }
            
            if (activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE) 
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: BLUETOOTH_ADVERTISE permission not granted");
                requestPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE);
                return false;
            } else {
                System.out.println("JAVA: (marmalade s3eBluetooth) BLUETOOTH_ADVERTISE permission is OK");
            }
        } else {
            // Android 6-11 uses legacy permissions
            if (activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH) 
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // On older versions, missing legacy permissions are only reported; no request is
                // made for them.
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: BLUETOOTH permission not granted");
                return false;
            }
            
            if (activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN) 
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: BLUETOOTH_ADMIN permission not granted");
                return false;
            }
        }
        
        // Reached only when every permission checked for this platform version is granted.
        System.out.println("JAVA: (marmalade s3eBluetooth) All required Bluetooth permissions are granted");
        return true;
    }
    
    /**
     * Request a specific permission using the Android Activity API
     * @param permission The permission to request
     */
    private void requestPermission(String permission)
    {
        // Starts the runtime permission dialog; the result goes to the Activity and is not awaited
        // here.
        System.out.println("JAVA: (marmalade s3eBluetooth) Requesting permission: " + permission);
        
        try {
            // Get the Activity via Marmalade
            android.app.Activity activity = com.cytelor.marmalade.LoaderAPI.getActivity();
            if (activity != null) {
                // Request permission with request code
                final int PERMISSION_REQUEST_CODE = 1001;
                // Asynchronous: returns before the user answers, so the permission check that
                // called this still returns false.
                activity.requestPermissions(new String[]{permission}, PERMISSION_REQUEST_CODE);
                System.out.println("JAVA: (marmalade s3eBluetooth) Permission request initiated for: " + permission);
            } else {
                System.out.println("JAVA: (marmalade s3eBluetooth)ERROR: Unable to get Activity for permission request");
            }
        } catch (Exception e) {
            System.out.println("JAVA: (marmalade s3eBluetooth) ERROR: Exception requesting permission " + permission + ": " + e.getMessage());
        }
    }
    
    
    /**
     * Native trace hooks; nothing in this class calls them, since logging goes through System.out.
     */
    private native void iwTrace(String traceMsg);
    private native void iwTraceError(String errMsg);
    /**
     * deviceName is never null; scanCallback substitutes an empty string.
     */
    private native void onDeviceDiscovered(String deviceUID, String deviceName, int rssi);
    /**
     * deviceHandle is the gatt hashCode when connected and 0 on disconnection.
     */
    private native void onDeviceConnected(String deviceUID, String deviceName, boolean isConnected, long deviceHandle);
    /**
     * properties is the raw GATT bitmask; charHandle is the key that the read, write and
     * notification calls accept.
     */
    private native void onCharacteristicDiscovered(String deviceUID, String serviceUUID, String charUUID, int properties, long deviceHandle, long charHandle);
    /**
     * Called once per chunk, so a long value arrives as several calls with the same handles.
     */
    private native void onCharacteristicValue(String deviceUID, String serviceUUID, String charUUID, byte[] data, long deviceHandle, long charHandle);
}
