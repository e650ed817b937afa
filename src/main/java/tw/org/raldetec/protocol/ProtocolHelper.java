package tw.org.raldetec.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.nio.charset.Charset;

import tw.org.raldetec.control_activity.BLEControlActivity;
import tw.org.raldetec.sensordata.BleExtras;

/**
 * NFC quick start: a tag holding a box's Bluetooth address in a text record launches the app
 * straight onto that box.
 */
public class ProtocolHelper {

    /** The address read from the launching tag; "1234" when the app was not launched by one. */
    public static String macAddress = "1234";

    public static void setupNfc(Context context, Activity activity) {
        macAddress = "1234";
        Intent intent = activity.getIntent();
        if (intent == null || !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            return;
        }
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0) {
            return;
        }
        byte[] payload = ((NdefMessage) messages[0]).getRecords()[0].getPayload();
        // A text record starts with a status byte, whose low six bits give the language code's length.
        int start = 1 + (payload[0] & 0x3f);
        macAddress = new String(payload, start, payload.length - start, Charset.forName("UTF-8")).trim();
        BleExtras.deviceAddress = macAddress;
        BLEControlActivity.nfcDeviceAddress = macAddress;
    }
}
