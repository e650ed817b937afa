/*
 * Checks the BLE scan list. The first test checks that the location permission is asked for, that
 * a box advertising twice shows as one row, and that a device with another name gets no row. It
 * also checks that tapping the box opens BLEControlActivity in protocol 1 on its address. The
 * second test checks what happens when the user refuses to turn on Bluetooth and then taps rows
 * that are not a Multi-Gas box.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import box.MultiGasBox;
import host.Phone;
import tw.org.raldetec.Sessions;
import tw.org.raldetec.morsensor_multi_gas.R;
import tw.org.raldetec.sensordata.BleExtras;

@RunWith(RobolectricTestRunner.class)
public class BleScanListTest {

    @Test
    public void theListShowsEachMultiGasOnceAndOpensControlOnIt() throws Exception {
        Phone phone = Sessions.phone();
        MultiGasBox box = Sessions.box(1, false);
        phone.launch();
        phone.tap("BLE");
        // Tapping BLE must first ask for coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(phone.top()).getLastRequestedPermission().requestedPermissions[0]);
        phone.answerPermissions(true);

        // Two advertisements from the same box must still give one row.
        box.advertise();
        box.advertise();
        // A second device named "Multi-Gas 2" is fed directly to every registered scan callback;
        // the count of 1 below shows that it gets no row.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        shadowOf(other).setName("Multi-Gas 2");
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -50, 0L));
        }
        phone.settle();

        ListView list = (ListView) phone.top().findViewById(R.id.new_devices);
        assertEquals(1, list.getAdapter().getCount());
        // A row reads name, newline, address, and the tap below matches that same text.
        assertEquals("Multi-Gas\n" + Sessions.BOX_ADDRESS, list.getAdapter().getItem(0));
        phone.tap("Multi-Gas\n" + Sessions.BOX_ADDRESS);
        assertEquals(BLEControlActivity.class, phone.top().getClass());
        // Protocol 1 is the BLE session; WIFIListActivity passes 2 when it sets up Wi-Fi.
        assertEquals(1, phone.top().getIntent().getIntExtra(BleExtras.protocolTag, 0));
        assertEquals(Sessions.BOX_ADDRESS, BleExtras.deviceAddress);
        box.powerOff();
    }

    @Test
    public void refusedBluetoothAndRowsOfOtherNamesAreTurnedAway() throws Exception {
        // A plain Phone has Bluetooth off, so the app asks the system to enable it.
        Phone phone = new Phone();
        phone.launch();
        phone.tap("BLE");
        phone.answerSystemRequest(BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_CANCELED);
        assertEquals("Bluetooth was not enabled. Leaving.", ShadowToast.getTextOfLatestToast());

        BLEListActivity list = (BLEListActivity) phone.top();
        // Rows are added straight to the adapter, so the tap handling is tested without a scan.
        list.deviceAdapter.add("No devices found");
        list.deviceAdapter.add("Other\n11:22:33:44:55:66");
        phone.tap("No devices found");
        // The count stays at one, the Bluetooth toast: tapping the placeholder row shows nothing.
        assertEquals(1, ShadowToast.shownToastCount());
        phone.tap("Other\n11:22:33:44:55:66");
        assertEquals("請選擇Multi-Gas Device!", ShadowToast.getTextOfLatestToast());
        // A row with another name only warns, and the list stays on top.
        assertEquals(list, phone.top());
    }
}
