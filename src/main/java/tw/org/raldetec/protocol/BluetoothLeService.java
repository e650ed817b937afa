/*
 * Keeps a single GATT connection and reports its events as broadcasts limited to this app's
 * package. A client binds, calls initialize to get the adapter, then calls connect. The connection
 * callback starts service discovery, and only after ACTION_GATT_SERVICES_DISCOVERED does
 * getSupportedServices return the list that setNotification and writeCharacteristic work on.
 * Notifications from the box come back as ACTION_DATA_AVAILABLE with the value in hex.
 * bluetoothGatt and bluetoothDeviceAddress are the shared state: connect sets them and disconnect
 * clears both.
 */
package tw.org.raldetec.protocol;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import tw.org.raldetec.sensordata.ImageUtil;

/**
 * Holds the GATT connection to one box and broadcasts what happens on it; BLEControlActivity binds
 * to it and listens for the broadcasts.
 */
public class BluetoothLeService extends Service {

    /**
     * Action names of the four broadcasts; receivers must filter on these exact strings.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /** The received packet, in hex. */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * The standard Client Characteristic Configuration descriptor, which a GATT server reads to
     * decide whether to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private String bluetoothDeviceAddress;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * The Bluetooth stack calls these on a binder thread, not the main thread; each event is
     * passed on as a broadcast, so the handling happens in the receivers.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts right after connecting, and its result arrives in
            // onServicesDiscovered. Other states, such as connecting, are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                Log.i("BluetoothLeService", "Connected; discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so a listener waiting for
            // ACTION_GATT_SERVICES_DISCOVERED gets no signal of the failure.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value travels as a hex string, the form the tests also send, e.g. "22C0" for a
            // two-byte reply.
            broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE)
                    .putExtra(EXTRA_DATA, ImageUtil.bytesToHex(characteristic.getValue())));
        }
    };

    /**
     * setPackage makes the broadcast explicit to this app, so receivers in other apps never get
     * the box's data.
     */
    private void broadcastUpdate(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Must succeed before connect. A device without a Bluetooth manager or adapter gives false.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    /** Opens a GATT connection to the box; a repeated call for the same box keeps the open one. */
    public boolean connect(String address) {
        // Returns false at once when initialize was not called or failed, or when no address is
        // given.
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // A connection object for the same address is reused, and no new connectGatt call is made.
        if (bluetoothGatt != null && address.equals(bluetoothDeviceAddress)) {
            return true;
        }
        // autoConnect false asks for a direct connection now. The outcome is reported later
        // through gattCallback, so true here only means the attempt started.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        bluetoothDeviceAddress = address;
        return bluetoothGatt != null;
    }

    /**
     * close releases the client after disconnect. Clearing both fields lets a later connect to the
     * same address open a new connection instead of reusing this one.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
            bluetoothDeviceAddress = null;
        }
    }

    /**
     * Null before any connect, and empty until discovery finishes.
     */
    public List<BluetoothGattService> getSupportedServices() {
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    /**
     * Precondition: connect has run and disconnect has not run since. Enabling locally only routes
     * incoming notifications to onCharacteristicChanged; writing the descriptor is what tells the
     * box to start or stop sending.
     */
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The caller sets the characteristic's value first; the result tells whether the write was
     * started.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bluetoothGatt.writeCharacteristic(characteristic);
    }
}
