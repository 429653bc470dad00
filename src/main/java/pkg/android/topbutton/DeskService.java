/*
 * Runs a foreground service that shows a draggable floating icon in a phone-type overlay window,
 * and tapping the icon opens the still-image camera. onCreate fetches system services and the
 * default preferences. Each start command then reads the shake and auto-hide flags and calls
 * createIcon, which builds the view and its window parameters from the stored transparency, size
 * and position. The touch listener moves the window during a drag and saves where it was dropped.
 * With shake control on, a shake toggles the icon through addIcon and delIcon, and auto-hide posts
 * mHideIcon on mHandler. mIsIconShow records whether the view is attached, so window additions and
 * removals stay paired.
 */
package pkg.android.topbutton;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.Toast;

import app.altelio.topcamera.R;

public class DeskService extends Service
{
    WindowManager mWm = null;
    WindowManager.LayoutParams mParams = null;
    ImageView mCoreButton = null;
    private Handler mHandler = null;
    /**
     * True only while mCoreButton is attached to the window manager; every add and remove path
     * checks or updates it.
     */
    private boolean mIsIconShow = false;
    /**
     * Zero means no shake has been accepted yet, so the first shake always passes the debounce.
     */
    private long lastShakeTime =  0;
    private final static int SHAKE_INTERVAL_TIME = 1000;
    private boolean isShakeControl = false;
    private boolean isAutoHide = false;
    private final static int HIDE_DELAY_TIME = 1000 * 15;
    private static final int mNotifyID = 1126;
    public final static String IS_ICON_SHOW = "IsIconShow";
    private ShakeListener shakeListener = null;
    private ActivityManager mActivityManager;
    private String mSettingActName;
    private String mThisPackageName;
    public SharedPreferences mSettings;

