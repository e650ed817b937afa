/*
 * Base screen that sets a fullscreen, title-less, keep-screen-on window, turns the Back key into a
 * leave dialog and sorts finished touches into four swipe directions. All other state is static
 * and shared across screens. markOpened records which index of activityClasses is current. The two
 * exit paths, exitAllActivities (static, called by BLEListActivity when Bluetooth or location
 * permission is refused) and returnToMainChose (reached from the dialog's confirm button), act
 * only after markOpened has stored an index other than 1. Both set exitRequested, which
 * MainChoseActivity clears from its buttons and reads in its onDestroy.
 */
package tw.org.raldetec.app_util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.util.Arrays;

import tw.org.raldetec.control_activity.BLEControlActivity;
import tw.org.raldetec.control_activity.MainChoseActivity;
import tw.org.raldetec.control_activity.MainGasActivity;
import tw.org.raldetec.control_activity.WiFiControlActivity;
import tw.org.raldetec.protocol.ProtocolState;
import tw.org.raldetec.sensordata.BleExtras;

public class ActivityForExtend extends Activity {
    // 設定要關閉的 Activity 數量
    public static final Class[] activityClasses = {
            BLEControlActivity.class,
            MainChoseActivity.class,
            WiFiControlActivity.class,
            MainGasActivity.class
    };
    // 存放被關閉的 Activity 實體
    public static Activity[] activityInstances = {
            BLEControlActivity.activity,
            MainChoseActivity.activityInstance,
            WiFiControlActivity.currentActivity,
            MainGasActivity.currentActivity
    };
    /**
     * Indexed like activityClasses, so any index passed to markOpened must be 0 to 3 or the
     * store throws ArrayIndexOutOfBoundsException.
     */
    public static boolean[] openedFlags = new boolean[activityClasses.length];

    /**
     * Starts at 1, the index of MainChoseActivity in activityClasses; exitAllActivities and
     * returnToMainChose do nothing until markOpened stores another index.
     */
    private static int currentScreen = 1;
    private static boolean exitEnabled = true;
    /**
     * Set by both exit paths and cleared by MainChoseActivity's buttons just before they open a
     * list screen.
     */
    public static boolean exitRequested = false;

    private static float touchDownX, touchDownY, swipeSpareX, swipeSpareY;

    /** 顯示 Dialog 詢問是否要關閉App */
    private void confirmExit( )
    {
        showExitDialog();
    }

    /**
     * Keeps the ACTION_DOWN position in static fields so that detectSwipe can measure the distance
     * on ACTION_UP.
     */
    private void saveTouchOrigin( float pX, float pY )
    {
        touchDownX = pX;
        touchDownY = pY;
    }

    private void onSwipeDirection( int pDirection )
    {

    }

