/*
 * Covers boxes the app will not work with. Firmware major version 2 gets a toast asking for an
 * update and sends the user back to MainChoseActivity. A box with no command characteristic is
 * sent no command at all, yet back and 確認 still leave. In Wi-Fi set-up, a box without a Wi-Fi
 * module gets a warning and is never given the network name.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import box.MultiGasBox;
import host.Phone;
import tw.org.raldetec.Sessions;

@RunWith(RobolectricTestRunner.class)
public class BoxRefusedTest {

    @Test
    public void unsupportedFirmwareEndsTheSession() throws Exception {
        Phone phone = Sessions.phone();
        // Firmware major 2 is the refused case; Sessions.box builds the version as major, 1, 0.
        MultiGasBox box = Sessions.box(2, false);

        Sessions.bleSession(phone, box);

        assertTrue(ShadowToast.showedToast("目前的Firmware版本不支援此App功能!\n請將Firmware更新至最新的版本 !!"));
        assertEquals(MainChoseActivity.class, phone.top().getClass());
    }

    @Test
    public void aBoxWithoutTheCommandCharacteristicIsSentNothingAndCanBeLeft() throws Exception {
        Phone phone = Sessions.phone();
        MultiGasBox box = Sessions.box(1, false);
        box.offersCommand = false;

        Sessions.bleSession(phone, box);
        assertEquals(BLEControlActivity.class, phone.top().getClass());
        // An empty received list shows that not even the firmware query was written.
        assertTrue(box.received.isEmpty());
        phone.back();
        phone.tap("確認");
        assertEquals(MainChoseActivity.class, phone.top().getClass());
    }

    @Test
    public void aBoxWithoutWifiModuleIsNotSetUp() throws Exception {
        Phone phone = WifiModeTest.phoneOnWifi();
        MultiGasBox box = Sessions.box(1, false);

        WifiModeTest.setUpBox(phone, box, "secret12");

        assertTrue(ShadowToast.showedToast("請確認是否安裝 Wi-Fi模組 !!!"));
        // ssid stays empty because set-up stops at the missing module.
        assertTrue(box.ssid.isEmpty());
    }
}
