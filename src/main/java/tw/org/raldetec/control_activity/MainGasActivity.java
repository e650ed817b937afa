/*
 * Shows live readings from a multi-gas sensor (temperature, humidity, CO, CO2, HCHO, PM2.5) and
 * logs them once a minute to a CSV-style text file. Other code passes a float array and a message
 * code to sendSensorMessage, and the static uiHandler turns each message into text plus a level
 * icon. The views, the log buffer and the calibration state are all static, so they belong to
 * whichever instance onCreate ran for last, held in currentActivity. Once storage permission is
 * held, two self-reposting runnables start on the handler: a temperature offset ramp every second
 * and a file save every minute. onDestroy removes both and resets the offset.
 */
package tw.org.raldetec.control_activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import tw.org.raldetec.sensordata.ImageUtil;
import tw.org.raldetec.app_util.ActivityForExtend;
import tw.org.raldetec.morsensor_multi_gas.R;

public class MainGasActivity extends ActivityForExtend {

    /**
     * Set in onCreate and used as the Context for drawables, toasts and media scans, and as the
     * screen that closeScreen finishes.
     */
    public static Activity currentActivity;
    static TextView pm25Text;
    static TextView hchoText;
    static TextView co2Text;
    static TextView coText;

    static TextView tempText;
    static TextView humdText;
    static TextView mRawDataTextView;

    static ImageView pm25Icon;
    static ImageView co2Icon;
    static ImageView coIcon;
    static ImageView hchoIcon;
    public static String sensorLabels = "";

    static Date lastSaveDate;

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, so
     * view updates here need that to be the main thread.
     */
    static Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            // msg.obj must be a float[] with at least two entries, because index 1 is read for
            // every code. Negative readings are clamped to 0 inside the caller's own array.
            final float[] value = (float[]) msg.obj;
            if (value[0] < 0)
                value[0] = 0;
            if (value[1] < 0)
                value[1] = 0;