    @Override
    public IBinder onBind(Intent intent) {
            return null;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        Log.i("onStartCommand", "Start Service...");
        Intent intentSetting = new Intent(DeskService.this, SettingActivity.class);
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendIntent = PendingIntent.getActivity(DeskService.this, 0, intentSetting, 0);
        Notification notice = new Notification(R.drawable.app, getResources().getString(R.string.app_name), System.currentTimeMillis());
        notice.setLatestEventInfo(DeskService.this, getResources().getString(R.string.app_name), getResources().getString(R.string.settings_title), pendIntent);
        notice.flags |= Notification.FLAG_NO_CLEAR;

        // Promotes the service to the foreground with a persistent notification; tapping it
        // reopens SettingActivity, with the clear-top and single-top flags reusing an existing
        // instance.
        startForeground(mNotifyID, notice);
        // The flags are reread on every start command, so a restart from SettingActivity picks up
        // changed settings.
        isShakeControl = mSettings.getBoolean(SettingActivity.KEY_SHAKE_CONTROL, false);
        isAutoHide = mSettings.getBoolean(SettingActivity.KEY_AUTO_HIDE, false);
        // The null check keeps repeated start commands from creating a second listener.
        if ((isShakeControl) && (shakeListener == null)) {
            shakeListener = new ShakeListener(this);
            shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
                @Override
                public void onShake() {
                    long currentShakeTime = System.currentTimeMillis();
                    // Debounce: shakes at 0 ms, 600 ms and 1200 ms after the first accepted one
                    // give accept, ignore, accept, because 600 is below the 1000 ms interval and
                    // 1200 is not.
                    if (lastShakeTime != 0 && (currentShakeTime - lastShakeTime < SHAKE_INTERVAL_TIME)) {
                        return;
                    }
                    lastShakeTime = currentShakeTime;
                    shakeControl();
                }
            });
        }

        createIcon();
        return super.onStartCommand(intent, flags, startId);
    }

    private void createIcon() {
        // Guard so that a second start command does not attach a second copy of the icon.
        if (!mIsIconShow) {
            mWm = (WindowManager) getSystemService(WINDOW_SERVICE);

            mCoreButton = new ImageView(this);
            mCoreButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon));

            mParams = new WindowManager.LayoutParams();
            // An overlay above other apps. NOT_TOUCH_MODAL passes touches outside the icon to the
            // windows behind it, and NOT_FOCUSABLE keeps key input away from it.
            mParams.type = LayoutParams.TYPE_PHONE;
            mParams.format = PixelFormat.RGBA_8888;
            mParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
            mParams.gravity = Gravity.TOP | Gravity.LEFT;

            // 透明度
            boolean isTransparent = mSettings.getBoolean(SettingActivity.KEY_TRANSPARENT, false);
            if (isTransparent) {
                mParams.alpha = 0.3f;
            } else {
                mParams.alpha = 0.8f;
            }
            // 图标大小
            String[] sizeIconList = getResources().getStringArray(R.array.entriesvalue_list_preference);
            // Index 1 is the default when nothing is stored, giving 96x96. Index 2 gives 72x72,
            // and any other stored value gives 128x128.
            String sizeIcon = mSettings.getString(SettingActivity.KEY_ICON_SIZE, sizeIconList[1]);
            if (sizeIcon.equals(sizeIconList[2])) {
                mParams.width = 72;
                mParams.height = 72;
            } else if (sizeIcon.equals(sizeIconList[1])) {
                mParams.width = 96;
                mParams.height = 96;
            } else {
                mParams.width = 128;
                mParams.height = 128;
            }
            // 图标位置
            int positionIconX = mSettings.getInt(SettingActivity.KEY_ICON_POSITION_X, 0);
            int positionIconY = mSettings.getInt(SettingActivity.KEY_ICON_POSITION_Y, 0);
            Log.d("positionIconX", "positionIconX:" + positionIconX);
            mParams.x = positionIconX;
            mParams.y = positionIconY;

            mCoreButton.setOnTouchListener(new View.OnTouchListener() {

                // temp holds the press point inside the view and tempRaw the press point on
                // screen, both kept across events by this listener instance.
                float[] temp = { 0f, 0f };
                float[] tempRaw = { 0f, 0f };
                int finalX=0;
                int finalY=0;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int eventaction = event.getAction();

                    switch (eventaction) {
                        case MotionEvent.ACTION_DOWN:
                            temp[0] = event.getX();
                            temp[1] = event.getY();
                            tempRaw[0] = event.getRawX();
                            tempRaw[1] = event.getRawY();

                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The window origin is the finger's screen point minus the press
                            // offset. For example, raw (300,500) with offset (40,30) gives
                            // (260,470), and refreshView then adjusts y for the status bar.
                            finalX = (int) (event.getRawX()-temp[0]);
                            finalY = (int) (event.getRawY()-temp[1]);
                            refreshView(finalX, finalY);
                            break;
                        case MotionEvent.ACTION_UP:
                            // A release less than one pixel on screen from the press point counts as
                            // a tap; otherwise the last dragged position is stored. Screen points are
                            // compared because the window follows the finger during a drag.
                            if (Math.abs((int)(event.getRawX() - tempRaw[0])) < 1 && Math.abs((int)(event.getRawY() - tempRaw[1])) < 1) {
                                launchCamera();
                            }else {
                                SharedPreferences.Editor editor = mSettings.edit();
                                editor.putInt(SettingActivity.KEY_ICON_POSITION_X, finalX);
                                editor.putInt(SettingActivity.KEY_ICON_POSITION_Y, finalY);
                                editor.commit();
                            }
                            break;

                    }

                    // Consuming every event keeps the MOVE and UP events of the gesture coming to
                    // this listener.
                    return true;
                }
            });

            // The top activity of the most recent task. With shake control on, the icon appears at
            // start only while the settings screen is in front; otherwise it waits for a shake.
            String startActivityName = mActivityManager.getRunningTasks(1).get(0).topActivity.getClassName();
            if( !isShakeControl || startActivityName.equals(mSettingActName)) {
                mWm.addView(mCoreButton, mParams);
                mIsIconShow = true;
                if (isShakeControl && isAutoHide) {
                    // With auto-hide on, the icon is removed 15 seconds after it appears unless
                    // delIcon runs first.
                    mHandler.postDelayed(mHideIcon, HIDE_DELAY_TIME);
                }
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so the delayed hide runs on the thread that called onCreate, the one that
        // owns the overlay view.
        mHandler = new Handler();
        mActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        mSettingActName = SettingActivity.class.getName();
        mThisPackageName = getPackageName();
        // Preferences must be loaded here, before onStartCommand and createIcon read them.
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private Runnable mHideIcon = new Runnable() {

        @Override
        public void run() {
            delIcon();
        }
    };

    /**
     * Each accepted shake flips the icon's visibility and vibrates for 200 ms as feedback.
     */
    private void shakeControl() {
        if (mIsIconShow) {
            delIcon();
        } else {
            addIcon();
        }
        Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    private void launchManage() {
        Intent i = new Intent(this, SettingActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void launchCamera() {
        Intent intent = new Intent();
// 调用照相机
        intent.setAction("android.media.action.STILL_IMAGE_CAMERA");
        // A service has no activity task of its own, so starting an activity from it needs
        // NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.launch_camera_error), Toast.LENGTH_LONG).show();
        }
    }

    private void addIcon() {
        if (!mIsIconShow) {
            // Reuses the view and parameters built by createIcon, which assigns mWm and
            // mCoreButton even when it does not attach the icon.
            mWm.addView(mCoreButton, mParams);
            mIsIconShow = true;
            if (isShakeControl && isAutoHide) {
                mHandler.postDelayed(mHideIcon, HIDE_DELAY_TIME);
            }
        }
    }

    private void delIcon() {
        // Exceptions from removeView are logged and swallowed, so a failed removal leaves
        // mIsIconShow unchanged.
        try {
            if (mIsIconShow) {
                mWm.removeView(mCoreButton);
                mIsIconShow = false;
                // A hide still pending would otherwise cut the next showing short.
                mHandler.removeCallbacks(mHideIcon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("onDestroy", "Destroy Service");
        // Shutdown releases the shake listener, detaches the icon and drops any pending hide, so
        // nothing outlives the service.
        if (shakeListener != null) {
            shakeListener.stop();
        }
        if (mIsIconShow && mCoreButton != null) {
            try {
                mWm.removeView(mCoreButton);
                mIsIconShow = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if(mHandler != null && mHideIcon != null){
            mHandler.removeCallbacks(mHideIcon);
        }
        super.onDestroy();
    }

    private void restartSelf() {
        this.stopSelf();
        Intent i = new Intent(this, DeskService.class);
        this.startService(i);
    }

    /**
     * Zero means the status bar height has not been measured yet; refreshView measures it on first
     * use.
     */
    private int statusBarHeight;

    public void refreshView(int x, int y) {
        /**
         * 状态栏高度：
         * 如果不获取状态栏高度，那么拖出去的时候，有负偏移出现，取出通知栏高度，作为负偏移总值
         */
        if (statusBarHeight == 0) {
            View rootView = mCoreButton.getRootView();
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            statusBarHeight = r.top;
        }

        mParams.x = x;
        // For example, a computed y of 470 with a status bar height of 50 places the window at
        // 420.
        mParams.y = y - statusBarHeight;
        refresh();

    }

    /**
     * Updates the window while it is attached and attaches it otherwise, so a drag can bring back
     * an icon that had been removed.
     */
    private void refresh() {
        if(mIsIconShow){
            mWm.updateViewLayout(mCoreButton, mParams);
        }else{
            mWm.addView(mCoreButton, mParams);
            mIsIconShow = true;
        }
    }

}
