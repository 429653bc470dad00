/*
 * Robolectric tests of the floating-button service: its foreground notification, the button's
 * size, alpha and saved position, tap and drag handling, accelerometer shakes that show or hide
 * the button, auto-hide timing and teardown. Before each test, setUp installs a shadow
 * accelerometer and a fake top task. start() then creates the service and delivers one start
 * command. Helpers find the button in the shadow window manager, send touches in screen
 * coordinates and push accelerometer readings straight to the registered listeners. Timed
 * behaviour is driven by idling the main looper.
 */
package pkg.android.topbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.altelio.topcamera.R;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The floating button's service; the app's clock follows the looper's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "pkg.android.topbutton")
public class DeskServiceTest {
    /**
     * A reading of (0, 0, G) is a phone lying flat and still.
     */
    private static final float G = SensorManager.GRAVITY_EARTH;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
    private Sensor accelerometer;

    @Before
    public void setUp() {
        // Without this sensor, getDefaultSensor returns null and ShakeListener registers nothing,
        // so no shake could ever arrive.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // A top activity other than the settings screen; the auto-hide tests replace it.
        setTopActivity("com.example.Home");
    }

    private void setTopActivity(String className) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, className);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    private ServiceController<DeskService> start() {
        // No destroy happens here, so a test that starts the service twice destroys the first
        // controller in between.
        return Robolectric.buildService(DeskService.class, new Intent(app, DeskService.class)).create().startCommand(0, 1);
    }

    /** The button in the window manager, or null when it is not shown. */
    private ImageView button() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The first ImageView is taken as the button; null means it is hidden or removed.
        for (View view : windows.getViews()) {
            if (view instanceof ImageView) {
                return (ImageView) view;
            }
        }
        return null;
    }

    private WindowManager.LayoutParams buttonParams() {
        return (WindowManager.LayoutParams) button().getLayoutParams();
    }

    /** A touch at a screen point; the view gets it relative to where its window now stands. */
    private void touch(View view, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        // obtain sets both raw and local coordinates to the screen point; setLocation shifts only
        // the local ones, so after the window moved to x = 100 a raw 110 arrives as local 10.
        event.setLocation(rawX - buttonParams().x, rawY - buttonParams().y);
        view.dispatchTouchEvent(event);
    }

    private void accelerate(float x, float y, float z) {
        // Listeners are called synchronously, so the effect of a reading can be checked on the
        // next line.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
    }

    /** A phone at rest is jerked sideways and back. */
    private void shake() {
        accelerate(0, 0, G);
        // Going to 25 and back changes the reading by 25 each time, above the 15 threshold, so one
        // shake() fires onShake twice in the same instant; tests that expect a single toggle
        // depend on the once-per-second limit.
        accelerate(25, 0, G);
        accelerate(0, 0, G);
    }

    private long vibration() {
        return shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startShowsNotificationAndButton() {
        DeskService service = start().get();

        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.app, notice.icon);
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
        // With no settings stored, the button is expected to be 96 px with alpha 0.8.
        assertEquals(96, buttonParams().width);
        assertEquals(0.8f, buttonParams().alpha, 0.001f);
    }

    @Test
    public void sizeAndTransparencyFollowSettings() {
        // "small" is expected to give 72 px and transparency an alpha of 0.3; "big" later gives
        // 128 px.
        prefs.edit().putString(SettingActivity.KEY_ICON_SIZE, "small").putBoolean(SettingActivity.KEY_TRANSPARENT, true).commit();
        ServiceController<DeskService> controller = start();
        assertEquals(72, buttonParams().height);
        assertEquals(0.3f, buttonParams().alpha, 0.001f);
        // Destroying removes the old window, so button() finds the new service's button.
        controller.destroy();

        prefs.edit().putString(SettingActivity.KEY_ICON_SIZE, "big").commit();
        start();
        assertEquals(128, buttonParams().height);
    }

    @Test
    public void tapOpensCameraOrToastsWithoutOne() {
        start();
        touch(button(), MotionEvent.ACTION_DOWN, 10, 10);
        touch(button(), MotionEvent.ACTION_UP, 10, 10);
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", camera.getAction());
        assertTrue((camera.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // From here startActivity throws when nothing resolves the intent, and the service is
        // expected to show the error toast.
        shadowOf(app).checkActivities(true);
        touch(button(), MotionEvent.ACTION_DOWN, 10, 10);
        touch(button(), MotionEvent.ACTION_UP, 10, 10);
        assertEquals(app.getString(R.string.launch_camera_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragMovesButtonAndStoresPositionWithoutRestart() {
        // With the settings screen open, its reaction to preference changes is active, so the
        // checks below prove that saving the position does not restart the service.
        Robolectric.buildActivity(SettingActivity.class).setup();
        ServiceController<DeskService> controller = start();
        shadowOf(app).getNextStoppedService();
        shadowOf(app).clearStartedServices();

        touch(button(), MotionEvent.ACTION_DOWN, 10, 10);
        // The finger moves by (100, 200) from the down point, and the window is expected to move
        // by the same amount.
        touch(button(), MotionEvent.ACTION_MOVE, 110, 210);
        assertEquals(100, buttonParams().x);
        touch(button(), MotionEvent.ACTION_UP, 110, 210);
        // A drag's ACTION_UP must not count as a tap, so no camera is opened.
        assertNull(shadowOf(app).getNextStartedActivity());

        assertEquals(100, prefs.getInt(SettingActivity.KEY_ICON_POSITION_X, 0));
        assertEquals(200, prefs.getInt(SettingActivity.KEY_ICON_POSITION_Y, 0));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
        controller.destroy();
        start();
        assertEquals(100, buttonParams().x);
        assertEquals(200, buttonParams().y);
    }

    @Test
    public void shakeTogglesButtonAtMostOncePerSecond() {
        prefs.edit().putBoolean(SettingActivity.KEY_SHAKE_CONTROL, true).commit();
        start();
        // With shake control on, the button starts hidden.
        assertNull(button());

        shake();
        assertNotNull(button());
        // The toggle is expected to vibrate for 200 ms.
        assertEquals(200, vibration());
        // The second shake comes 500 ms after the first and is ignored; the third comes 1100 ms
        // after it and hides the button.
        idleFor(500);
        shake();
        assertNotNull(button());
        idleFor(600);
        shake();
        assertNull(button());
    }

    @Test
    public void phoneAtRestGivesNoShake() {
        prefs.edit().putBoolean(SettingActivity.KEY_SHAKE_CONTROL, true).commit();
        start();
        for (int i = 0; i < 5; i++) {
            // Each reading differs from the previous one by 0.1, far below the threshold of 15.
            accelerate(0.1f * i, 0, G);
        }
        assertNull(button());
        assertEquals(0, vibration());
    }

    @Test
    public void autoHideRemovesButtonShownUnderSettings() {
        prefs.edit().putBoolean(SettingActivity.KEY_SHAKE_CONTROL, true).putBoolean(SettingActivity.KEY_AUTO_HIDE, true).commit();
        setTopActivity(SettingActivity.class.getName());
        start();
        // With the settings screen on top, the button is shown even with shake control on, is
        // still there at 14.9 s and is gone by 15.1 s.
        idleFor(14900);
        assertNotNull(button());
        idleFor(200);
        assertNull(button());
    }

    @Test
    public void teardownRemovesButtonStopsShakeAndCancelsAutoHide() {
        prefs.edit().putBoolean(SettingActivity.KEY_SHAKE_CONTROL, true).putBoolean(SettingActivity.KEY_AUTO_HIDE, true).commit();
        setTopActivity(SettingActivity.class.getName());
        ServiceController<DeskService> controller = start();
        // ShakeListener registered because the accelerometer exists.
        assertFalse(sensors.getListeners().isEmpty());

        controller.destroy();
        assertNull(button());
        assertTrue(sensors.getListeners().isEmpty());
        // A next scheduled time of zero means the looper holds no pending task, so destroy also
        // removed the auto-hide callback.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
