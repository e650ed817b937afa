package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the phone stand-in as the launcher does and prints what the screen shows.
 * -Dtap="BLE,Wi-Fi,..." taps those labels one after another, printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        print(phone);
        String taps = System.getProperty("tap", "");
        for (String label : taps.isEmpty() ? new String[0] : taps.split(",")) {
            System.out.println("> tap " + label);
            phone.tap(label.trim());
            print(phone);
        }
    }

    private static void print(Phone phone) {
        for (String line : phone.screen()) {
            System.out.println(line);
        }
    }
}
