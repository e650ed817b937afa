/*
 * Scans for BLE devices and lists those named exactly "Multi-Gas". onCreate builds the list and
 * gets the Bluetooth adapter. onResume either asks for Bluetooth to be enabled, with the answer
 * arriving in onActivityResult, or calls checkPermissionsAndScan. On API 23 and above, that method
 * makes sure coarse location permission is granted and that both the GPS and network location
 * providers are on before it starts scanning; onRequestPermissionsResult resumes the same sequence
 * once the permission answer arrives. Either scan callback adds each new matching device once, as
 * "name\naddress" text, which the click listener splits again. onPause stops a running scan. The
 * static permissionChecking flag keeps onResume from starting the sequence again while a dialog
 * from it is open.
 */
package tw.org.raldetec.control_activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tw.org.raldetec.app_util.ActivityForExtend;
import tw.org.raldetec.screen.ActivityHelper;
import tw.org.raldetec.morsensor_multi_gas.R;
import tw.org.raldetec.sensordata.BleExtras;
import tw.org.raldetec.sensordata.ImageUtil;

/**
 * Lists nearby BLE devices named exactly "Multi-Gas"; choosing one opens BLEControlActivity (or,
 * when the list was started for a result, returns its address) and closes this list.
 */
public class BLEListActivity extends Activity {

    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "Device_Address";
    public static String EXTRA_DEVICE_NAME = "Device_Name";
    public static String PROTOCOL_BLE = "PROTOCOL_BLE";
    public static Activity activityInstance;
    private Context context;

    /**
     * Mirrors the last value passed to setScanning, so onPause and the click handler call stop
     * only after a start.
     */
    private boolean scanning;
    private BluetoothLeScanner bleScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    /**
     * Must match the request code tested in onActivityResult for the enable-Bluetooth request.
     */
    private int requestEnableCode = 1;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set when a check begins and cleared when scanning starts, when the location dialog's OK is
     * pressed, or on destroy. Permission and settings screens pause and resume this activity, and
     * this flag stops each resume from starting another check.
     */
    static boolean permissionChecking = false;
    ArrayAdapter<String> deviceAdapter;
    ImageView backgroundView;
    ImageView logoView;

    // Coarse location LOCATION
    LocationManager locationManager;

    /**
     * Used on API 23 and above with bleScanner. The result is handled on the UI thread because the
     * adapter and its list are changed there. Devices already in foundDevices, devices with a null
     * name and devices with any name other than "Multi-Gas" are dropped.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!foundDevices.contains(result.getDevice()) && result.getDevice().getName() != null && result.getDevice().getName().equals("Multi-Gas")) {
                        foundDevices.add(result.getDevice());
                        deviceAdapter.add(result.getDevice().getName() + "\n" + result.getDevice().getAddress());
                        deviceAdapter.notifyDataSetChanged();

                    }
                }
            });
        }
    };

    /**
     * Used below API 23 through bluetoothAdapter.startLeScan. It logs every device it hears and
     * then applies the same duplicate and name checks as scanCallback.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("onLeScan", device.toString());
                    if (!foundDevices.contains(device) && device.getName() != null && device.getName().equals("Multi-Gas")) {
                        foundDevices.add(device);
                        deviceAdapter.add(device.getName() + "\n" + device.getAddress());
                        deviceAdapter.notifyDataSetChanged();

                    }
                }
            });
        }
    };

    /**
     * Prevents duplicate rows. Entries are only ever added, so a device stays listed for the life
     * of this activity.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<>();

    /**
     * The scanner is built before the permission branch, so bleScanner already exists when
     * onRequestPermissionsResult or a later resume starts the scan.
     */
    private void checkPermissionsAndScan() {
        permissionChecking = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " Ver.SDK >= 23，開始要求'App定位權限'及'系統定位權限'！");

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // start to do BLE stuff...
            initScanner();

