package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's operating system around the app, on Robolectric: it starts activities
 * as the app asks (with results and CLEAR_TOP), finishes them, binds the manifest's services, moves
 * the clock, and lets a user read the screen, type, tap, press Back and answer permission requests.
 * Intents for other apps (such as the request to turn Bluetooth on) are kept in systemRequests.
 */
public class Phone {

    /** One activity in the back stack, and who started it for which result. */
    static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity caller;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app sent to other apps, with the request code and the activity that sent them. */
    public final List<Object[]> systemRequests = new ArrayList<Object[]>();
    private final List<Entry> stack = new ArrayList<Entry>();
    private Activity anyActivity;
    private int toastsSeen;

    public Phone() throws Exception {
        // A phone with Bluetooth LE hardware, as the manifest requires.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            Service service = Robolectric.setupService(type);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    service.onBind(new Intent(app, type)));
        }
    }

    /** Starts the app as the launcher does. */
    public Activity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
    }

    /** Starts what the intent resolves to, as the launcher or a scanned NFC tag does. */
    public Activity launch(Intent intent) {
        start(intent, -1, null);
        settle();
        return top();
    }

    /** Starts what a scanned NFC tag holding this text in a text record starts. */
    public Activity scanTag(String text) {
        return launch(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{
                        new NdefMessage(NdefRecord.createTextRecord("en", text))}));
    }

    /** The owner turns location on: both providers the scan list checks. */
    public void turnLocationOn() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The phone is on a Wi-Fi network that gave it this address. */
    public void joinWifi(InetAddress address) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(address);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs what is due on the main thread and carries out the activities started or finished. */
    public void settle() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult next = anyActivity == null ? null : shadowOf(anyActivity).getNextStartedActivityForResult();
            if (next != null) {
                start(next.intent, next.requestCode, top());
            } else if (!finishOne()) {
                // What a closed screen asked of the system goes with it.
                systemRequests.removeIf(request -> request[2] != null && ((Activity) request[2]).isDestroyed());
                return;
            }
        }
    }

    /** Lets time pass on the phone's clock. */
    public void pass(Duration time) {
        for (long step = 0; step < time.toMillis(); step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            settle();
        }
    }

    /** Waits, in real time, for work of other threads (such as a socket) to show on the main thread. */
    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private void start(Intent intent, int requestCode, Activity caller) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            systemRequests.add(new Object[]{intent, requestCode, caller});
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = stack.size() - 1;
            while (at >= 0 && stack.get(at).controller.get().getClass() != type) {
                at--;
            }
            while (at >= 0 && stack.size() > at) {
                Entry cleared = stack.remove(stack.size() - 1);
                cleared.controller.get().finish();
                cleared.controller.pause().stop().destroy();
            }
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        if (requestCode >= 0 && caller != null) {
            shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        }
        stack.add(new Entry(controller, intent, requestCode, caller));
        anyActivity = controller.get();
        controller.setup();
        if (below != null) {
            below.controller.stop();
        }
    }

    /** Takes one finishing activity off the stack, hands its result back and resumes the one below. */
    private boolean finishOne() {
        for (int at = stack.size() - 1; at >= 0; at--) {
            Entry entry = stack.get(at);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = at == stack.size() - 1;
            stack.remove(at);
            if (wasTop) {
                entry.controller.pause();
            }
            if (entry.requestCode >= 0 && entry.caller != null && !entry.caller.isDestroyed()) {
                shadowOf(entry.caller).receiveResult(entry.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                stack.get(stack.size() - 1).controller.restart().resume();
            }
            entry.controller.stop().destroy();
            return true;
        }
        return false;
    }

    /** Takes the oldest request of this action sent to another app. */
    private Object[] takeRequest(String action) {
        for (Object[] request : systemRequests) {
            if (action.equals(((Intent) request[0]).getAction())) {
                systemRequests.remove(request);
                return request;
            }
        }
        throw new IllegalStateException("Nothing asked for " + action);
    }

    /** Answers the oldest permission request, as the user does in the system's dialog. */
    public void answerPermissions(boolean grant) {
        Object[] request = takeRequest(PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] permissions = ((Intent) request[0]).getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        ((Activity) request[2]).onRequestPermissionsResult((Integer) request[1], permissions, results);
        settle();
    }

    /** Answers the oldest request of this action sent to another app (say, the user refusing Bluetooth). */
    public void answerSystemRequest(String action, int resultCode) {
        Object[] request = takeRequest(action);
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action) && resultCode == Activity.RESULT_OK) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        shadowOf((Activity) request[2]).receiveResult((Intent) request[0], resultCode, null);
        settle();
    }

    /** Presses Back. */
    public void back() {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Taps the button or list row that shows this label (a dialog's buttons first). */
    public void tap(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && label.contentEquals(button.getText())) {
                    button.performClick();
                    settle();
                    return;
                }
            }
        }
        for (View view : views()) {
            if (tapped(view, label)) {
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("Nothing shows \"" + label + "\" on " + screen());
    }

    private static boolean tapped(View view, String label) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getCount(); position++) {
                if (label.equals(String.valueOf(list.getAdapter().getItem(position)))) {
                    View row = list.getAdapter().getView(position, null, list);
                    list.getOnItemClickListener().onItemClick(list, row, position, list.getAdapter().getItemId(position));
                    return true;
                }
            }
            return false;
        }
        return view.isClickable() && (label.contentEquals(String.valueOf(view.getContentDescription()))
                || (view instanceof Button && label.contentEquals(((Button) view).getText())))
                && view.performClick();
    }

    /** Types into the field whose hint is this. */
    public void type(String hint, String text) {
        for (View view : views()) {
            if (view instanceof EditText && hint.contentEquals(String.valueOf(((EditText) view).getHint()))) {
                ((EditText) view).setText(text);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("No field \"" + hint + "\" on " + screen());
    }

    /** The visible views of the screen on top, in layout order; a list's rows stand in its adapter. */
    private List<View> views() {
        List<View> views = new ArrayList<View>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), views);
        }
        return views;
    }

    private static void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** What the screen on top shows: its texts, buttons, list rows, a dialog and new toasts. */
    public List<String> screen() {
        List<String> lines = new ArrayList<String>();
        Activity activity = top();
        lines.add("[" + (activity == null ? "no screen" : activity.getClass().getSimpleName()) + "]");
        for (View view : views()) {
            describe(view, lines);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            lines.add("dialog: " + shadowOf(dialog).getMessage());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0) {
                    lines.add("dialog button: " + dialog.getButton(which).getText());
                }
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            lines.add("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        for (Object[] request : systemRequests) {
            lines.add("system request: " + ((Intent) request[0]).getAction());
        }
        return lines;
    }

    private static void describe(View view, List<String> lines) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) {
                lines.add("row: " + String.valueOf(((ListView) view).getAdapter().getItem(i)).replace("\n", " | "));
            }
        } else if (view instanceof ImageButton || view instanceof Button) {
            lines.add("button: " + (view instanceof Button ? ((Button) view).getText() : view.getContentDescription()));
        } else if (view instanceof EditText) {
            lines.add("field (" + ((EditText) view).getHint() + "): " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add("text: " + ((TextView) view).getText().toString().replace("\n", " | "));
        }
    }
}
