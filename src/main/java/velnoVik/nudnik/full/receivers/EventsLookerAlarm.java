/*
 * Reacts to an alarm broadcast by starting EventsLookerService, which rescans the calendar and
 * reschedules reminders. Any exception thrown while starting it is written to the log file at
 * SEVERE level.
 */
package velnoVik.nudnik.full.receivers;

import velnoVik.nudnik.full.service.EventsLookerService;
import velnoVik.nudnik.full.tools.NudnikTools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.logging.Level;

public class EventsLookerAlarm extends BroadcastReceiver {
	Context context;

	@Override
	public void onReceive(Context recContext, Intent intent) {

		// Set before the try block so the catch block can use it for logging.
		context = recContext;
		try {
			Intent EventsLookerServiceIntent = new Intent(context,
					EventsLookerService.class);
			context.startService(EventsLookerServiceIntent);

		} catch (Exception e) {
			NudnikTools.logToFile(e.getMessage(), "EventsLookerAlarm",
					Level.SEVERE, context);
		}

	}
}
