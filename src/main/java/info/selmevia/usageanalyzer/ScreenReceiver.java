/*
 * Reloads preferences on each screen broadcast, then refreshes widgets through BGService on
 * screen-on or notifies MainActivity on screen-off, requesting garbage collection afterwards; any
 * exception is printed and swallowed.
 */
package info.selmevia.usageanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			AppPreferences.getInstance(context).loadPreferences();
			if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
				BGService.updateWidgets(context, false);
				System.gc();
			}
			else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				MainActivity.onScreenOff();
				System.gc();				

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
