/*
 * Runs a full BLE session against a simulated box and checks the readings screen: the six values
 * and four bands from WORDS_1, the raw packet text, and the order of the commands the box
 * received. The box's words then change to WORDS_2 and the screen must follow. A stop-transmission
 * reply for another sensor must not take the user away from the screen.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.org.raldetec.Sessions.band;
import static tw.org.raldetec.Sessions.text;

import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import box.MultiGasBox;
import host.Phone;
import tw.org.raldetec.Sessions;
import tw.org.raldetec.morsensor_multi_gas.R;
import tw.org.raldetec.protocol.BluetoothLeService;

@RunWith(RobolectricTestRunner.class)
public class BleSessionTest {

    @Test
    public void readingsOfTheBoxShowOnTheReadingsScreen() throws Exception {
        Phone phone = Sessions.phone();
        MultiGasBox box = Sessions.box(1, false);

        Sessions.bleSession(phone, box);

        assertEquals(MainGasActivity.class, phone.top().getClass());
        assertReadings(phone, "23.4", "54", "4.5", "600", "0.29", "42");
        assertEquals("ordinary", band(phone, R.id.iv_co));
        assertEquals("ordinary", band(phone, R.id.iv_co2));
        assertEquals("ordinary", band(phone, R.id.iv_hcho));
        assertEquals("no_good", band(phone, R.id.iv_pm25));
        // The raw data text ends with an 0xF3 packet in hex; its 0x2A is 42, the PM2.5 reading.
        assertTrue(text(phone, R.id.tvRawData).endsWith("\nF38C0000002A0000000000000000000000000000"));
        // Firmware, then the sensor list, then data, asked again once all five sensors reported.
        assertEquals(0x04, box.received.get(0)[0]);
        assertEquals(0x02, box.received.get(1)[0]);
        assertEquals((byte) 0xF3, box.received.get(2)[0]);
        assertEquals((byte) 0xF3, box.received.get(3)[0]);

        // Within 200 ms of simulated time the app must have asked again and shown the new values.
        box.setWords(Sessions.WORDS_2);
        phone.pass(Duration.ofMillis(200));

        assertReadings(phone, "28.2", "56", "80.5", "1200", "1.9", "160");
        // The higher readings move every band up, and CO reaches danger_2.
        assertEquals("danger_2", band(phone, R.id.iv_co));
        assertEquals("bad", band(phone, R.id.iv_co2));
        assertEquals("bad", band(phone, R.id.iv_hcho));
        assertEquals("danger", band(phone, R.id.iv_pm25));

        // A stop-transmission reply for the UV sensor (0xC0), as the service hands it on.
        phone.app.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothLeService.EXTRA_DATA, "22C0").setPackage(phone.app.getPackageName()));
        phone.settle();
        // The screen is still the readings screen after that reply.
        assertEquals(MainGasActivity.class, phone.top().getClass());
        box.powerOff();
    }

    /**
     * Compares the six texts exactly as shown, so on-screen rounding matters; e.g. the log holds
     * 23.43 where this screen shows 23.4.
     */
    static void assertReadings(Phone phone, String temp, String humd, String co, String co2, String hcho, String pm25) {
        assertEquals(temp, text(phone, R.id.tv_temp));
        assertEquals(humd, text(phone, R.id.tv_humd));
        assertEquals(co, text(phone, R.id.tv_co));
        assertEquals(co2, text(phone, R.id.tv_co2));
        assertEquals(hcho, text(phone, R.id.tv_hcho));
        assertEquals(pm25, text(phone, R.id.tv_pm25));
    }
}
