package tw.org.raldetec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import box.MultiGasBox;
import host.Phone;

/** What each test does as the phone's owner before and around the app. */
public class Sessions {

    public static final String BOX_ADDRESS = "AA:BB:CC:DD:EE:FF";
    /** Raw words giving 23.4 °C, 54 %, CO 4.5, CO2 600, HCHO 0.29, PM2.5 42. */
    public static final int[][] WORDS_1 = {{26214, 32768}, {6670}, {600}, {6737}, {0, 42}};
    /** Raw words giving 28.2 °C, 56 %, CO 80.5, CO2 1200, HCHO 1.9, PM2.5 160. */
    public static final int[][] WORDS_2 = {{28000, 30000}, {7000}, {1200}, {7300}, {0, 160}};

    /** A box at BOX_ADDRESS reading WORDS_1. */
    public static MultiGasBox box(int firmwareMajor, boolean wifiModule) {
        return new MultiGasBox(BOX_ADDRESS, new int[]{firmwareMajor, 1, 0}, wifiModule, WORDS_1);
    }

    /** A phone with Bluetooth and location on. */
    public static Phone phone() throws Exception {
        Phone phone = new Phone();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        phone.turnLocationOn();
        return phone;
    }

    /** The user picks the box in the scan list shown on top, allowing location when asked. */
    public static void pickBox(Phone phone, MultiGasBox box) {
        phone.answerPermissions(true);
        box.advertise();
        phone.settle();
        phone.tap("Multi-Gas\n" + box.address);
    }

    /** From the start screen to the readings screen over BLE. */
    public static void bleSession(Phone phone, MultiGasBox box) {
        phone.launch();
        phone.tap("BLE");
        pickBox(phone, box);
        phone.pass(Duration.ofMillis(400));
    }

    public static String text(Phone phone, int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    /** The band of the icon an ImageView shows, told by the placeholder's colour. */
    public static String band(Phone phone, int id) {
        ImageView view = (ImageView) phone.top().findViewById(id);
        int colour = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) & 0xFFFFFF;
        switch (colour) {
            case 0x2E7D32: return "good";
            case 0x8BC34A: return "good_2";
            case 0xFDD835: return "ordinary";
            case 0xFB8C00: return "no_good";
            case 0xE53935: return "bad";
            case 0x8E24AA: return "danger";
            case 0x6D1B1B: return "danger_2";
            default: return Integer.toHexString(colour);
        }
    }

    public static void allowStorage(Phone phone) {
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
