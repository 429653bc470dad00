/*
 * Starts DeskService on any broadcast it receives, but only when the boolean preference
 * "autoStart" in the default shared preferences is true.
 */
package pkg.android.topbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver
{


    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to false, so nothing is started until the user has turned it on.
        boolean isAutoStartEnabled = mSettings.getBoolean("autoStart", false);
        if(isAutoStartEnabled) {
            Intent service = new Intent(context, DeskService.class);
            context.startService(service);
            Log.i("BootBroadcastReceiver", "Start Service On Booting");
        }
    }
}
