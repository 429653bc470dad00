/*
 * Starts DeskService when the user unlocks the device (ACTION_USER_PRESENT) and ignores other
 * actions; a running service simply receives another start command.
 */
package pkg.android.topbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenBroadcastReceiver extends BroadcastReceiver
{

    @Override public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            Intent service = new Intent(context, DeskService.class);
            context.startService(service);
            Log.d("ScreenBroadcastReceiver", "startService");
        }
    }
}
