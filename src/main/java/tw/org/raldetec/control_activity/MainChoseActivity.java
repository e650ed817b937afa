/*
 * Chooser screen that offers a BLE path and a Wi-Fi path. It sets a fullscreen, keep-screen-on
 * window, shows the app version and wires two buttons. Each button clears
 * ActivityForExtend.exitRequested and then opens the matching device list. At the end of onCreate,
 * it runs NFC setup through ProtocolHelper and reads the resulting macAddress. Any value other
 * than "1234" skips the chooser: it opens BLEControlActivity directly and finishes this screen.
 * activityInstance is static, so other classes can reach this screen.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import tw.org.raldetec.app_util.ActivityForExtend;
import tw.org.raldetec.morsensor_multi_gas.R;
import tw.org.raldetec.protocol.ProtocolHelper;
import tw.org.raldetec.sensordata.BleExtras;
import tw.org.raldetec.sensordata.ImageUtil;

public class MainChoseActivity extends Activity {

    // Static
    public static String nfcAddress = "123";
    public static Activity activityInstance;
    private static Context context;
    // Widget GUI
    ImageView mainImage, layoutImage;
    ImageButton bleButton, wifiButton;
    // Others
    private boolean pendingFlag = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 沈浸式全螢幕模式
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持螢幕動作

        setContentView(R.layout.activity_main_chose);

        activityInstance = this;
        context = this;

        // Show the app version
        TextView textVersion = (TextView) findViewById(R.id.tvVersion);
        // The bare prefix is shown first so the label stays readable if the package lookup throws.
        String versionInfo = "Multi-Gas Ver. ";
        textVersion.setText(versionInfo);
        try {
            versionInfo = "Multi-Gas Ver. " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            textVersion.setText(versionInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Widget GUI
        layoutImage = (ImageView) findViewById(R.id.imglayout);
        mainImage = (ImageView) findViewById(R.id.imgMain);
        bleButton = (ImageButton) findViewById(R.id.imgbtn_BLE);
        wifiButton = (ImageButton) findViewById(R.id.imgbtn_WIFI);
        ImageUtil.setDrawable(activityInstance, layoutImage, R.drawable.choice_words);
        ImageUtil.setDrawable(activityInstance, mainImage, R.drawable.choice_bg);

        // Bluetooth button
        bleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cleared before leaving so that the exit state left by an earlier exit path does
                // not end the chooser's next onDestroy with a finish call.
                ActivityForExtend.exitRequested = false;
                Intent intent = new Intent();
                intent.setClass(context, BLEListActivity.class);
                startActivity(intent);
            }
        });

        // Wifi button
        wifiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityForExtend.exitRequested = false;
                Intent intent = new Intent();
                intent.setClass(context, WIFIListActivity.class);
                startActivity(intent);
            }
        });

        activityInstance = this;
        context = this;
        // Fills ProtocolHelper.macAddress, which is read straight afterwards.
        ProtocolHelper.setupNfc(context, activityInstance);
        // The address comes from ProtocolHelper.macAddress, which must be non-null because
        // equals is called on it below.
        nfcAddress = ProtocolHelper.macAddress;
// Any address other than the literal "1234" opens BLEControlActivity with protocolTag 1 and
// finishes the chooser, so the user never sees the buttons.
if (! nfcAddress.equals("1234")) {
    ActivityForExtend.exitRequested = false;
    Intent intent = new Intent();
    intent.setClass(context, BLEControlActivity.class);
    intent.putExtra(BleExtras.protocolTag, 1);
    startActivity(intent);
    finish();
}

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("MainChoseActivity", "+ ON DESTROY MainChoseActivity +");
        // The layout is swapped for an empty one; exitRequested decides whether finish is also
        // called.
        setContentView(R.layout.activity_null);
        if (ActivityForExtend.exitRequested) {
            this.finish();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Logs nfcAddress on each resume.
        Log.e("MainChoseActivity", "+ ON RESUME MainChoseActivity +" + nfcAddress);
    }


}
