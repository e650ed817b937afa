/*
 * Checks the CSV log written each minute while the readings screen is open, with
 * WRITE_EXTERNAL_STORAGE granted or not. The first test counts rows over simulated time. The
 * second opens the readings screen on its own and shows that nothing is written until the
 * permission request is answered.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import box.MultiGasBox;
import host.Phone;
import tw.org.raldetec.Sessions;

@RunWith(RobolectricTestRunner.class)
public class CsvLogTest {

    /**
     * The app's files folder on external storage, where the log file is looked for.
     */
    static File logDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/tw.org.raldetec.morsensor_multi_gas/files");
    }

    @Test
    public void aRowOfTheReadingsIsLoggedEachMinute() throws Exception {
        Phone phone = Sessions.phone();
        Sessions.allowStorage(phone);
        MultiGasBox box = Sessions.box(1, false);
        Sessions.bleSession(phone, box);
        // The box is off before time passes; the row still holds the WORDS_1 readings already
        // received.
        box.powerOff();

        phone.pass(Duration.ofSeconds(61));

        File[] files = logDir().listFiles();
        assertEquals(1, files.length);
        // The name is Multi-Gas_ followed by eight date digits, a space and a time with colons.
        assertTrue(files[0].getName().matches("Multi-Gas_\\d{8} \\d\\d:\\d\\d:\\d\\d\\.txt"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals("Time,Temperature,Humidity,CO,CO2,HCHO,PM2.5", lines.get(0));
        String[] row = lines.get(1).split(",");
        // Temperature and humidity are logged at full precision, so only their start is compared;
        // the screen shows 23.4 and 54.
        assertTrue(row[1].startsWith("23.43"));
        assertTrue(row[2].startsWith("54.1"));
        // HCHO is logged as 0.29999998, the float value, while the screen shows 0.29.
        assertArrayEquals(new String[]{"4.5", "600", "0.29999998", "42"}, Arrays.copyOfRange(row, 3, 7));
        assertEquals("儲存 Text 成功", ShadowToast.getTextOfLatestToast());

        phone.pass(Duration.ofSeconds(60));
        // After 60 more seconds the file holds the header plus two rows.
        assertEquals(3, Files.readAllLines(files[0].toPath()).size());
    }

    @Test
    public void withoutStoragePermissionTheScreenAsksAndLogsOnlyOnceAllowed() throws Exception {
        Phone phone = new Phone();
        // Opening the readings screen directly, without storage permission, must bring up the
        // system permission request.
        phone.launch(new Intent(phone.app, MainGasActivity.class));

        assertTrue(phone.screen().contains("system request: android.content.pm.action.REQUEST_PERMISSIONS"));
        phone.pass(Duration.ofSeconds(61));
        // Nothing is logged before the request is answered; the folder may not even exist.
        assertTrue(!logDir().exists() || logDir().list().length == 0);

        phone.answerPermissions(true);
        phone.pass(Duration.ofSeconds(61));
        assertEquals(1, logDir().list().length);
    }
}
