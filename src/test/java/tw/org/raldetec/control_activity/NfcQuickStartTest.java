/*
 * Checks that scanning an NFC tag holding the box's address opens BLE control for that box
 * directly and closes the start chooser. After the first exchange, the test expects the gas
 * readings screen, without the device list ever opening.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import box.MultiGasBox;
import host.Phone;
import tw.org.raldetec.Sessions;
import tw.org.raldetec.morsensor_multi_gas.R;

@RunWith(RobolectricTestRunner.class)
public class NfcQuickStartTest {

    @Test
    public void aTagOpensBleControlStraightOnItsBox() throws Exception {
        Phone phone = Sessions.phone();
        MultiGasBox box = Sessions.box(1, false);

        phone.scanTag(Sessions.BOX_ADDRESS);

        assertEquals(BLEControlActivity.class, phone.top().getClass());
        assertTrue(MainChoseActivity.activityInstance.isDestroyed());
        assertEquals("BLE Control - 01", Sessions.text(phone, R.id.tv_title));
        // Box replies arrive 50 ms after each write, so 400 ms of phone time, run in 10 ms steps,
        // lets the 0x04 version exchange finish.
        phone.pass(Duration.ofMillis(400));
        assertEquals(0x04, box.received.get(0)[0]);
        assertEquals(MainGasActivity.class, phone.top().getClass());
        assertNull(BLEListActivity.activityInstance);
        box.powerOff();
    }
}
