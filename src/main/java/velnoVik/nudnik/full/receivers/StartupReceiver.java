/*
 * Handles the boot broadcast by logging it and checking the "eula.accepted" flag in the private
 * "eula" preferences. Only when that flag is true does it clear the stored reminder and start
 * StartupService; otherwise it just logs that the EULA is not accepted.
 */
package velnoVik.nudnik.full.receivers;

import velnoVik.nudnik.full.service.StartupService;
import velnoVik.nudnik.full.tools.NudnikTools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.logging.Level;

/**
 * Each broadcast gets a new receiver instance, so the context field only holds the Context of the
 * current onReceive call.
 */
public class StartupReceiver extends BroadcastReceiver {
	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	Context context;

	@Override
	public void onReceive(Context recContext, Intent intent) {

		context = recContext;
		NudnikTools.logToFile("Boot received","StartupReceiver",Level.INFO,context);
		Log.i(NudnikTools.TAG,"Boot received");


		SharedPreferences eulaPreferences = context.getSharedPreferences(
				PREFERENCES_EULA, Activity.MODE_PRIVATE);
		// Defaults to false, so a device where the agreement was never accepted schedules nothing
		// at boot.
		boolean hasAccepted = eulaPreferences.getBoolean(
				PREFERENCE_EULA_ACCEPTED, false);

		if (hasAccepted) {
			NudnikTools.clearReminder(recContext);
			Intent startupService = new Intent(context, StartupService.class);
			context.startService(startupService);
		}

		else
		{
			NudnikTools.logToFile("EULA not accepted","StartupReceiver",Level.INFO,context);
		}

	}
}