            try {
                // Codes: 0 is temperature and humidity, 1 is CO, 2 is CO2, 3 is HCHO and 4 is
                // PM2.5. Any other code changes nothing.
                switch (msg.what) {
                    case 0:
                        // Shows the reading minus the calibration offset, truncated to one
                        // decimal. For example, 25.37 with an offset of 1.0 gives 24.37, then
                        // 243.7, then 243, shown as 24.3.
                        tempText.setText("" + (int)((value[0] - calibartionNum) * 10) / 10f);
                        humdText.setText("" + (int)value[1]);
                        break;
                    case 1:
                        // Truncates to one decimal: 3.96 becomes 39.6, then 39, shown as 3.9.
                        coText.setText("" + (int)(value[0] * 10) / 10f);
                        // Thresholds ascend and the first match wins, so 10.0 fails 4.4 and 9.4
                        // and gets the no_good icon. At 100 or more no branch matches and the
                        // previous icon stays.
                        if (value[0] < 4.4) {
                            ImageUtil.setDrawable(currentActivity, coIcon, R.drawable.main_co_good);
                        } else if (value[0] < 9.4) {
                            ImageUtil.setDrawable(currentActivity, coIcon, R.drawable.main_co_ordinary);
                        } else if (value[0] < 12.4) {
                            ImageUtil.setDrawable(currentActivity, coIcon, R.drawable.main_co_no_good);
                        } else if (value[0] < 15.4) {
                            ImageUtil.setDrawable(currentActivity, coIcon, R.drawable.main_co_bad);
                        } else if (value[0] < 30.4) {
                            ImageUtil.setDrawable(currentActivity, coIcon, R.drawable.main_co_danger);
                        } else if (value[0] < 100.0f) {
                            ImageUtil.setDrawable(currentActivity, coIcon, R.drawable.main_co_danger_2);
                        }
                        break;
                    case 2:
                        co2Text.setText("" + (int)value[0]);
                        // The last branch catches everything from 5000 up, so every CO2 value gets
                        // an icon. For example, 800 passes the first three tests and lands on
                        // no_good.
                        if (value[0] < 350.0f) {
                            ImageUtil.setDrawable(currentActivity, co2Icon, R.drawable.main_co2_good);
                        } else if (value[0] < 500.0f) {
                            ImageUtil.setDrawable(currentActivity, co2Icon, R.drawable.main_co2_good_2);
                        } else if (value[0] < 700.0f) {
                            ImageUtil.setDrawable(currentActivity, co2Icon, R.drawable.main_co2_ordinary);
                        } else if (value[0] < 1000.0f) {
                            ImageUtil.setDrawable(currentActivity, co2Icon, R.drawable.main_co2_no_good);
                        } else if (value[0] < 2500.0f) {
                            ImageUtil.setDrawable(currentActivity, co2Icon, R.drawable.main_co2_bad);
                        } else if (value[0] < 5000.0f) {
                            ImageUtil.setDrawable(currentActivity, co2Icon, R.drawable.main_co2_danger);
                        } else if (value[0] >= 5000.0f) {
                            ImageUtil.setDrawable(currentActivity, co2Icon, R.drawable.main_co2_danger_2);
                        }
                        break;
                    case 3:
                        // Truncates to two decimals: 0.456 becomes 45.6, then 45, shown as 0.45.
                        // Since 0.45 is below 0.5, it gets the ordinary icon.
                        hchoText.setText("" + (int)(value[0] * 100) / 100f);
                        if (value[0] < 0.08) {
                            ImageUtil.setDrawable(currentActivity, hchoIcon, R.drawable.main_hcho_good);
                        } else if (value[0] < 0.5) {
                            ImageUtil.setDrawable(currentActivity, hchoIcon, R.drawable.main_hcho_ordinary);
                        } else if (value[0] < 0.8) {
                            ImageUtil.setDrawable(currentActivity, hchoIcon, R.drawable.main_hcho_no_good);
                        } else if (value[0] < 5.0) {
                            ImageUtil.setDrawable(currentActivity, hchoIcon, R.drawable.main_hcho_bad);
                        } else if (value[0] < 15.0) {
                            ImageUtil.setDrawable(currentActivity, hchoIcon, R.drawable.main_hcho_danger);
                        } else if (value[0] < 20.0f) {
                            ImageUtil.setDrawable(currentActivity, hchoIcon, R.drawable.main_hcho_danger_2);
                        }
                        break;
                    case 4:
                        pm25Text.setText("" + (int)value[0]);
                        // PM2.5 is shown as a whole number. 40 gets no_good, and from 500 up the
                        // previous icon stays.
                        if (value[0] < 15.4) {
                            ImageUtil.setDrawable(currentActivity, pm25Icon, R.drawable.main_pm2_5_good);
                        } else if (value[0] < 35.4) {
                            ImageUtil.setDrawable(currentActivity, pm25Icon, R.drawable.main_pm2_5_ordinary);
                        } else if (value[0] < 54.4) {
                            ImageUtil.setDrawable(currentActivity, pm25Icon, R.drawable.main_pm2_5_no_good);
                        } else if (value[0] < 150.4) {
                            ImageUtil.setDrawable(currentActivity, pm25Icon, R.drawable.main_pm2_5_bad);
                        } else if (value[0] < 250.4) {
                            ImageUtil.setDrawable(currentActivity, pm25Icon, R.drawable.main_pm2_5_danger);
                        } else if (value[0] < 500.0f) {
                            ImageUtil.setDrawable(currentActivity, pm25Icon, R.drawable.main_pm2_5_danger_2);
                        }

                    default:
                        break;
                }
            } catch (Exception ex) {
                // Views stay null until onCreate runs, so a message that arrives earlier throws.
                // The exception is logged here and dropped instead of reaching the Looper.
                Log.e("MainGasActivity", "handler UI Update:" + ex.toString());
            }
        }
    };

    /**
     * Set to a timestamped name when a session starts. Every save in that session rewrites the
     * same .txt file.
     */
    static String fileBaseName = "";
    static String logFilePath = "";

    /**
     * Holds a header row and then one row per save. Each save writes the whole buffer, so the file
     * contains every row held so far.
     */
    static String csvBuffer = "" +
            "Time" + "," +
            "Temperature" + "," +
            "Humidity" + "," +
            "CO" + "," +
            "CO2" + "," +
            "HCHO" + "," +
            "PM2.5" + "\n";
    static boolean calibrationPending = false;
    /**
     * Appends a row read from ImageUtil.getSensorValues(), indexed by sensor in the same 0 to 4
     * order as the handler codes, with CO2 and PM2.5 cast to int. It then rewrites the file and
     * queues itself again.
     */
    static Runnable r_saveData = new Runnable() {
        @Override
        public void run() {
            Log.d("MainGasActivity", "runnableSaveData");
            lastSaveDate = new Date(System.currentTimeMillis());
            csvBuffer = csvBuffer +
                    timeFormat.format(new Date()) + "," +
                    ImageUtil.getSensorValues()[0][0] + "," +
                    ImageUtil.getSensorValues()[0][1] + "," +
                    ImageUtil.getSensorValues()[1][0] + "," +
                    (int) ImageUtil.getSensorValues()[2][0] + "," +
                    ImageUtil.getSensorValues()[3][0] + "," +
                    (int) ImageUtil.getSensorValues()[4][0] + "" + "\n";
            // FileOutputStream opened without append truncates the file, so the file mirrors the
            // buffer exactly.
            saveTextWithToast(csvBuffer, fileBaseName + ".txt");
            // Reposting after the write means the interval is 60 seconds plus the time the write
            // takes. The chain runs until onDestroy removes it.
            uiHandler.postDelayed(this, 60000);
        }
    };

    /**
     * Counts the ticks of r_calibartion. calibartionNum is the offset subtracted from the
     * displayed temperature.
     */
    static int calibartionCount = 0;
    static float calibartionNum = 0;
    // Raises the temperature offset once per second, in smaller steps as time goes on
    static Runnable r_calibartion = new Runnable() {
        public void run() {
            // The four stages each add a fixed total. 180 ticks of 1/180 add 1.0, 300 ticks of
            // 1/300 add 1.0, 600 ticks of 1/600 add 1.0, and 600 ticks of 1/1200 add 0.5. That
            // makes about 3.5 after 1680 ticks, roughly 28 minutes.
            if (calibartionCount < 60 * 3) {
                calibartionNum += 0.0055555557f;
            } else if (calibartionCount < 60 * 8) {
                calibartionNum += 0.0033333334f;
            } else if (calibartionCount < 60 * 18) {
                calibartionNum += 0.0016666667f;
            } else if (calibartionCount < 60 * 28) {
                calibartionNum += 0.00083333335f;
            } else {
                // Returning without reposting ends the chain. The count stays at 1680 until
                // onDestroy resets it.
                return;
            }

            Log.d("MainGasActivity", "calibartionCount:" + calibartionCount + " calibartionNum:" + calibartionNum);
            calibartionCount++;
            uiHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Static, so other code can close this screen without holding a reference to it. Does nothing
     * if no screen has been created.
     */
    public static void closeScreen() {
        Log.e("MainGasActivity", "mMainGasActivity.finish()");
        if (currentActivity != null) {
            currentActivity.finish();
        }
    }

    static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

    /**
     * Broadcasts a media scan request for the file so it gets indexed and other apps browsing
     * storage can see it.
     */
    private static void scanMediaFile(Context mContext, File file) {
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        mediaScanIntent.setData(Uri.fromFile(file));
        mContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * The entry point for new readings, and it can be called from any thread. The handler
     * processes the message on its own thread and may clamp entries in the passed array.
     */
    public static void sendSensorMessage(float[] tempSnapShot, int message) {
        final Message msg = uiHandler.obtainMessage(message, tempSnapShot);
        uiHandler.sendMessage(msg);
    }

    /**
     * Returns false for null input or any exception while writing. The text is encoded with the
     * platform default charset, and the media scan runs only after a successful flush.
     */
    private static boolean writeTextFile(String stringBuffer, File path) {
        if(stringBuffer == null || path == null)
            return false;

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path);
            outputStream.write(stringBuffer.getBytes());
            outputStream.flush();

            scanMediaFile(currentActivity, path);
            Log.d(">>>", "Text path: " + path.getAbsolutePath());
            return true;
        } catch (Exception e) {
            Log.e(">>>", "save text failed!");
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path, success or failure, so the stream is closed even when the write
            // throws.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void saveTextWithToast(String stringWillBeSaved, String fileName) {
        // Reports the result as a short toast shown on currentActivity.
        boolean saveTextFlag = saveTextToExternal(stringWillBeSaved, fileName);
        Toast.makeText(currentActivity, saveTextFlag ? "儲存 Text 成功" : "儲存 Text 失敗", Toast.LENGTH_SHORT).show();
    }
    private final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Returns true only when a request was actually sent, which happens on API 23 and above. The
     * answer arrives later in onRequestPermissionsResult with request code 200.
     */
    private boolean requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    //如果 API level 是大於等於 23(Android 6.0) 時
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            //請求權限
            return true;
        }
        return false;
    }

    private boolean hasStoragePermission() {
        // Below API 23 the permission is granted at install, so it counts as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean saveTextToExternal(String stringBuffer, String fileName) {
        // The app-specific folder under external storage. If mkdirs fails, opening the stream
        // throws and the save reports failure.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/tw.org.raldetec.morsensor_multi_gas/files/");

        if (!dir.exists())
            dir.mkdirs();

        File path = new File(dir, fileName);
        return writeTextFile(stringBuffer, path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_gas);
        // markOpened comes from ActivityForExtend; this screen passes 3.
        this.markOpened(3);
        // Assigned before the setDrawable calls below because they use it as their Context.
        currentActivity = this;

        pm25Text = (TextView)findViewById(R.id.tv_pm25);
        hchoText = (TextView)findViewById(R.id.tv_hcho);
        co2Text = (TextView)findViewById(R.id.tv_co2);
        coText = (TextView)findViewById(R.id.tv_co);

        tempText = (TextView)findViewById(R.id.tv_temp);
        humdText = (TextView)findViewById(R.id.tv_humd);
        mRawDataTextView = (TextView)findViewById(R.id.tvRawData);

        pm25Icon = (ImageView)findViewById(R.id.iv_pm25);
        co2Icon = (ImageView)findViewById(R.id.iv_co2);
        coIcon = (ImageView)findViewById(R.id.iv_co);
        hchoIcon = (ImageView)findViewById(R.id.iv_hcho);

        RelativeLayout layout_bg = (RelativeLayout) findViewById(R.id.layout_bg);
        ImageUtil.setDrawable(currentActivity, layout_bg, R.drawable.main_multi_gas_sensor_bg);

        LinearLayout topBar = (LinearLayout)findViewById(R.id.topBar);
        ImageUtil.setDrawable(currentActivity, topBar, R.drawable.main_multi_gas_sensor_topbanner);

        ImageView ivSensorIcon = (ImageView)findViewById(R.id.iv_sensor_icon);
        ImageUtil.setDrawable(currentActivity, ivSensorIcon, R.drawable.main_multi_gas_sensor_logo);

        LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottomBar);
        ImageUtil.setDrawable(currentActivity, bottomBar, R.drawable.main_multi_gas_sensor_downbanner);

        ImageView ivCICLogo = (ImageView)findViewById(R.id.iv_cic_icon);
        ImageUtil.setDrawable(currentActivity, ivCICLogo, R.drawable.tsri_logo);

        FrameLayout layoutMain=(FrameLayout)findViewById(R.id.layoutMain);
        ImageUtil.setDrawable(currentActivity, layoutMain, R.drawable.multi_gas_sensor_main);

        // Every level icon starts at its good state until the first reading arrives.
        ImageUtil.setDrawable(currentActivity, pm25Icon, R.drawable.main_pm2_5_good);
        ImageUtil.setDrawable(currentActivity, co2Icon, R.drawable.main_co2_good);
        ImageUtil.setDrawable(currentActivity, coIcon, R.drawable.main_co_good);
        ImageUtil.setDrawable(currentActivity, hchoIcon, R.drawable.main_hcho_good);

        // Setup and calibration start here when permission is already held or no request was sent;
        // after a request, they start once it is granted.
        if (hasStoragePermission() || !requestStoragePermission()) {
            lastSaveDate = new Date(System.currentTimeMillis());
            fileBaseName = "Multi-Gas_" + timeFormat.format(new Date());
            // The first calibration tick comes after 1 second and the first save after 60 seconds.
            uiHandler.postDelayed(r_calibartion, 1000);
            uiHandler.postDelayed(r_saveData, 60000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The session ends with this screen: its chains stop and the next one calibrates afresh.
        uiHandler.removeCallbacks(r_calibartion);
        uiHandler.removeCallbacks(r_saveData);
        // Resetting the counter and offset makes the next session ramp the offset up from zero
        // again.
        calibartionCount = 0;
        calibartionNum = 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The setup that onCreate skipped while asking starts when permission arrives.
        if (requestCode == 200 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            Log.d(">>>", "取得授權，可以執行動作了");
            lastSaveDate = new Date(System.currentTimeMillis());
            fileBaseName = "Multi-Gas_" + timeFormat.format(new Date());
            uiHandler.postDelayed(r_calibartion, 1000);
            uiHandler.postDelayed(r_saveData, 60000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
