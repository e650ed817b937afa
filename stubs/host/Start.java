package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import box.MultiGasBox;

/**
 * The start command (a stand-in for the phone's owner, not part of the app): brings up a phone as
 * its owner left it and one Multi-Gas box stand-in near it, starts the app from the launcher (or,
 * with -Dnfc=address, from a scanned tag) and prints the screen. -Dtap takes steps, separated by
 * commas, printing the screen after each: a label to tap, a list row as printed, Allow or Deny,
 * Back, "field hint=text", or "wait seconds". At the end it prints the files the app wrote.
 * The box: -Dbox.address, -Dbox.firmware, -Dbox.wifi and -Dbox.words (channels split by "/").
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.turnLocationOn();
        phone.joinWifi(InetAddress.getLoopbackAddress());

        int[] firmware = Arrays.stream(System.getProperty("box.firmware", "1.1.0").split("\\."))
                .mapToInt(Integer::parseInt).toArray();
        int[][] words = Arrays.stream(System.getProperty("box.words", "24000 36000/6700/850/6900/0 18").split("/"))
                .map(channel -> Arrays.stream(channel.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray())
                .toArray(int[][]::new);
        MultiGasBox box = new MultiGasBox(System.getProperty("box.address", "AA:BB:CC:DD:EE:FF"), firmware,
                Boolean.parseBoolean(System.getProperty("box.wifi", "true")), words);

        String tag = System.getProperty("nfc", "");
        if (tag.isEmpty()) {
            phone.launch();
        } else {
            phone.scanTag(tag);
        }
        print(phone);
        String steps = System.getProperty("tap", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            System.out.println("> " + step.trim());
            take(phone, step.trim());
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isEnabled() && !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()) {
                box.advertise();
                phone.settle();
            }
            print(phone);
        }
        box.powerOff();
        Path storage = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> files = Files.walk(storage)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                System.out.println("file " + storage.relativize(file) + ":");
                Files.readAllLines(file).forEach(System.out::println);
            }
        }
    }

    /** One step of the user's. */
    private static void take(Phone phone, String step) throws InterruptedException {
        if (step.equals("Allow") || step.equals("Deny")) {
            if (phone.systemRequests.isEmpty()) {
                throw new IllegalStateException("The app asked nothing to allow or deny on " + phone.screen());
            }
            String action = ((Intent) phone.systemRequests.get(0)[0]).getAction();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
                phone.answerPermissions(step.equals("Allow"));
            } else {
                phone.answerSystemRequest(action, step.equals("Allow") ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            }
        } else if (step.equals("Back")) {
            phone.back();
        } else if (step.startsWith("wait ")) {
            // The phone's clock follows real time, which the app spends sleeping between commands
            // and the box spends sending over TCP; what falls due runs as the clock reaches it.
            long millis = (long) (Double.parseDouble(step.substring(5)) * 1000);
            long started = System.currentTimeMillis();
            long passed = 0;
            while (passed < millis) {
                Thread.sleep(10);
                long now = Math.min(millis, System.currentTimeMillis() - started);
                ShadowSystemClock.advanceBy(Duration.ofMillis(now - passed));
                passed = now;
                phone.settle();
            }
        } else if (step.contains("=")) {
            phone.type(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
        } else {
            phone.tap(step.replace(" | ", "\n"));
        }
    }

    private static void print(Phone phone) {
        phone.screen().forEach(System.out::println);
    }
}