            // Permission has not been granted and must be requested.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=  PackageManager.PERMISSION_GRANTED)
            {
                // Ask for permission...
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_CONTACTS);
                Log.e("BLEListActivity", "Ver.SDK:"+Build.VERSION.SDK_INT+" 要求取得'App定位權限'。");
            } else if (! (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) )
            {
                createLocationDialog().show();
                Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 要求取得'系統定位權限'。");
            } else {
                setScanning(true);
                showScanningState();
                permissionChecking = false;
                Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " '系統定位權限'已開啟，開始掃描。");
            }
        } else {
            // Below API 23, no runtime permission is asked and initScanner is not needed, because
            // setScanning uses bluetoothAdapter's LeScan calls on those versions.
            Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " Ver.SDK < 23，開始掃描！");
            permissionChecking = false;
            setScanning(true);
            showScanningState();
        }
    }

    /**
     * Starts or stops through the same API level split as the two callbacks, so each stop reaches
     * the callback that was started, and only then records the new state.
     */
    private void setScanning(boolean scanning) {
        if (scanning) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                bleScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            } else {
                bleScanner.stopScan(scanCallback);
            }
        }
        this.scanning = scanning;
    }

    /**
     * An empty filter list lets the scanner report everything; the name check happens in the
     * callbacks. Low-latency mode trades battery for faster discovery.
     */
    private void initScanner() {
        bleScanner = bluetoothAdapter.getBluetoothLeScanner();

        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        scanFilters = new ArrayList<>();
    }

    /**
     * OK opens the system location settings and clears permissionChecking, so the resume on
     * returning from settings runs the whole check again.
     */
    private AlertDialog createLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("請開啟'定位服務'來搜尋 BLE device.");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        permissionChecking = false;
                    }
                });
        return builder.create();
    }

    private void showScanningState() {
        Log.d("BLEListActivity", "doDiscovery()");
        // Turn on sub-title for new devices
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the enable request calls exitAllActivities and returns without calling super.
        // What that call closes depends on ActivityForExtend's current screen index.
        if (requestCode == requestEnableCode) {
            if (resultCode == RESULT_OK) {
                Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 藍芽已開啟！");
                checkPermissionsAndScan();
            } else if (resultCode == RESULT_CANCELED) {
                Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 藍芽未開啟，關閉App！");
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
                ActivityForExtend.exitAllActivities();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("BLEListActivity", "-- BLEListActivity --");
        // Requested before setContentView because window features cannot be added once content is
        // set; showScanningState turns on this progress indicator.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ble_list);

        activityInstance = this;
        context = this;
        backgroundView = (ImageView) findViewById(R.id.img_bg);
        logoView = (ImageView) findViewById(R.id.imgLogo);

        ImageUtil.setDrawable(context, logoView, R.drawable.scan_main);

            ActivityHelper.initScreenSize(activityInstance);
            // Keeps the logo height at 502/1080 of the screen width: a 1080-pixel width gives 502,
            // and a 720-pixel width gives 361440 / 1080 = 334 after integer division.
            logoView.getLayoutParams().height = (ActivityHelper.screenWidth * 502 / 1080);

        // Initialize the array adapter for newly discovered devices
        deviceAdapter = new ArrayAdapter<>(this, R.layout.device_name);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener(itemClickListener);

        // Use this check to determine whether BLE is supported on the device.  Then
        // you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
            // finish only schedules the close, so the rest of onCreate still runs.
            finish();
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter can give null; onResume checks for that and asks to enable Bluetooth in that
        // case.
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * The on-click listener for all devices in the ListViews
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Get the device name and MAC address from the item text
            TextView info = (TextView) v;
            String message = info.getText().toString();
            // Placeholder text rows are ignored; real rows have the "name\naddress" form built by
            // the scan callbacks.
            if (message.equals("No devices found"))
                return;
            String name = message.substring(0, message.indexOf("\n"));
            String address = message.substring(message.indexOf("\n") + 1);

            if (!name.equals("Multi-Gas")) {
                Toast.makeText(activityInstance, "請選擇Multi-Gas Device!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Rows whose address is shorter than 17 characters, the length of a colon-separated
            // MAC such as AA:BB:CC:DD:EE:FF, are ignored without a message.
            if (address.length() >= 17) {
                if (scanning)
                    setScanning(false);
                Intent intent = new Intent(activityInstance, BLEControlActivity.class);
                // The address travels in the static BleExtras.deviceAddress, not in the intent; the
                // intent only carries protocolTag set to 1.
                BleExtras.deviceAddress = address;
                intent.putExtra(BleExtras.protocolTag, 1);

                Log.e("BLEListActivity", "Address:" + address);
                // Started for a result (Wi-Fi set-up, or BLE control with no address), the list
                // hands the address back instead.
                if (getCallingActivity() != null)
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, address));
                else
                    startActivity(intent);
                // Runs in both branches, so the list closes whether it handed the address back or
                // opened the control screen.
                finish();
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cleared so the next instance of this activity begins its permission check from onResume.
        permissionChecking = false;

        logoView = null;
        setContentView(R.layout.activity_null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scanning stops whenever the screen leaves the foreground; onResume starts it again
        // through checkPermissionsAndScan once no check is pending.
        if (scanning) {
            setScanning(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Make sure it's our location permission request
        if (requestCode == 0) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " permission:" + permission + " grantResult:" + result);
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        // Repeats checkPermissionsAndScan's rule that both location providers must
                        // be on before scanning starts.
                        if ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                            Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 允許開啟'App定位權限'，'系統定位權限'已開啟，開始掃描。");
                            permissionChecking = false;
                            setScanning(true);
                            showScanningState();
                        } else {
                            createLocationDialog().show();
                            Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 允許開啟'App定位權限'，並要求開啟'系統定位權限'。");
                        }
                    } else {
                        Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 不允許開啟'App定位權限'，關閉App。");
                        // A refused permission leaves permissionChecking set and calls
                        // exitAllActivities, which acts only when ActivityForExtend's current
                        // screen is not index 1.
                        ActivityForExtend.exitAllActivities();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing adapter or Bluetooth being off leads to the enable request, and its answer
        // returns through onActivityResult.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (! permissionChecking)
                this.checkPermissionsAndScan();
        } else {
            // Request the ACTION_REQUEST_ENABLE
            Intent requestBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request to enable.
            startActivityForResult(requestBluetooth, requestEnableCode);
        }
    }

}