    // 設定要顯示[詢問是否要關閉App]的Dialog內容
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("確定要離開？");
        builder.setTitle("離開");
        builder.setPositiveButton("確認",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Log.e("ActivityForExtend", "確認");
                        // Rebuilt before leaving so the array holds the screen instances that
                        // exist now, not those from class load.
                        activityInstances = new Activity[]{
                                BLEControlActivity.activity,
                                MainChoseActivity.activityInstance,
                                WiFiControlActivity.currentActivity,
                                MainGasActivity.currentActivity
                        };
                        // Confirm does not finish this screen itself; while currentScreen is 1,
                        // returnToMainChose does nothing and only the dialog closes.
                        returnToMainChose();
                        Log.e("ActivityForExtend", "確認2");
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Log.e("ActivityForExtend", "取消");
                    }
                });
        builder.create().show();
    }

    /**
     * Movements of 32 pixels or less on both axes count as a tap and are ignored. Otherwise the
     * longer axis decides: right 3, left 2, down 1, up 0. Example: down at (100,100) and up at
     * (150,110) give dX 50 and dY 10, so horizontal and rightwards, index 3.
     */
    private void detectSwipe( float pX, float pY )
    {
        int index = -1;
        float dX = Math.abs(touchDownX - pX);
        float dY = Math.abs(touchDownY - pY);
        if ((dX > 32) || (dY > 32))
        {
            if (dX > dY)
            {
                if (pX > touchDownX)
                {
                    index = 3;
                } else
                {
                    index = 2;
                }
            } else
            {
                if (pY > touchDownY)
                {
                    index = 1;
                } else
                {
                    index = 0;
                }
            }
            this.onSwipeDirection(index);
        }
    }

    /** Exits all activities. */
    public static void exitAllActivities() {
        // While index 1 is current, nothing is closed and exitRequested is left unchanged. Each
        // closeScreen call is skipped when that screen's static reference is null, so only the
        // screens that exist are closed.
        if (currentScreen != 1)
        {
            Log.e("ActivityForExtend", "mExit1");
            if (WiFiControlActivity.currentActivity != null)
            {
                WiFiControlActivity.closeScreen();
            }
            Log.e("ActivityForExtend", "mExit2");
            if (MainGasActivity.currentActivity != null)
            {
                MainGasActivity.closeScreen();
            }
            if (BLEControlActivity.activity != null)
            {
                BLEControlActivity.closeScreen();
            }
            exitRequested = true;
        }
        Log.e("ActivityForExtend", "mExit");
    }
    /** Marks this screen, by its index in activityClasses, as opened and current. */
    public void markOpened(int pIndex) {
        // pIndex is also the new currentScreen, so passing 1 turns both exit paths off again.
        currentScreen = pIndex;
        openedFlags[pIndex] = true;
    }

    // 設定要返回[MainChoseActivity]的流程
    public void returnToMainChose() {
        if (currentScreen != 1) {
            Log.e("ActivityForExtend", "mExit1");
            // sensorSeen is cleared and the Wi-Fi screen closed only when one of the two sensor
            // counts equals BleExtras.channelCount; in every other case the chooser is simply
            // brought back.
            if (ProtocolState.sensorCount == BleExtras.channelCount
                    || BLEControlActivity.receivedSensorCount == BleExtras.channelCount) {
                Arrays.fill(ProtocolState.sensorSeen, false);
                Log.d("ActivityForExtend", "Multi Close:" + ProtocolState.sensorCount);
                if (WiFiControlActivity.currentActivity != null) {
                    WiFiControlActivity.closeScreen();
                }
                Log.e("ActivityForExtend", "mExit2");
            }
            Intent intent = new Intent(getApplicationContext(), activityClasses[1]);
            // CLEAR_TOP finishes the activities above an existing MainChoseActivity in its task.
            // NEW_TASK is needed because the start uses the application context rather than an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            exitRequested = true;
        }
    }

    @Override
    protected void onCreate( Bundle pSavedInstanceState ) {
        super.onCreate(pSavedInstanceState);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 沈浸式全螢幕模式
        // A window feature can only be requested before content is set, so a subclass must call
        // setContentView after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 隱藏標題
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持螢幕動作
    }

    @Override
    public boolean onKeyDown( int pKeyCode, KeyEvent pEvent )
    {
        if (pKeyCode == KeyEvent.KEYCODE_BACK)
        {
            this.confirmExit();
            // super is skipped for Back, so the key does not close the screen; the dialog alone
            // decides what happens.
            return false;
        }
        return super.onKeyDown(pKeyCode, pEvent);
    }

    @Override
    public boolean onTouchEvent( MotionEvent pEvent )
    {
        switch (pEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                this.saveTouchOrigin(pEvent.getX(), pEvent.getY());
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                this.detectSwipe(pEvent.getX(), pEvent.getY());
                break;
            }
        }
        // Both tracked actions still fall through to the default handling, and its result is
        // returned unchanged.
        return super.onTouchEvent(pEvent);
    }
}
