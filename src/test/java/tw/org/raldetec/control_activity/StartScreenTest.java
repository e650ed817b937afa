/*
 * Checks the launcher's first screen: the chooser shows the version and the BLE and Wi-Fi buttons.
 * BLE opens the device list, Back returns to the chooser, and Wi-Fi opens the Wi-Fi list.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void startScreenShowsTheVersionAndOpensBothModes() throws Exception {
        Phone phone = new Phone();
        phone.launch();

        // screen() puts the top activity's simple class name in brackets first, then one line for
        // each visible text, button or row.
        List<String> screen = phone.screen();
        assertEquals("[MainChoseActivity]", screen.get(0));
        assertTrue(screen.contains("text: Multi-Gas Ver. 1.0"));
        assertTrue(screen.contains("button: BLE"));
        assertTrue(screen.contains("button: Wi-Fi"));

        phone.tap("BLE");
        assertEquals(BLEListActivity.class, phone.top().getClass());
        phone.back();
        assertEquals(MainChoseActivity.class, phone.top().getClass());
        phone.tap("Wi-Fi");
        assertEquals(WIFIListActivity.class, phone.top().getClass());
    }
}
