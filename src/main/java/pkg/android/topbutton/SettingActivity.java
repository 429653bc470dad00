/*
 * Shows the settings screen loaded from XML, listens for its preference changes and for clicks on
 * the stop item. It restarts DeskService when it opens and after any setting change except the
 * icon position keys, so the service rebuilds its icon from the new values. Clicking the stop item
 * stops the service and closes the screen.
 */
package pkg.android.topbutton;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import app.altelio.topcamera.R;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    public static final String KEY_AUTO_HIDE = "isAutoHide";
    public static final String KEY_ICON_SIZE = "size";
    public static final String KEY_SHAKE_CONTROL = "isShakeControl";
    public static final String KEY_STOP_SERVICE = "stop_service";
    public static final String KEY_ICON_POSITION_X = "ICON_POSITION_X";
    public static final String KEY_ICON_POSITION_Y = "ICON_POSITION_Y";
    public static final String KEY_TRANSPARENT = "isTransparent";
    Preference stopService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefer);

        setTitle(R.string.settings_title);

        // Assumes the XML contains a preference with the key stop_service; findPreference returns
        // null if it is absent.
        stopService = findPreference(KEY_STOP_SERVICE);
        stopService.setOnPreferenceClickListener(this);
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        ReStartService();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // DeskService writes the position keys itself after a drag, so excluding them stops a drag
        // from restarting the service while this screen is open.
        if ((!key.equals(KEY_ICON_POSITION_X))
                && (!key.equals(KEY_ICON_POSITION_Y))) {
            ReStartService();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Always returns true, so every click counts as handled; only the stop item has an effect.
        if (preference.getKey().equals(KEY_STOP_SERVICE)) {
            Intent i = new Intent(SettingActivity.this, DeskService.class);
            stopService(i);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.stopPrompt),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
        return true;
    }

    protected void ReStartService() {
        Intent i = new Intent(SettingActivity.this, DeskService.class);
        // Stopping first destroys the running instance, which removes its icon; the fresh instance
        // then rereads every setting in onCreate and onStartCommand.
        stopService(i);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(i);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the preferences stop calling this activity
        // after it is destroyed.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

}
