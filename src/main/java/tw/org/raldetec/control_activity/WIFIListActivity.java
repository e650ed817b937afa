package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.Charset;

import tw.org.raldetec.morsensor_multi_gas.R;
import tw.org.raldetec.sensordata.BleExtras;
import tw.org.raldetec.sensordata.ImageUtil;

/**
 * Wi-Fi mode set-up: takes the network's SSID and password, has the box picked in the BLE list,
 * lets BLEControlActivity (protocol 2) hand them and this phone's server address to the box, then
 * opens WiFiControlActivity to receive its readings.
 */
public class WIFIListActivity extends Activity {

    private static final int REQUEST_DEVICE = 1;
    private static final int REQUEST_SETUP = 2;

    EditText ssidText, passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);
        ssidText = (EditText) findViewById(R.id.et_ssid);
        passwordText = (EditText) findViewById(R.id.et_password);

        findViewById(R.id.btn_setup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String ssid = ssidText.getText().toString();
                String password = passwordText.getText().toString();
                BleExtras.ssidPacket1 = ImageUtil.buildPayload(1, ssid, (byte) 0x41);
                BleExtras.ssidPacket2 = secondPacket(ssid, (byte) 0x41);
                BleExtras.passwordPacket1 = ImageUtil.buildPayload(1, password, (byte) 0x42);
                BleExtras.passwordPacket2 = secondPacket(password, (byte) 0x42);

                // The box connects back to this phone: the server's port, then its IPv4 address,
                // which WifiManager gives with the first octet in the lowest byte.
                int ip = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                        .getConnectionInfo().getIpAddress();
                BleExtras.portHigh = (byte) (WiFiControlActivity.PORT >> 8);
                BleExtras.portLow = (byte) WiFiControlActivity.PORT;
                BleExtras.ip1 = (byte) ip;
                BleExtras.ip2 = (byte) (ip >> 8);
                BleExtras.ip3 = (byte) (ip >> 16);
                BleExtras.ip4 = (byte) (ip >> 24);

                startActivityForResult(new Intent(WIFIListActivity.this, BLEListActivity.class), REQUEST_DEVICE);
            }
        });
    }

    /** The text's second packet, or null when it fits in the first one's 18 bytes. */
    private static short[] secondPacket(String text, byte cmd) {
        if (text.getBytes(Charset.forName("UTF-8")).length <= 18) {
            return null;
        }
        return ImageUtil.buildPayload(2, text, cmd);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_DEVICE) {
            String address = data.getStringExtra(BLEListActivity.EXTRA_DEVICE_ADDRESS);
            WiFiControlActivity.deviceAddresses.add(address);
            BleExtras.deviceAddress = address;
            Intent intent = new Intent(this, BLEControlActivity.class);
            intent.putExtra(BleExtras.protocolTag, 2);
            startActivityForResult(intent, REQUEST_SETUP);
        } else if (requestCode == REQUEST_SETUP) {
            startActivity(new Intent(this, WiFiControlActivity.class));
        }
    }
}
