/*
 * Checks that back on the readings screen asks 確定要離開？ first: 取消 closes the dialog and stays on the
 * screen, while 確認 goes back to MainChoseActivity.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import box.MultiGasBox;
import host.Phone;
import tw.org.raldetec.Sessions;

@RunWith(RobolectricTestRunner.class)
public class LeavingTest {

    @Test
    public void backAsksBeforeLeavingTheReadingsScreen() throws Exception {
        Phone phone = Sessions.phone();
        MultiGasBox box = Sessions.box(1, false);
        Sessions.bleSession(phone, box);

        phone.back();
        assertTrue(phone.screen().contains("dialog: 確定要離開？"));
        phone.tap("取消");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(MainGasActivity.class, phone.top().getClass());

        // The second back opens the dialog again, and confirming leaves the screen.
        phone.back();
        phone.tap("確認");
        assertEquals(MainChoseActivity.class, phone.top().getClass());
    }
}
