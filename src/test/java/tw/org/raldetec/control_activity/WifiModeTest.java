/*
 * Sets a box up for Wi-Fi through the phone's screens and checks both sides. The box must piece
 * together the SSID, password and server from BLE packets, then stream readings over TCP to the
 * gas screen. The phone gets a loopback address because the box connects only to this machine.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.org.raldetec.Sessions.text;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import box.MultiGasBox;
import host.Phone;
import tw.org.raldetec.Sessions;
import tw.org.raldetec.morsensor_multi_gas.R;

@RunWith(RobolectricTestRunner.class)
public class WifiModeTest {

    static final String SSID = "Raldetec-Office-2.4G-Guest";

    /** A phone on Wi-Fi whose address is this machine's loopback. */
    static Phone phoneOnWifi() throws Exception {
        Phone phone = Sessions.phone();
        phone.joinWifi(InetAddress.getLoopbackAddress());
        return phone;
    }

    /**
     * The fields are filled before the set-up tap. The 500 ms then covers the BLE exchange, whose
     * replies each lag 50 ms.
     */
    static void setUpBox(Phone phone, MultiGasBox box, String password) {
        phone.launch();
        phone.tap("Wi-Fi");
        phone.type("Wi-Fi SSID", SSID);
        phone.type("Wi-Fi password", password);
        phone.tap("Choose Multi-Gas and set up");
        Sessions.pickBox(phone, box);
        phone.pass(Duration.ofMillis(500));
    }

    @Test
    public void aBoxSetUpOverBleSendsItsReadingsOverTcp() throws Exception {
        Phone phone = phoneOnWifi();
        MultiGasBox box = Sessions.box(1, true);

        setUpBox(phone, box, "secret12");

        assertEquals(SSID, box.ssid);
        assertEquals("secret12", box.password);
        // Each SSID (0x41) or password (0x42) packet maps to code*10 plus its number; for example,
        // 65*10+1 is 651. The expected result is therefore two SSID packets and one password
        // packet.
        int[] packetNumbers = box.received.stream().filter(c -> c[0] == 0x41 || c[0] == 0x42)
                .mapToInt(c -> c[0] * 10 + c[1]).toArray();
        assertEquals("[651, 652, 661]", java.util.Arrays.toString(packetNumbers));
        assertEquals(new InetSocketAddress(InetAddress.getLoopbackAddress(), WiFiControlActivity.PORT), box.server);
        assertEquals(0x44, box.received.get(box.received.size() - 1)[0]);
        assertEquals(1, box.received.get(box.received.size() - 1)[1]);

        // Readings come from the box's own sender thread, so the test waits in real time, up to 10
        // s.
        assertTrue(phone.await(() -> phone.top() instanceof MainGasActivity
                && "4.5".equals(text(phone, R.id.tv_co)), 10000));
        BleSessionTest.assertReadings(phone, "23.4", "54", "4.5", "600", "0.29", "42");

        box.setWords(Sessions.WORDS_2);
        assertTrue(phone.await(() -> "80.5".equals(text(phone, R.id.tv_co)), 10000));
        BleSessionTest.assertReadings(phone, "28.2", "56", "80.5", "1200", "1.9", "160");
        box.powerOff();
    }

    @Test
    public void aPasswordLongerThanTwoPacketsIsCutToThem() throws Exception {
        Phone phone = phoneOnWifi();
        MultiGasBox box = Sessions.box(1, true);
        setUpBox(phone, box, "0123456789abcdefghijklmnopqrstuvwxyzABCD");

        // The box reads text from byte 2 onward, so the 36 characters kept fill two packets of 18.
        assertEquals("0123456789abcdefghijklmnopqrstuvwxyz", box.password);
        box.powerOff();
    }
}
