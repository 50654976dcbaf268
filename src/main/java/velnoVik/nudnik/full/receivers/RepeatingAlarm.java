/*
 * Handles the repeating alarm broadcast the same way as OneShotAlarm, differing only in the log
 * tag. The reminder in the extras is copied into an intent for StandardNotification, which is
 * started for every firing; errors are logged at SEVERE level.
 */
package velnoVik.nudnik.full.receivers;

import velnoVik.nudnik.full.service.StandardNotification;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.logging.Level;

public class RepeatingAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			CalendarEventEntity currentReminder = new CalendarEventEntity();
			currentReminder.loadReminderFromIntent(intent.getExtras());
			Intent notificationIntent = currentReminder
					.sendReminderToIntentNoFlags(context,
							StandardNotification.class);
			context.startService(notificationIntent);

		} catch (Exception e) {
			NudnikTools.logToFile(e.getMessage(), "RepeatingAlarm",
					Level.SEVERE, context);
		}
	}

}
