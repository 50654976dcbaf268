/*
 * Runs one startup pass as soon as it is created, then stops itself. onCreate stores the
 * application context, and setAlarm walks every stored calendar event. Snoozed events are
 * scheduled again at their stored alarm time through setReminder, and the other events have their
 * alarms cancelled and their rows deleted. Last, startEventLookerAlarm starts the repeating
 * EventsLookerAlarm broadcast, whether or not nudnik is on or the database read failed.
 */
package velnoVik.nudnik.full.service;

import velnoVik.nudnik.full.persistence.exceptions.DBException;
import velnoVik.nudnik.full.receivers.EventsLookerAlarm;
import velnoVik.nudnik.full.tools.NudnikContext;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarEventDao;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

/**
 * Sets up the stored reminders again: snoozed events are rescheduled,<br>
 * all other stored events are cancelled and deleted.<br>
 */
public class StartupService extends Service
{

	/**
	 * Application context set in onCreate; every helper reads it, so it must be set before
	 * setAlarm runs.
	 */
	Context context;
	CalendarEventEntity currentCalendarEvent = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind; the service is only ever started.
		return null;
	}

	@Override
	public void onCreate()
	{
		context = this.getApplicationContext();
		NudnikTools.logToFile("stating Startup service", StartupService.class.getSimpleName(), Level.INFO, context);
		// NudnikContext keeps only the first context it is given, so this call takes effect only
		// if nothing set one earlier in the process.
		NudnikContext.setContext(context);
		setAlarm();
		// All the work above runs synchronously in onCreate, so the service stops after a single
		// pass.
		stopSelf(); //stop this service
	}

	private void setAlarm()
	{
		// When nudnik is off, stored events are left untouched, but the event looker alarm below
		// is still started.
		if (NudnikTools.isNudnikOn(context)) {
			
			CalendarEventDao calendarEventDao = new CalendarEventDao();
			try {
				// A DBException here skips the whole loop; the catch below logs it, and the pass
				// still ends by starting the looker alarm.
				ArrayList<CalendarEventEntity> calendarEventEntities = calendarEventDao.getAll();
				// A null list and an empty list are both treated as no events.
				if ((calendarEventEntities != null) && (calendarEventEntities.size() != 0)) {
					int eventsSize = calendarEventEntities.size();
					NudnikTools.logToFile("found " + eventsSize + " events in database", StartupService.class.getSimpleName(), Level.INFO, context);
					for (int j = 0; j < eventsSize; j++) {
						
						if (!calendarEventEntities.get(j).isSnooze()) {
							NudnikTools.logToFile("cancel and delete event: " + calendarEventEntities.get(j).getTitle(), StartupService.class.getSimpleName(), Level.INFO, context);
							NudnikTools.cancelAlarm(context, calendarEventEntities.get(j)); //make sure no alarms still on
							calendarEventDao.deleteEntity(calendarEventEntities.get(j));
						}
						else {
							// For a snoozed event, alarmStartTime already holds the absolute
							// snooze time, so it is reused unchanged.
							setReminder(calendarEventEntities.get(j));
							NudnikTools.logToFile("setting snooze for " + calendarEventEntities.get(j).getTitle(), StartupService.class.getSimpleName(), Level.INFO, context);
						}
						
					}
				}
				else {
					NudnikTools.logToFile("no events found in database", StartupService.class.getSimpleName(), Level.INFO, context);
				}
			}
			catch (DBException e) {
				NudnikTools.logToFile(e.getMessage(), StartupService.class.getSimpleName(), Level.SEVERE, context);
			}
			NudnikTools.logToFile("finished", StartupService.class.getSimpleName(), Level.INFO, context);

		}
		else {
			NudnikTools.logToFile("nudnik is not on", StartupService.class.getSimpleName(), Level.INFO, context);
		}
		startEventLookerAlarm(NudnikTools.EVENT_LOOKER_INTERVAL);
	}

	/**
	 * sets alarm for calendar item
	 * @param eventEntity - calendar event
	 */
	private void setReminder(CalendarEventEntity eventEntity) {
		// The Calendar is used only to format the time for the log line.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(eventEntity.getAlarmStartTime());
		NudnikTools.logToFile("Reminder: " + eventEntity.getTitle() + " is set for " + cal.getTime().toLocaleString(), StartupService.class.getSimpleName(), Level.INFO, context);
		NudnikTools.scheduelAlarm(eventEntity.getAlarmStartTime(), eventEntity, context);
	}

	/**
	 * start the events looker alarm periodically
	 * 
	 * @param interval alarm interval
	 */
	private void startEventLookerAlarm(Long interval)
	{
		Intent intent = new Intent(context, EventsLookerAlarm.class);
		// Request code 0 with an identical intent yields the same PendingIntent on every start, so
		// setRepeating replaces the earlier repeating alarm instead of adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		// We want the alarm to go off now.
		Long now = new Date().getTime();
		// Schedule the alarm!
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first trigger is now, then every interval milliseconds; RTC_WAKEUP wakes the device
		// for each trigger.
		am.setRepeating(AlarmManager.RTC_WAKEUP, now, interval, sender);
	}

}
