/*
 * Checks how readings turn into icons on the gas screen and how raw packets are decoded. Screen
 * readings go through MainGasActivity.sendSensorMessage and show once the phone settles. The
 * decode tests call ImageUtil directly and read its shared getSensorValues table. That table also
 * depends on the static BleExtras.codeList and BLEControlActivity.newFirmware, so each test sets
 * these first.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static tw.org.raldetec.Sessions.band;
import static tw.org.raldetec.Sessions.text;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Phone;
import tw.org.raldetec.morsensor_multi_gas.R;
import tw.org.raldetec.sensordata.BleExtras;
import tw.org.raldetec.sensordata.ImageUtil;

@RunWith(RobolectricTestRunner.class)
public class ReadingRulesTest {

    @Test
    public void eachGasShowsTheIconOfTheFirstBandItsReadingIsUnder() throws Exception {
        Phone phone = new Phone();
        phone.launch(new Intent(phone.app, MainGasActivity.class));

        // The last reading of each row is past the top band, which leaves the icon as it was.
        assertBands(phone, 1, R.id.iv_co, new float[]{1, 5, 10, 13, 20, 50, 150},
                "good", "ordinary", "no_good", "bad", "danger", "danger_2", "danger_2");
        // CO2 alone has a good_2 band, between good and ordinary.
        assertBands(phone, 2, R.id.iv_co2, new float[]{100, 400, 600, 800, 2000, 4000, 6000},
                "good", "good_2", "ordinary", "no_good", "bad", "danger", "danger_2");
        assertBands(phone, 3, R.id.iv_hcho, new float[]{0.05f, 0.3f, 0.6f, 2, 10, 18, 25},
                "good", "ordinary", "no_good", "bad", "danger", "danger_2", "danger_2");
        assertBands(phone, 4, R.id.iv_pm25, new float[]{10, 20, 40, 100, 200, 400, 600},
                "good", "ordinary", "no_good", "bad", "danger", "danger_2", "danger_2");

        // A reading below zero is shown as 0.0 with the good icon.
        MainGasActivity.sendSensorMessage(new float[]{-3, 0}, 1);
        phone.settle();
        assertEquals("0.0", text(phone, R.id.tv_co));
        assertEquals("good", band(phone, R.id.iv_co));
    }

    /**
     * The channel picks the gas in the box's channel order: 1 CO, 2 CO2, 3 HCHO, 4 PM2.5. The
     * reading goes into each pair's first value, and its text in the message names the failing
     * reading.
     */
    private static void assertBands(Phone phone, int channel, int icon, float[] readings, String... bands) {
        for (int i = 0; i < readings.length; i++) {
            MainGasActivity.sendSensorMessage(new float[]{readings[i], 0}, channel);
            phone.settle();
            assertEquals("reading " + readings[i], bands[i], band(phone, icon));
        }
    }

    @Test
    public void co2DependsOnTheFirmwareAndCoIsNeverBelowZero() {
        byte[] co2 = ImageUtil.hexToBytes("F3860050");
        // The same CO2 record (header 0xF3, OID 0x86) decodes to 440 with old firmware and 80 with
        // new. newFirmware is static, so it stays as last set.
        BLEControlActivity.newFirmware = false;
        ImageUtil.decodeCo2(Arrays.copyOf(co2, 20), 2);
        assertEquals(440f, ImageUtil.getSensorValues()[2][0], 0f);
        BLEControlActivity.newFirmware = true;
        ImageUtil.decodeCo2(Arrays.copyOf(co2, 20), 2);
        assertEquals(80f, ImageUtil.getSensorValues()[2][0], 0f);

        ImageUtil.decodeCo(Arrays.copyOf(ImageUtil.hexToBytes("F3840010"), 20), 1);
        assertEquals(0f, ImageUtil.getSensorValues()[1][0], 0f);
        // Over TCP: -11 ppm is raised by 3, then clamped.
        BleExtras.codeList.clear();
        // The five OIDs are held as signed bytes widened to short: 0x80 is -128, 0x84 is -124, and
        // so on up to 0x8C as -116.
        BleExtras.codeList.addAll(Arrays.asList((short) -128, (short) -124, (short) -122, (short) -118, (short) -116));
        // A 20-byte 0xA3 packet for OID 0x84 has four header bytes, six two-byte records and four
        // trailing bytes.
        ImageUtil.dispatchPacket(ImageUtil.hexToBytes("A3840000" + "19C819C819C819C819C819C8" + "00000000"), 1, 20);
        assertEquals(0f, ImageUtil.getSensorValues()[1][0], 0f);
    }

    @Test
    public void tcpPacketsAreWalkedRecordByRecordAndUnknownSensorsSkipped() {
        BleExtras.codeList.clear();
        // 0 stands where 0x84 (-124) was, so CO's OID is not found.
        BleExtras.codeList.addAll(Arrays.asList((short) -128, (short) 0, (short) -122, (short) -118, (short) -116));

        // Three temperature/humidity records; the last one is the reading.
        ImageUtil.dispatchPacket(ImageUtil.hexToBytes("A3800000" + "00000000" + "11111111" + "66668000" + "00000000"), 0, 20);
        assertEquals(23.43f, ImageUtil.getSensorValues()[0][0], 0.001f);

        // Channel 1's OID is unknown (record length 0): its packet is skipped.
        ImageUtil.getSensorValues()[1][0] = -1;
        ImageUtil.dispatchPacket(ImageUtil.hexToBytes("A3840000" + "1A0E1A0E1A0E1A0E1A0E1A0E" + "00000000"), 1, 20);
        assertEquals(-1f, ImageUtil.getSensorValues()[1][0], 0f);

        // Only 0xA3 packets are readings.
        ImageUtil.dispatchPacket(ImageUtil.hexToBytes("F3800000" + "00000000" + "00000000" + "00000000" + "00000000"), 0, 20);
        assertEquals(23.43f, ImageUtil.getSensorValues()[0][0], 0.001f);
    }
}
