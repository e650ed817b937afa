/*
 * Runs a Bluetooth LE session with a MorSensor box: it connects, finds the box's write and notify
 * characteristics, sends 20-byte command frames and reacts to each reply frame by sending the next
 * command. onStart checks for BLE support and calls startBle, which either opens the device list
 * or binds BluetoothLeService and registers gattUpdateReceiver; the service connection starts the
 * link, and service discovery triggers cacheServices, the first command and the once-a-second rate
 * timer. Incoming hex strings become byte frames for handleReceivedPacket, which steps through
 * firmware version, sensor list and either repeated sensor-data requests (BLE) or the SSID,
 * password, server and TCP chain (Wi-Fi). Almost all state is static and is shared with
 * MainGasActivity and WiFiControlActivity. confirmExit tears the session down and routes to the
 * next screen.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import tw.org.raldetec.app_util.ActivityForExtend;
import tw.org.raldetec.morsensor_multi_gas.R;
import tw.org.raldetec.protocol.BluetoothLeService;
import tw.org.raldetec.protocol.BluetoothUuids;
import tw.org.raldetec.protocol.ProtocolState;
import tw.org.raldetec.screen.ActivityHelper;
import tw.org.raldetec.sensordata.BleExtras;
import tw.org.raldetec.sensordata.FirmwareCommands;
import tw.org.raldetec.sensordata.ImageUtil;
import tw.org.raldetec.sensordata.SensorCommands;

/**
 * Because most fields are static, their values outlive a single instance; onCreate, confirmExit
 * and onDestroy are the places that reset them.
 */
public class BLEControlActivity extends ActivityForExtend {

	static BleExtras mSensorConfig = new BleExtras();

	public BLEControlActivity() {
	}

	/**
	 * Map keys for the name and UUID entries that cacheServices builds for each service and
	 * characteristic.
	 */
	final private String mLIST_NAME = "NAME";
	final private String mLIST_UUID = "UUID";

	ImageView mImageBackground, mImageLogo, mImageConnection;

	/**
	 * Filled from the 0x03 reply; mFirmwareVersion below is filled from the 0x04 reply, and its
	 * first entry staying 0 means no firmware version has arrived yet (confirmExit resets it to
	 * 0).
	 */
	short[] mSensorVersion = { 0, 0, 0 };
	short[] mFirmwareVersion = { 0, 0, 0 };

	/**
	 * Holds the text of the most recent decoded reply; each logging case in handleReceivedPacket
	 * assigns it.
	 */
	String logText;

	String lastMessage = "";

	private boolean exitPending = false;

	/**
	 * Sends command 0x6D and posts itself again 60 s later. No switch case matches 0x6D, so the
	 * frame written is the zero-cleared payload; confirmExit cancels it.
	 */
	public final Runnable mProbePulse = new Runnable() {

		@Override
		public void run() {
			sendMorSensorCommand(0X6D, 0);
			handler.postDelayed(this, 60 * 1000);
		}
	};

	/**
	 * Same self-reposting pattern as mProbePulse, with command 0x6E every 2 s.
	 */
	public final Runnable mKeepAlive = new Runnable() {

		@Override
		public void run() {
			sendMorSensorCommand(0X6E, 0);
			handler.postDelayed(this, 2 * 1000);
		}
	};

	/**
	 * Sets timeoutFlag and clears the packet counter only when fewer than 50 packets were counted,
	 * so a busy stream keeps its count.
	 */
	final Runnable mResetRate = new Runnable() {
		@Override
		public void run() {
			timeoutFlag = true;

			if (perSecCount < 50) {
				perSecCount = 0;
			}
		}
	};

