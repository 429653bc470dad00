/*
 * Robolectric tests that start from the launcher entry, the settings screen and system broadcasts,
 * and check when the floating-button service is started or stopped. Every check reads the shadow
 * application's queues of started and stopped service intents, so a test must drain what earlier
 * steps queued before it asserts. Opening the settings screen queues a stop and a start of its
 * own, and openSettings removes them first. Broadcasts are delivered on the main looper, so the
 * helper runs that looper before returning.
 */
package pkg.android.topbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.altelio.topcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the receivers, as the manifest joins them to the app. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * An empty queue hands back null, which fails here, so each call also proves that one intent
     * was queued and that it names DeskService.
     */
    private static void assertService(Intent intent) {
        assertNotNull(intent);
        assertEquals(DeskService.class.getName(), intent.getComponent().getClassName());
    }

    private SettingActivity openSettings() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Drops the restart that opening the screen makes.
        shadowApp.getNextStoppedService();
        // Only the head of the stopped queue is taken off, but the started queue is emptied whole,
        // so later null checks see only what the test itself causes.
        shadowApp.clearStartedServices();
        return activity;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // sendBroadcast only queues the delivery; idling the main looper runs the receivers, so
        // the caller can assert at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensSettingsAndStartsService() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();

        assertEquals(app.getString(R.string.settings_title), activity.getTitle().toString());
        // The keys are plain strings, so a key renamed in the preference screen fails with that
        // key as the message.
        for (String key : new String[] {"size", "isTransparent", "isShakeControl", "isAutoHide", "autoStart", "stop_service"}) {
            assertNotNull(key, activity.findPreference(key));
        }
        // A stop followed by a start is the restart that openSettings relies on and discards.
        assertService(shadowApp.getNextStoppedService());
        assertService(shadowApp.getNextStartedService());
    }

    @Test
    public void changedSettingRestartsService() {
        openSettings();
        // The test asserts right after commit with no looper idle, so the restart has to follow
        // the write directly.
        prefs.edit().putBoolean(SettingActivity.KEY_TRANSPARENT, true).commit();
        assertService(shadowApp.getNextStoppedService());
        assertService(shadowApp.getNextStartedService());
    }

    @Test
    public void stopServiceStopsItPromptsAndClosesScreen() {
        SettingActivity activity = openSettings();
        activity.findPreference(SettingActivity.KEY_STOP_SERVICE).performClick(activity.getPreferenceScreen());

        assertService(shadowApp.getNextStoppedService());
        // Stopping must not queue a fresh start, unlike the restart that follows a changed
        // setting.
        assertNull(shadowApp.getNextStartedService());
        assertEquals(app.getString(R.string.stopPrompt), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootStartsServiceOnlyWithAutoStart() {
        // autoStart has never been written here, so boot must start nothing.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowApp.getNextStartedService());

        prefs.edit().putBoolean("autoStart", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertService(shadowApp.getNextStartedService());
    }

    @Test
    public void unlockStartsServiceAndOtherActionsAreIgnored() {
        broadcast(Intent.ACTION_USER_PRESENT);
        assertService(shadowApp.getNextStartedService());

        // Calling onReceive directly with another action tests the receiver's own action check,
        // with no intent filter in the way.
        new ScreenBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowApp.getNextStartedService());
    }
}