	/**
	 * Static so static code can cancel it. When it runs, the next rate-timer tick sees
	 * sendTimedOut and calls confirmExit; any received frame removes it first.
	 */
	static final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			sendTimedOut = true;
			Log.e("BLEControlActivity", "runable_timeout:" + sendTimedOut);
		}
	};

	/**
	 * Instance twin of mTimeout with the same effect on sendTimedOut; handleReceivedPacket also
	 * cancels it.
	 */
	final Runnable mSendTimeout = new Runnable() {

		@Override
		public void run() {
			Log.e("BLEControlActivity", "runable_send_timeout:" + sendTimedOut);
			sendTimedOut = true;
		}

	};

	static boolean timeoutFlag = false;

	/**
	 * Time of the previous rate-timer tick in milliseconds; 0 before the first tick, so the first
	 * interval spans the whole epoch time.
	 */
	static long lastUpdateTime = 0;
	int LED_FLASH = 2;

	/**
	 * Started 1 s after service discovery and reposted every second; each tick logs the packet
	 * rate, resets the counter and checks for a send timeout.
	 */
	final Runnable rateTimerRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				long timeNew = Calendar.getInstance().getTimeInMillis();
				long perSec = timeNew - lastUpdateTime;

				// Whole seconds since the last tick divide the count: 10 packets over 2500 ms
				// gives 10 / 2 = 5. Under 1000 ms the divisor is 0 and the ArithmeticException
				// goes to the catch, which logs it and does not repost the timer.
				long rate = perSecCount / (perSec / 1000);

				Log.e("BLEControlActivity", "updateTimer Rate:" + rate
						+ " PerSecCount:" + perSecCount + "  timenew-timelest:"
						+ perSec + "  sendStatusTimeout:" + sendTimedOut);

				lastUpdateTime = timeNew;

				perSecCount = 0;

				// A true sendTimedOut here leads to confirmExit, which ends the session.
				onCommandTimeout(sendTimedOut);

				handler.postDelayed(this, 1 * 1000);
			} catch (ArithmeticException e) {
				Log.e("BLEControlActivity", "Timer - divide by zero");
			}
		}
	};

	/**
	 * bleConnected turns true when a connect is started, not when the link is up;
	 * servicesDiscovered turns true once the GATT services have been cached.
	 */
	public static boolean connectionReady = false;

	public static boolean bleConnected = false;
	public static boolean servicesDiscovered = false;

	private static BluetoothLeService bleService = null;

	/**
	 * Both are set by cacheServices. While writeCharacteristic is null, sendMorSensorCommand
	 * writes nothing and confirmExit does nothing.
	 */
	private static BluetoothGattCharacteristic writeCharacteristic;
	private static BluetoothGattCharacteristic notifyCharacteristic;

	/**
	 * One list per discovered service, in the order the service returned them; cacheServices
	 * replaces it on every call.
	 */
	private static ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	/**
	 * Points to the latest instance so static code and toasts can reach it; onCreate sets it.
	 */
	public static Activity activity;
	public static Context appContext;
	/**
	 * Links to the bound BluetoothLeService and starts the connection once per session.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			bleService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// On a failed initialize the activity is finished, but the method still goes on to the
			// connect attempt below.
			if (!bleService.initialize()) {
				Log.e("BLEControlActivity", "Unable to initialize Bluetooth");
				finish();
			}
			// Automatically connects to the device upon successful start-up
			// initialization.

			if (!bleConnected) {
				// bleConnected is set whatever connect returns, so a later rebind does not start a
				// second connection until confirmExit or onServiceDisconnected clears it.
				boolean connecting = bleService.connect(deviceAddress);
				bleConnected = true;
				Log.e("BLEControlActivity",
						"connect:" + connecting
								+ " " + deviceAddress);
			}
			timeCount = 0;

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bleConnected = false;
			bleService = null;
		}
	};

	/**
	 * receiveCount counts replies since service discovery, and the 0xE1 case only retries during
	 * the first two. perSecCount counts sensor frames between rate-timer ticks.
	 */
	static private int sensorDataCount = 0;
	static private int displayCount = 0;
	static private int perSecCount = 0;
	static private int receiveCount = 0;

	private static boolean sensorDataActive = false;

	/**
	 * Handles the four broadcasts registered through makeGattUpdateIntentFilter, all on the main
	 * thread.
	 */
	private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				invalidateOptionsMenu();
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				Log.e("BLEControlActivity", "MorSensor ACTION_GATT_DISCONNECTED. ");
				invalidateOptionsMenu();

			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				Log.e("BLEControlActivity", "MorSensor ACTION_GATT_SERVICES_DISCOVERED. ");
				// Must run before the send below: it sets writeCharacteristic, and without it
				// sendMorSensorCommand returns at once. commandCode is 0 at the start of a
				// session, so the first command is the firmware-version query.
				cacheServices(bleService.getSupportedServices());
				sendMorSensorCommand(commandCode, 0);
				receiveCount = 0;

				servicesDiscovered = true;

				// The rate timer runs from here until confirmExit removes it.
				handler.postDelayed(rateTimerRunnable, 1 * 1000);

			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {

				String hexString = intent.getStringExtra(
						BluetoothLeService.EXTRA_DATA);

				// Kept as hex text; confirmExit compares its first two characters with "44" to
				// judge the Wi-Fi setup.
				lastReceivedData = hexString;

				// convert the hexadecimal string to a byte array
				byte[] data = ImageUtil.hexToBytes(hexString);

				// The byte array goes to the dispatcher before the raw text is shown on the gas
				// screen.
				handleReceivedPacket(data);

				// MainGasActivity may not exist yet, hence the null check.
				if (MainGasActivity.mRawDataTextView != null) {
					MainGasActivity.mRawDataTextView.setText(MainGasActivity.sensorLabels + "\n"
							+ hexString);
				}
			}
		}
	};

	/**
	 * Walks every service and characteristic, records them, and picks the notify and write
	 * characteristics by UUID substring plus a property bit. A null list leaves all earlier state
	 * unchanged.
	 */
	private void cacheServices(
			List<BluetoothGattService> gattServices)
	{
		if (gattServices == null) {
			return;
		}

		String uuid = null;
		String unknownServiceString = getResources().getString(
				R.string.unknown_service);
		String unknownCharaString = getResources().getString(
				R.string.unknown_characteristic);

		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		gattCharacteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();

			uuid = gattService.getUuid().toString();
			// BluetoothUuids.lookupName falls back to the unknown-service string passed in when
			// the UUID has no known name.
			currentServiceData.put(mLIST_NAME, BluetoothUuids.lookupName(uuid,
					unknownServiceString));
			currentServiceData.put(mLIST_UUID, uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();

				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(mLIST_NAME,
						BluetoothUuids.lookupName(uuid, unknownCharaString));
				currentCharaData.put(mLIST_UUID, uuid);

				gattCharacteristicGroupData.add(currentCharaData);

				// Needs both the UUID match and the NOTIFY property. Notifications are switched on
				// right away; if several characteristics match, the last one found is kept.
				if ((gattCharacteristic.getUuid().toString()
						.contains("00002a37-0000-1000-8000-00805f9b34fb"))
						&& (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
				{
					notifyCharacteristic = gattCharacteristic;

					bleService.setNotification(gattCharacteristic, true);
				}

				// The command channel needs the WRITE property as well. Without a match,
				// writeCharacteristic keeps its earlier value, which is null on a first session.
				if ((gattCharacteristic.getUuid().toString()
						.contains("00001525-1212-efde-1523-785feabcd123"))
						&& (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {

					writeCharacteristic = gattCharacteristic;
				}

			}

			gattCharacteristicLists.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);

		}

	}

	/**
	 * startBle treats any address shorter than 17 characters (the length of a colon-separated MAC)
	 * as no device and opens the device list. confirmExit restores this three-character value so
	 * the next start scans again.
	 */
	public static String deviceAddress = "123";

	public static String lastSentData = "";
	public static String lastReceivedData = "";

	public static String nfcDeviceAddress = "";

	/**
	 * A no-argument Handler binds to the Looper of the thread that first loads this class. All the
	 * timers in this file are posted to it.
	 */
	public static Handler handler = new Handler();
	private static int deviceCount = 0;
	private final static int REQUEST_CONNECT_DEVICE = 1;

	/**
	 * Holds the next command, or the stage reached. The switch in sendMorSensorCommand and the
	 * reply handlers update it, and service discovery sends it.
	 */
	private static int commandCode;

	/**
	 * Records the command, clears the payload, builds the frame for cmd, copies it to the 20-byte
	 * buffer and writes it. sensorIndex must be a valid index into sensorIds even for commands
	 * that ignore it, because slot 2 of sentCommand is read from it before any check.
	 */
	public static void sendMorSensorCommand(int cmd, int sensorIndex) {
		Log.e("BLEControlActivity", "SendMorSensorCommands:" + cmd + " cube:"
				+ sensorIndex);

		sentCommand[0] = cmd;
		sentCommand[1] = sensorIndex;
		sentCommand[2] = sensorIds[sensorIndex];
		sentCommand[3] = 0;

		commandSent = true;

		short[] value = new short[20];
		int i = 0;

		// a box without the control characteristic gets no commands
		if (cmd > 0x12C || writeCharacteristic == null) {
			return;
		}

		try {
			// Blocks the calling thread (the receiver or the handler thread) for 300 ms before
			// every write, so consecutive writes are spaced apart.
			Thread.sleep(300);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		// Clears whichever array commandPayload points to. Cases that fill only a few entries,
		// such as 13, therefore leave the rest zero, and unmatched commands send an all-zero
		// frame.
		for (i = 0; i < commandPayload.length; i++) {
			commandPayload[i] = 0;
		}

		// Each case builds its payload. Cases 0, 1, 2, 8, 10, 4, 205 and 206 also advance
		// commandCode: 0 leads to 2 (the list request), 1 resets to 0, and the data and
		// transmission cases move to the 0x12C stage.
		switch (cmd) {
		case 0:
			titleText.setText("BLE Control - 0" + deviceCount + "\n0x03 NEW_FW");
			commandPayload = SensorCommands.firmwareVersion();
			commandCode = 2;
			Log.d("BLEControlActivity", "SEND_FIRMWAVE_VERSION "
					+ Integer.toHexString(commandPayload[0] & 0xff));
			break;
		case 1:
			titleText.setText("BLE Control - 0" + deviceCount + " \n0x05 OLD_FW");
			commandPayload = FirmwareCommands.oldFirmwareVersion();
			commandCode = 0;
			Log.d("BLEControlActivity", "SEND_OLD_FIRMWAVE_VERSION "
					+ Integer.toHexString(commandPayload[0] & 0xff));
			break;
		case 2:
			titleText.setText("BLE Control - 0" + deviceCount + " \n0x02 LIST");
			commandPayload = SensorCommands.sensorList();
			commandCode = 0X12C;
			Log.d("BLEControlActivity",
					"SEND_MORSENSOR_ID " + Integer.toHexString(commandPayload[0] & 0xff)
					+ "," + Integer.toHexString(commandPayload[1] & 0xff)
					+ "," + Integer.toHexString(commandPayload[2] & 0xff)
					+ "," + Integer.toHexString(commandPayload[3] & 0xff));
			break;
		case 8:
			titleText.setText("BLE Control - 0" + deviceCount + "\n0x21 Set Once");
			commandPayload = SensorCommands.setTransmissionOnce(
					sensorIds[sensorIndex], (short) 0);
			commandCode = 0X12C;
			Log.d("BLEControlActivity", "SEND MORSENSOR BLE ONCE TRANSMISSION "
					+ Integer.toHexString(commandPayload[0] & 0xff) + ","
					+ Integer.toHexString(commandPayload[1] & 0xff) + ","
					+ Integer.toHexString(commandPayload[2] & 0xff));
			break;
		case 10:
			titleText.setText("BLE Control - 0" + deviceCount + "\n0x21 Set Continuous");
			commandPayload = SensorCommands.setTransmissionContinuous(
					sensorIds[sensorIndex], (short) 0);
			commandCode = 0X12C;
			Log.d("BLEControlActivity",
					"SEND MORSENSOR BLE CONTINUOUS TRANSMISSION "
					+ Integer.toHexString(commandPayload[0] & 0xff)
					+ ","
					+ Integer.toHexString(commandPayload[1] & 0xff)
					+ ","
					+ Integer.toHexString(commandPayload[2] & 0xff));
			break;
		case 4:
			commandPayload = SensorCommands.sensorData((short) (0), (short) (0));
			commandCode = 0X12C;
			Log.d("BLEControlActivity", "SEND_MORSENSOR_BLE_SENSOR_DATA:" + sensorIndex +
					" " + Integer.toHexString(commandPayload[0] & 0xff) + ","
					+ Integer.toHexString(commandPayload[1] & 0xff));
			break;
		case 12:
			commandPayload = SensorCommands.stopTransmission(
					sensorIds[sensorIndex], (short) 0);
			Log.e("BLEControlActivity",
					"SEND_MORSENSOR_BLE_STOP_TRANSMISSION "
					+ Integer.toHexString(commandPayload[0] & 0xff) + ","
					+ Integer.toHexString(commandPayload[1] & 0xff) + ","
					+ Integer.toHexString(commandPayload[2] & 0xff) + ","
					+ Integer.toHexString(commandPayload[3] & 0xff));
			break;
		case 13:
			commandPayload[0] = 0X23;
			commandPayload[1] = (byte) 0X86;
			commandPayload[2] = 0X00;

			Log.e("BLEControlActivity",
					"SEND_MORSENSOR_CALIBRATION "
					+ Integer.toHexString(commandPayload[0] & 0xff) + ","
					+ Integer.toHexString(commandPayload[1] & 0xff) + ","
					+ Integer.toHexString(commandPayload[2] & 0xff) + ","
					+ Integer.toHexString(commandPayload[3] & 0xff));
			break;
			// WIFI
		case 201:
			titleText.setText("BLE Control - 0" + deviceCount + "\n0x41 SSID");
			for (i = 0; i < BleExtras.ssidPacket1.length; i++) {
				value[i] = BleExtras.ssidPacket1[i];
			}
			commandPayload = value;
			Log.e("BLEControlActivity", "SEND_MORSENSOR_SET_AP_SSID "
					+ Integer.toHexString(commandPayload[0] & 0xff) + ","
					+ Integer.toHexString(commandPayload[1] & 0xff) + ","
					+ Integer.toHexString(commandPayload[2] & 0xff) + ","
					+ Integer.toHexString(commandPayload[3] & 0xff));
			break;
		case 202:
			titleText.setText("BLE Control - 0" + deviceCount + "\n0x41 SSID2");
			for (i = 0; i < BleExtras.ssidPacket2.length; i++) {
				value[i] = BleExtras.ssidPacket2[i];
			}
			commandPayload = value;
			Log.e("BLEControlActivity", "SEND_MORSENSOR_SET_AP_SSID_2 "
					+ Integer.toHexString(commandPayload[0] & 0xff) + ","
					+ Integer.toHexString(commandPayload[1] & 0xff) + ","
					+ Integer.toHexString(commandPayload[2] & 0xff) + ","
					+ Integer.toHexString(commandPayload[3] & 0xff));
			break;
		case 203:
			titleText.setText("BLE Control - 0" + deviceCount + "\n0x42 PASSWORD");
			for (i = 0; i < BleExtras.passwordPacket1.length; i++) {
				value[i] = BleExtras.passwordPacket1[i];
			}
			commandPayload = value;
			Log.e("BLEControlActivity", "SEND_MORSENSOR_SET_AP_PASSWORD "
					+ Integer.toHexString(commandPayload[0] & 0xff) + ","
					+ Integer.toHexString(commandPayload[1] & 0xff) + ","
					+ Integer.toHexString(commandPayload[2] & 0xff) + ","
					+ Integer.toHexString(commandPayload[3] & 0xff));
			break;
		case 204:
			titleText.setText("BLE Control - 0" + deviceCount + "\n0x42 PASSWORD 2");
			for (i = 0; i < BleExtras.passwordPacket2.length; i++) {
				value[i] = BleExtras.passwordPacket2[i];
			}
			commandPayload = value;
			Log.e("BLEControlActivity", "SEND_MORSENSOR_SET_AP_PASSWORD_2 "
					+ Integer.toHexString(commandPayload[0] & 0xff) + ","
					+ Integer.toHexString(commandPayload[1] & 0xff) + ","
					+ Integer.toHexString(commandPayload[2] & 0xff) + ","
					+ Integer.toHexString(commandPayload[3] & 0xff));
			break;
		case 205:
			titleText.setText("BLE Control - 0" + deviceCount + "\n0x43 IP PORT");

			commandPayload = SensorCommands.setServerAddress(
					BleExtras.portHigh, BleExtras.portLow,
					BleExtras.ip1, BleExtras.ip2,
					BleExtras.ip3, BleExtras.ip4);

			commandCode = 205;

			Log.e("BLEControlActivity", "SEND_MORSENSOR_SET_WIFI_SERVER_IP "
					+ Integer.toHexString(commandPayload[0] & 0xff) + ","
					+ Integer.toHexString(commandPayload[1] & 0xff) + ","
					+ Integer.toHexString(commandPayload[2] & 0xff) + ","
					+ Integer.toHexString(commandPayload[3] & 0xff));
			break;
		case 206:
			titleText.setText("BLE Control - 0" + deviceCount + "\n0x44 TCP");
			commandPayload = SensorCommands.setTcpConnection(true);
			commandCode = 206;
			Log.e("BLEControlActivity",
					"SEND_MORSENSOR_SET_TCP_CONNECTION_ON "
					+ Integer.toHexString(commandPayload[0] & 0xff) + ","
					+ Integer.toHexString(commandPayload[1] & 0xff));
			break;
		case 207:
			commandPayload = SensorCommands.setTcpConnection(false);
			Log.e("BLEControlActivity",
					"SEND_MORSENSOR_SET_TCP_CONNECTION_OFF "
					+ Integer.toHexString(commandPayload[0] & 0xff) + ","
					+ Integer.toHexString(commandPayload[1] & 0xff) + ","
					+ Integer.toHexString(commandPayload[2] & 0xff) + ","
					+ Integer.toHexString(commandPayload[3] & 0xff));
			break;
		default:
			break;
		}

		// Keeps only the low byte of each short, e.g. 0x0186 becomes 0x86; the payload must have
		// at least 20 entries.
		for (i = 0; i < 20; i++) {
			writeBuffer[i] = (byte) commandPayload[i];
		}

		writeCharacteristic.setValue(writeBuffer);
		// The return value tells whether the service accepted the write request, not whether the
		// box received it.
		boolean b = bleService.writeCharacteristic(writeCharacteristic);

		Log.d("BLEControlActivity", "bool:" + b + " SendMorSensorCommands "
				+ Integer.toHexString(commandPayload[0] & 0xff) + ","
				+ Integer.toHexString(commandPayload[1] & 0xff) + ","
				+ Integer.toHexString(commandPayload[2] & 0xff) + ","
				+ Integer.toHexString(commandPayload[3] & 0xff));

		// commands 0x6B and 0x6C leave the send timeout flag untouched
		if (b && (cmd != 0x6B) && (cmd != 0x6C)) {
			sendTimedOut = false;
		}
	}

	/**
	 * Reset on service connection and on resume; mFailedMessage only logs it.
	 */
	static int timeCount = 0;

	/**
	 * Closes every activity through ActivityForExtend and then shows a long, centered
	 * connection-failure toast on the chooser screen; any received frame cancels it.
	 */
	static final Runnable mFailedMessage = new Runnable() {

		@Override
		public void run() {
			Log.e("BLEControlActivity", "mTimeCount:" + timeCount);
			ActivityForExtend.exitAllActivities();

			Toast toast = Toast.makeText(MainChoseActivity.activityInstance,
					"---- 連線失敗 ----\n請重新開啟MorSensor Multi Gas !!",
					Toast.LENGTH_LONG);
			TextView v = (TextView) toast.getView().findViewById(
					android.R.id.message);

			if (v != null)
				v.setGravity(Gravity.CENTER);
			toast.show();

		}
	};

	/**
	 * Set in onCreate. Cases in sendMorSensorCommand write to it, so onCreate must have run before
	 * any command is sent.
	 */
	static TextView titleText;

	static TextView statusText;

	/**
	 * Only entry 0 is written, when a 0x21 reply arrives.
	 */
	private boolean[] commandFlags = new boolean[4];

	/**
	 * Reused target intent: readSensorList points it at MainGasActivity, and the 0x05 reply starts
	 * it with whatever class it holds.
	 */
	Intent nextIntent = new Intent();

	static int sendRetryCount = 0;

	/**
	 * One BLE frame is 20 bytes. commandPayload holds the frame as shorts while it is built.
	 */
	static byte[] writeBuffer = new byte[20];
	static short[] commandPayload = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };

	/**
	 * Set by the timeout runnables and cleared by accepted writes and at the end of confirmExit.
	 * The rate timer reads it every second.
	 */
	private static boolean sendTimedOut = false;

	/**
	 * Index into sensorIds checked by the 0xE1 retry condition.
	 */
	public static short sensorIndex = 0;

	/**
	 * Each call to sendMorSensorCommand sets these: command, index and sensor ID, with slot 3
	 * zeroed.
	 */
	static boolean commandSent = false;
	static int[] sentCommand = new int[4];

	public static boolean bleReady = false;
	public static boolean pendingFlag = false;

	/**
	 * Never reassigned in this class, so the Wi-Fi setup chain always sends with index 0.
	 */
	static private short cubeIndex = 0;

	/**
	 * Set from byte 4 of the 0x02 reply, or from byte 7 of that frame in readSensorList. It
	 * decides whether Wi-Fi data requests go out and where switchConnectMode goes.
	 */
	private static boolean wifiInstalled = false;

	/**
	 * readSensorList writes slots 0-4, so BleExtras.channelCount must be at least 5.
	 */
	public static short[] sensorIds = new short[BleExtras.channelCount];

	public static short[] sensorIdBuffer = new short[12];

	public static boolean sessionActive = false;

	// a Multi-Gas box lists the Temp/Humi sensor (0x80) first
	static boolean multiGasBox = false;
	/**
	 * Recomputed on each 0x22 reply; true only when no sensorReported slot is still set.
	 */
	static boolean allStopped = false;

	private static boolean sensorDataStreaming = false;

	public static boolean calibrationMode = false;
	public static boolean receiving = false;

	// slots 0-4 are the five sensors; slot 6 is the UV sensor (0xC0) of stop replies
	public static boolean[] sensorReported = new boolean[7];

	/**
	 * True when the firmware's second version number is 1.
	 */
	public static boolean newFirmware = false;

	/**
	 * Number of set sensorReported slots after the latest data frame; a round is complete when it
	 * reaches channelCount.
	 */
	public static int receivedSensorCount = 0;

	/**
	 * Per-slot count of data frames, indexed by the cube numbers 0-4 that handleSensorData
	 * assigns.
	 */
	private static int[] sensorHitCounts = new int[BleExtras.channelCount];

	private static boolean displaySensor2 = false;

	/**
	 * 1 selects BLE and the main layout, 2 selects Wi-Fi and main_wifi; it is read from the
	 * launching intent and is 0 when the extra is missing.
	 */
	public static int protocolType = 0;

	/**
	 * Called only from the 0x02 reply for a Multi-Gas box. It rebuilds sensorIds and
	 * BleExtras.codeList from the frame, then starts the BLE data loop or the Wi-Fi setup chain.
	 */
	private void readSensorList(byte[] data) {
		Log.d("BLEControlActivity", "ReadSensorList:" + data[1]);

		Arrays.fill(sensorIds, (short) 0);
		BleExtras.codeList.clear();

		if (sensorIds[0] == 0) {
			int i, count = 0;

			if (multiGasBox) {
				// i is pre-incremented, so flags data[1]..data[12] are tested and data[i+1]
				// copied; a nonzero data[1] stores data[2] in slot 0. The highest index read is
				// 13, which stays within the padded 20-byte frame.
				for (i = 0; i < sensorIdBuffer.length;) {
					if (data[++i] != 0) {
						sensorIdBuffer[count] = data[i + 1];

						Log.d("BLEControlActivity",
								"MorSensorID[" + count + "]" + ":"
										+ (BleExtras.labelOf(sensorIdBuffer[count])));
						count++;
					}
				}

				// Fixed frame positions 2-6 give the five sensor IDs. The bytes are sign-extended
				// into shorts, so 0x80 is stored as -128.
				sensorIds[0] = data[2];
				sensorIds[1] = data[3];
				sensorIds[2] = data[4];
				sensorIds[3] = data[5];
				sensorIds[4] = data[6];

				// Only sets the flag; the 0x02 handler has already set or cleared it from byte 4.
				if (data[7] == ((byte) 0XA6)) {
					wifiInstalled = true;
				}
			}
			// BLE: every slot, including empty ones, goes into codeList. The gas screen opens only
			// when slot 0 holds a sensor, and command 4 then requests the first data.
			if (protocolType == 1) {
				for (i = 0; i < sensorIds.length; i++) {

					BleExtras.codeList.add(sensorIds[i]);

					if (sensorIds[i] != 0) {
						if (i == 0) {
							nextIntent.setClass(activity,
									MainGasActivity.class);
							startActivity(nextIntent);
						}
					}
				}
				sendMorSensorCommand(4, 0);
			} else if (protocolType == 2) {
				if (!wifiInstalled) {
					Toast.makeText(activity, "請確認是否安裝 Wi-Fi模組 !!!",
							Toast.LENGTH_LONG).show();
					confirmExit();
					return;
				}

				for (i = 0; i < sensorIds.length; i++) {
					BleExtras.codeList.add(sensorIds[i]);
				}
				sendMorSensorCommand(201, 0);
			}

		}

		Log.d("BLEControlActivity", "MorSensor[0]:" + sensorIds[0]);
	}

	/**
	 * A stop reply for type 0x84 or 0x88 clears the receiving flag that 0x84 data frames set.
	 */
	private void onStopTransmission(byte[] data) {
		if ((data[1] == ((byte) 0X84)) || (data[1] == ((byte) 0X88))) {
			receiving = false;
		}
	}

	public static void closeScreen() {
		Log.e("BLEControlActivity", "mBLEControlActivity.finish()");
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * Called each second by the rate timer; a true value ends the session through confirmExit.
	 */
	private void onCommandTimeout(boolean timeout) {
		Log.d("BLEControlActivity", "commandTimeout:" + timeout);

		if (timeout == true) {
			confirmExit();
		}
	}

	/**
	 * Sends a request only for a Wi-Fi session whose box has the module. time is passed as the
	 * sensor index, so each caller's value 1 reads sensorIds[1].
	 */
	private void retrieveSensorData(int time) {
		Log.e("BLEControlActivity", "retrieveSensorData:"
				+ time
				+ " "
				+ ((protocolType == 1) ? "PROTOCOL_BLE"
						: "PROTOCOL_WIFI:" + wifiInstalled));

		if (wifiInstalled && (protocolType == 2)) {

			sendMorSensorCommand(201, time);
		}
	}

	/**
	 * With no full address it opens BLEListActivity, whose result comes back through
	 * onActivityResult. Otherwise it binds the service and registers the receiver, and confirmExit
	 * or onDestroy must undo both.
	 */
	private void startBle() {
		Log.e("BLEControlActivity", "++ startBLE BLEControlActivity ++");
		Log.e("BLEControlActivity", "startBLE_mDeviceAddress: " + deviceAddress);
		if (deviceAddress.length() < 17) {
			// Launch the BLEListActivity to see devices and do scan
			Intent serverIntent = new Intent(this, BLEListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else {
			// Shows the count plus one and then increments, so the title and deviceCount agree.
			titleText.setText("BLE Control - 0" + (deviceCount + 1));
			deviceCount++;
			Log.d("BLEControlActivity",
					"bindService:"
							+ bindService(new Intent(this,
									BluetoothLeService.class),
									serviceConnection,
									Context.BIND_AUTO_CREATE)
							+ " deviceCount:" + deviceCount);
			registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());

			Log.e("BLEControlActivity", "MorSensor connected. ");
		}
	}

	/**
	 * Called only from the Wi-Fi branch of confirmExit. With the module it returns RESULT_OK to
	 * the caller and finishes; without it, it opens activityClasses[2] with the back stack above
	 * it cleared.
	 */
	private void switchConnectMode() {
		Log.e("BLEControlActivity",
				"switchConnectMode Mac.size:"
						+ WiFiControlActivity.deviceAddresses.size()
						+ " deviceCount:" + deviceCount);
		Log.e("BLEControlActivity", "switchConnectMode deviceCount:"
				+ deviceCount);

		if (wifiInstalled) {
			Intent data = new Intent();
			activity.setResult(RESULT_OK, data);
			activity.finish();
		} else {
			Intent intent = new Intent(getApplicationContext(), activityClasses[2]);
			// close all the Activitys from back
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			Log.e("BLEControlActivity", "mExit2");
			// Finishes here only when the launching intent carried EXIT set to true.
			if (getIntent().getBooleanExtra("EXIT", false)) {
				Log.e("BLEControlActivity", "mExit3");
				finish();
			}
		}
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	/**
	 * Does nothing unless a connect was started and the write characteristic was found. It
	 * disconnects, unregisters and unbinds in that order, cancels the timers, resets session state
	 * and opens the next screen for the protocol.
	 */
	public void confirmExit() {

		if (bleConnected && (writeCharacteristic != null)) {
			Log.e("BLEControlActivity", "BluetoothLe Disconnected. "
					+ deviceCount);
			bleService.disconnect();

			unregisterReceiver(gattUpdateReceiver);
			unbindService(serviceConnection);

			bleService = null;

			if (handler != null) {
				handler.removeCallbacks(mKeepAlive);
				handler.removeCallbacks(mProbePulse);
				handler.removeCallbacks(rateTimerRunnable);
				handler.removeCallbacks(mFailedMessage);
				handler.removeCallbacks(mTimeout);
			}

			// Resetting the address and commandCode makes the next session scan again and begin
			// with the firmware query.
			timeoutFlag = false;
			sensorDataStreaming = false;
			servicesDiscovered = false;
			bleConnected = false;

			deviceAddress = "123";
			sensorDataCount = 0;

			receiveCount = 0;

			mFirmwareVersion[0] = 0;
			commandCode = 0;

			if (protocolType == 2) {
				// the last reply must be 0x44
				if ((sendTimedOut == true)
						|| (!lastReceivedData.substring(0, 2).equals("44"))) {
					Log.e("BLEControlActivity", "(WIFI) BluetoothLe Disconnected. "
							+ deviceCount
							+ " "
							+ (!lastReceivedData.substring(0, 2).equals(
									"44")));
					Toast.makeText(
							activity,
							"MorSensor 連線異常！\n請確認Password及MorSensor狀態。",
							Toast.LENGTH_LONG).show();
				}

				switchConnectMode();

			} else {

				// BLE sessions return to activityClasses[1] with the screens above it cleared.
				Intent intent = new Intent(getApplicationContext(), activityClasses[1]);
				// close all the Activitys from back
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				Log.e("BLEControlActivity", "mExit2");
				if (getIntent().getBooleanExtra("EXIT", false)) {
					Log.e("BLEControlActivity", "mExit3");
					finish();
				}

				// The connection-error toast appears only when no exit was requested, so a
				// user-requested exit stays silent.
				if (exitRequested == false) {
					Toast.makeText(MainChoseActivity.activityInstance,
							"連線異常！\n請確認MorSensor狀態。", Toast.LENGTH_LONG).show();
				}
			}

			// Cleared last so the next session does not start out timed out.
			sendTimedOut = false;

		}
	}

	/**
	 * Dispatches one reply frame on its first byte. The first-level switch covers status and
	 * version replies; the nested switch covers transmission, calibration, LED and Wi-Fi setup
	 * replies.
	 */
	public void handleReceivedPacket(byte[] data) {
		if (data == null) {
			return;
		}
		// packets shorter than the 20-byte frame are zero-padded
		if (data.length < 20) {
			// Arrays.copyOf pads with zeros, so a 4-byte reply becomes 20 bytes with 16 trailing
			// zeros and fixed-index reads stay in range.
			data = Arrays.copyOf(data, 20);
		}

		Log.e("BLEControlActivity", "ReceviceCount:" + receiveCount + " sentCommand[0]:"
				+ sentCommand[0] + " sentCommand[1]:" + sentCommand[1]
						+ " sentCommand2:" + commandSent + "\nDecode: " + ImageUtil.bytesToHex(data) + " sensor:"
						+ BleExtras.labelOf(data[1]));

		// Any reply counts as an answer and cancels all three pending timeout runnables.
		handler.removeCallbacks(mTimeout);
		handler.removeCallbacks(mSendTimeout);
		handler.removeCallbacks(mFailedMessage);

		receiveCount++;
		switch (data[0]) {

		case (byte) 0XE1:
			Log.i("BLEControlActivity", logText = "0xE1:Error " + data[1]);
			// Early in a session (first two replies), with no sensor at sensorIndex and no
			// firmware version yet, the error leads to a new firmware query.
			if ((receiveCount <= 2) && (sensorIds[sensorIndex] == 0)
					&& (mFirmwareVersion[0] == 0)) {
				sendMorSensorCommand(0, 0);
			}

			break;

		case (byte) 0xF3:
			Log.i("BLEControlActivity", logText = "0xF3:Sensor data received " + data[1]);

			handleSensorData(data, 1);

			break;

		case 0x01:
			Log.i("BLEControlActivity", logText = "i0x01:Echo");
			break;

		case 0x02:
			Log.i("BLEControlActivity", logText = "i0x02:" + data[1]
					+ " sensors discovered " + BleExtras.countSensors(sensorIdBuffer));

			// A Multi-Gas box reports 0x80 in byte 2, and byte 4 equal to 0xA6 marks the Wi-Fi
			// module.
			if (data[2] == (byte) 0x80) {
				multiGasBox = true;
			} else {
				multiGasBox = false;
			}

			if (data[4] == (byte) 0xA6) {
				wifiInstalled = true;
			} else {
				wifiInstalled = false;
			}

			// Only a box with major firmware version of at least 1 that is Multi-Gas reaches
			// readSensorList; the break skips confirmExit. Every other combination shows a toast
			// and ends the session.
			if ((mFirmwareVersion[0] >= 1) && (mFirmwareVersion[1] >= 0)) {
				if (multiGasBox) {
					readSensorList(data);
					break;
				}
				Toast.makeText(activity,
						"請使用MorSensor Multi-Gas Sensor System，\n此App不支援MorSensor Other System !!",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity,
						"此Firmware版本不支援此App功能!\n請更新Firmware版本至Firmware 3.1.0 !!",
						Toast.LENGTH_LONG).show();
			}
			confirmExit();
			break;

		case 0x03:
			Log.i("BLEControlActivity", logText = "i0x03:MorSensor Version " + data[1] + "."
					+ data[2] + "." + data[3]);
			mSensorVersion[0] = data[1];
			mSensorVersion[1] = data[2];
			mSensorVersion[2] = data[3];

			// 只拿韌體版本，不傳LIST
			break;

		case 0x04:
			Log.i("BLEControlActivity", logText = "i0x04:Firmware Version " + data[1] + "."
					+ data[2] + "." + data[3]);

			// Checked before the version is stored, so only the first 0x04 reply of a session
			// sends the list request (command 2).
			if (mFirmwareVersion[0] == 0) {
				commandCode = 2;
				sendMorSensorCommand(commandCode, 0);
			}

			mFirmwareVersion[0] = data[1];
			mFirmwareVersion[1] = data[2];
			mFirmwareVersion[2] = data[3];

			if (mFirmwareVersion[1] == 1) {
				newFirmware = true;
			} else {
				newFirmware = false;
			}

			// 對韌體版本進行檢查
			if (mFirmwareVersion[0] != 0x01) {
				Toast.makeText(activity,
						"目前的Firmware版本不支援此App功能!\n請將Firmware更新至最新的版本 !!",
						Toast.LENGTH_LONG).show();
				confirmExit();
			}
			break;

		case 0x05:
			Log.i("BLEControlActivity", logText = "i0x05:Old Firmware Version " + data[1] + "."
					+ data[2] + "." + data[3]);

			// The intent started here has a class only if readSensorList has already set one.
			commandCode = 0X12C;

			startActivity(nextIntent);

			break;

		case 0x11:

			Log.i("BLEControlActivity",
					logText = "i0x11:Sensor ID " + data[1] + " SensorVersion "
							+ data[2] + "." + data[3] + "." + data[4]);
			break;

		case 0x12:
			Log.i("BLEControlActivity", logText = "i0x12:RetrieveRegisterContent - Sensor ID "
					+ data[1]
							+ " Register[H] "
							+ data[2]
									+ " Register[L] " + data[3]);
			break;

		case 0x13:
			Log.i("BLEControlActivity",
					"i0x13:Send a GetLostSensorData - GetRegisterContent!");
			if (data[1] != (byte) 0xA4) {
				Log.i("BLEControlActivity",
						"Warning: Unrecognized SensorParameterReport report command!");
				break;
			}
			Log.i("BLEControlActivity",
					logText = "i0x13 :Sensor ID " + data[1]
							+ " Register address " + data[2] + " ... ");
			break;

		case 0x14:
			Log.i("BLEControlActivity", logText = "i0x14:Retrieve Transmission - Sensor ID "
					+ data[1] + " Transmit mode " + data[2]);
			break;

		default:

			switch (data[0]) {

			case 0x21:
				Log.i("BLEControlActivity", logText = "i0x21:SetTransmission - Sensor ID "
						+ data[1]
								+ " Transmit mode "
								+ data[2]);

				commandFlags[0] = true;

				retrieveSensorData(1);
				break;

			case 0x22:
				Log.i("BLEControlActivity", logText = "i0x22:StopTransmission - Sensor ID "
						+ data[1]);

				sensorDataStreaming = false;

				// 0xD0 clears slot 0, 0xC0 clears slot 6 and the second display flag, and any
				// other type clears slot 1.
				if (data[1] == (byte) 0xD0) {
					sensorReported[0] = false; // TH Sensor
				} else if (data[1] == (byte) 0xC0) {
					sensorReported[6] = false;
					displaySensor2 = false;

				} else {
					sensorReported[1] = false;
				}

				allStopped = true;

				for (boolean f : sensorReported) {
					if (f) {
						allStopped = false;
					}
				}

				onStopTransmission(data);
				Log.d("BLEControlActivity", "stopStatus:" + allStopped
						+ " sensorReported[0]:" + sensorReported[0]
								+ " sensorReported[1]:" + sensorReported[1]
										+ " sensorReported[2]:" + sensorReported[2]
												+ " sensorReported[3]:" + sensorReported[3]);
				break;

			case 0x23:
				Log.i("BLEControlActivity",
						logText = "i0x23:SetregisterContent - Sensor ID "
								+ data[1] + " Register[H]:" + data[2]
										+ " Register[L]:" + data[3]);

				if (MainGasActivity.calibrationPending) {

					Log.d("BLEControlActivity",
							"calibration:"
									+ MainGasActivity.calibrationPending
									+ "  values[2]:"
									+ data[2]);

					// During calibration a reply with byte 2 equal to 1 ends calibration and
					// resumes data requests; any other value resends command 13.
					if (data[2] == 1) {
						MainGasActivity.calibrationPending = false;
						sendMorSensorCommand(4, 0);
					} else {
						sendMorSensorCommand(13, 0);
					}
				} else {
					retrieveSensorData(1);
				}

				break;

			case 0x31:
				Log.i("BLEControlActivity", logText = "i0x31:Set LED State - LED ID " + data[1]
						+ " On/Off " + data[2]);
				// Only LED 3 leads to a data request; LEDs 1 and 2 are acknowledged silently.
				switch (data[1]) {
				case 1:
				case 2:
					break;
				case 3:
					retrieveSensorData(1);
					break;
				default:
					Log.i("BLEControlActivity",
							"Warning: Unrecognized SensorParameterReport report command!");
					break;
				}
				break;

				// WIFI
			case (byte) 0x41:
				Log.i("BLEControlActivity", logText = "i0x41:Set AP SSID " + data[1]);
				// With a second SSID packet, reply 01 sends it (202); reply 02, or no second
				// packet, moves on to the password (203). For example, with ssidPacket2 null, a
				// reply of 01 skips the first branch and sends 203. Any other reply returns
				// without sending.
				if ((data[1] == (byte) 0X01) && BleExtras.ssidPacket2 != null) {
					commandCode = 202;
				} else if ((data[1] == (byte) 0X02) || BleExtras.ssidPacket2 == null) {
					commandCode = 203;
				} else {
					return;
				}
				sendMorSensorCommand(commandCode, cubeIndex);
				break;

			case (byte) 0x42:
				Log.i("BLEControlActivity", logText = "i0x42:Set AP PASSWORD " + data[1]);
				// Same pattern for the password: 204 sends the second packet, 205 moves on to the
				// server address.
				if ((data[1] == (byte) 0X01) && BleExtras.passwordPacket2 != null) {
					commandCode = 204;
				} else if ((data[1] == (byte) 0X02) || BleExtras.passwordPacket2 == null) {
					commandCode = 205;
				} else {
					return;
				}
				sendMorSensorCommand(commandCode, cubeIndex);
				break;

			case (byte) 0x43:
				Log.i("BLEControlActivity", logText = "i0x43:Set Device IP:" + data[1] + "."
						+ data[2] + "." + data[3] + "." + data[4] + " MAC:"
						+ data[5] + ":" + data[6] + ":" + data[7] + ":"
						+ data[8] + ":" + data[9] + ":" + data[10]);
				// After the server address is acknowledged, command 206 turns the TCP connection
				// on.
				commandCode = 206;
				sendMorSensorCommand(commandCode, cubeIndex);
				break;

			// Final step of the Wi-Fi chain. Since lastReceivedData now begins with "44",
			// confirmExit shows no error toast unless a timeout is pending. The return skips the
			// rest of the handler.
			case (byte) 0x44:
				Log.i("BLEControlActivity", logText = "i0x44:Set TCP Connection: " + data[1]
						+ " device:" + deviceCount);

				try {
					Thread.sleep(300);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				Log.d("BLEControlActivity", "Send Command after 0x44");
				WiFiControlActivity.closeScreen();

				confirmExit();
				return;

			default:
				Log.w("BLEControlActivity", "Warning:Incorrect output command format! "
						+ lastReceivedData);

				break;
			}
		}
	}

	/**
	 * Counts a received sensor data packet, requests the next data once all
	 * five sensors have reported, and decodes the packet.
	 * 
	 * @param data
	 *            the received BLE packet.
	 * @param sensorIndex
	 *            the cube number used when the sensor type is not recognized.
	 */
	private void handleSensorData(byte[] data, int sensorIndex) {

		// Frames that arrive before the gas screen exists are dropped without counting or
		// decoding.
		if (MainGasActivity.currentActivity == null) {

			return;
		}

		Log.d("BLEControlActivity",
				"sensorReported[0]:"
						+ sensorReported[0]
								+ " sensorReported[1]:"
								+ sensorReported[1]
								+ " sensorReported[2]:"
								+ sensorReported[2]
								+ " sensorReported[3]:"
								+ sensorReported[3]
								+ " sensorReported[4]:"
								+ sensorReported[4]);

		allStopped = false;
		sensorDataStreaming = true;

		sensorDataActive = true;
		sensorDataCount++;

		// The parameter shadows the static sensorIndex. Callers pass 1, and unknown sensor types
		// keep that cube number without marking any slot.
		int cubeNumber = sensorIndex;
		// Each known type marks its slot once per round and appends its label. A duplicate frame
		// sets an already-set flag, so it does not advance the round.
		switch (data[1]) {		
		case (byte) 0x80:
			cubeNumber = 0;
			sensorHitCounts[cubeNumber]++;
			sensorReported[cubeNumber] = true;
			MainGasActivity.sensorLabels += "TH, ";
			break;


		case (byte) 0x84:
			cubeNumber = 1;
			sensorHitCounts[cubeNumber]++;
			sensorReported[cubeNumber] = true;
			MainGasActivity.sensorLabels += "CO, ";
			break;

		case (byte) 0x86:
			cubeNumber = 2;
			sensorHitCounts[cubeNumber]++;
			sensorReported[cubeNumber] = true;
			MainGasActivity.sensorLabels += "CO2, ";
			break;
			
		case (byte) 0x8A:
			cubeNumber = 3;
			sensorHitCounts[cubeNumber]++;
			sensorReported[cubeNumber] = true;
			MainGasActivity.sensorLabels += "HCHO, ";
			break;
			
		case (byte) 0x8C:
			cubeNumber = 4;
			sensorHitCounts[cubeNumber]++;
			sensorReported[cubeNumber] = true;
			MainGasActivity.sensorLabels += "PM25, ";
			break;
		default:
			break;
		}

		// Counts every set slot, including slot 6 which only stop replies touch.
		receivedSensorCount = 0;
		for (int i = 0; i < sensorReported.length; i++) {
			if (sensorReported[i]) {
				receivedSensorCount++;
			}
		}
		// all five sensors have reported
		if ((receivedSensorCount == BleExtras.channelCount)) 
		{
			if (!exitRequested) {
				Arrays.fill(sensorReported, false);
				MainGasActivity.sensorLabels = "";
				Log.d("BLEControlActivity", "calibration:"
						+ MainGasActivity.calibrationPending);

				if (MainGasActivity.calibrationPending) {

					sendMorSensorCommand(13, 0);

				} else {

					sendMorSensorCommand(4, 0);
				}
			} else {

				// When an exit is requested, the round ends by closing the Wi-Fi, gas and control
				// screens instead of requesting more data.
				Arrays.fill(sensorReported, false);

				Log.d("BLEControlActivity", "Thread Close:" + ProtocolState.threadState);
				if (WiFiControlActivity.currentActivity != null) {
					WiFiControlActivity.closeScreen();
				}
				if (MainGasActivity.currentActivity != null) {
					MainGasActivity.closeScreen();
				}

				if (activity != null) {
					closeScreen();
				}
			}

		}

		// Decoding comes after the round check, so the frame that completes a round is still
		// decoded. 0x84 frames also set receiving and increase sensorDataCount a second time.
		switch (data[1]) {
		case (byte) 0x80:
			displayCount++;
			Log.e("BLEControlActivity", "DisplayCount2:" + displayCount
					+ " DisplaySensor2:" + displaySensor2);
			ImageUtil.decodeTempHumi(data, cubeNumber);
			break;
		case (byte) 0x84:
			receiving = true;
			sensorDataCount++;
			ImageUtil.decodeCo(data, cubeNumber);
			break;
		case (byte) 0x86:
			ImageUtil.decodeCo2(data, cubeNumber);
			break;
		case (byte) 0x8A:
			ImageUtil.decodeFormaldehyde(data, cubeNumber);
			break;
		case (byte) 0x8C:
			ImageUtil.decodePm25(data, cubeNumber);
			break;

		}

		// Read and reset by the rate timer each second.
		perSecCount++;

	}

	/**
	 * Takes the address chosen in BLEListActivity and starts the connection. If the list returns
	 * no intent or no extras, the dereference throws and the catch finishes this activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When BLEListActivity returns with a device to connect
			try {
				deviceAddress = data.getExtras().getString(
						BLEListActivity.EXTRA_DEVICE_ADDRESS);

				startBle();
				Log.e("BLEControlActivity", "REQUEST_CONNECT_DEVICE ");
			} catch (Exception e) {
				finish();
				Log.e("BLEControlActivity", "BLE connect error: " + e);
			}

			break;
		}
	}

	/**
	 * Reads the protocol and the stored device address, picks the layout and sizes the images from
	 * the screen width; the BLE connection starts later, in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.e("BLEControlActivity", "-- onCreate --");

		deviceCount = 0;

		Intent intent = getIntent();

		protocolType = intent.getIntExtra(BleExtras.protocolTag, 0);
		deviceAddress = BleExtras.deviceAddress;

		if (protocolType == 1) {
			setContentView(R.layout.main);
			Log.i("BLEControlActivity", "Protocol: BLE");
		} else if (protocolType == 2) {

			setContentView(R.layout.main_wifi);

			Log.i("BLEControlActivity", "Protocol: Wi-Fi");
		}

		// Paired with openedFlags[0] being cleared in onDestroy; onResume uses these flags to
		// reopen screens.
		markOpened(0);

		statusText = (TextView) findViewById(R.id.tv_Status);

		activity = this;
		appContext = this;

		mImageBackground = (ImageView) findViewById(R.id.img_bg);
		mImageLogo = (ImageView) findViewById(R.id.imgLogo);
		mImageConnection = (ImageView) findViewById(R.id.imgConnection);

		ImageUtil.setDrawable(appContext, mImageBackground,
				R.drawable.scanning_bg);
		ImageUtil.setDrawable(appContext, mImageLogo, R.drawable.scan_main);
		ImageUtil.setDrawable(appContext, mImageConnection,
				R.drawable.connection);

		ActivityHelper.initScreenSize(activity);
		// The heights scale with screen width: a 1080-pixel width gives a 502-pixel logo and a
		// 1845-pixel background (145800 / 79, truncated).
		mImageLogo.getLayoutParams().height = (ActivityHelper.screenWidth * 502) / 1080;
		mImageBackground.getLayoutParams().height = (ActivityHelper.screenWidth * 135) / 79;

		titleText = (TextView) findViewById(R.id.tv_title);

		Log.i("BLEControlActivity", 
				"mDeviceAddress:" + deviceAddress + " , NFCDeviceAddress:"
				+ nfcDeviceAddress + " mBLEControlActivity:" + activity);
	}

	/**
	 * Runs confirmExit, repeats the link teardown when confirmExit skipped it, and resets the
	 * static session state so a new instance starts fresh. Any exception is only logged.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("BLEControlActivity", "--- ON DESTROY BLEControlActivity ---");

		try {
			confirmExit();

			// confirmExit keeps the link of a box whose control characteristic was not found
			if (bleConnected) {
				// Releases the same resources in the same order as confirmExit: disconnect,
				// receiver, binding, then the service reference.
				bleService.disconnect();
				unregisterReceiver(gattUpdateReceiver);
				unbindService(serviceConnection);
				bleService = null;
				bleConnected = false;
			}

			openedFlags[0] = false;

			deviceCount = 0;

			sessionActive = false;

			wifiInstalled = false;

			Arrays.fill(sensorIds, (short) 0);

			displaySensor2 = false;

			setContentView(R.layout.activity_null);

		} catch (Exception e) {
			Log.e("BLEControlActivity", "Exception:" + e.toString());
		}
	}

	@Override
	public synchronized void onPause() {

		super.onPause();

		Log.e("BLEControlActivity", "- ON PAUSE BLEControlActivity -");

	}

	/**
	 * After a restore with services found but no data streaming, reopens the first screen from
	 * index 1 upward whose opened flag is set.
	 */
	@Override
	public synchronized void onResume() {

		super.onResume();
		Log.e("BLEControlActivity", "+ ON RESUME BLEControlActivity +");

		timeCount = 0;

		Intent intent = new Intent();

		if (servicesDiscovered && !sensorDataStreaming) {
			for (int i = 1; i < activityClasses.length; i++) {
				if (openedFlags[i]) {
					intent.setClass(this, activityClasses[i]);
					startActivity(intent);
					break;
				}
			}

		}
	}

	/**
	 * Each start without an active connection checks for BLE hardware and an adapter and then
	 * calls startBle; an already connected session is left alone.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.e("BLEControlActivity", "++ ON START BLEControlActivity ++");

		if (!bleConnected) {
			// Device does not support Bluetooth LE
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, "ble_not_supported", Toast.LENGTH_SHORT)
						.show();
				finish();
				return;
			}

			// Initializes Bluetooth adapter.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

			// Ensures Bluetooth is available on the device.
			if (bluetoothAdapter == null) {
				Toast.makeText(this, "error_bluetooth_not_supported",
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			startBle();
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		Log.e("BLEControlActivity", "-- ON STOP BLEControlActivity --");
	}
}
