/*
 * Picks the upcoming calendar reminders, schedules alarms for them, and then stops. onCreate
 * stores the application context in NudnikContext, runs setAlarm once and calls stopSelf, so each
 * start of the service makes a single pass. setAlarm compares the first event from CalendarRead
 * with the reminder saved by the previous pass. setReminder cancels the pending saved alarm, saves
 * the new reminder and schedules it. setOnGoingToNextReminder posts an ongoing notification about
 * the next event.
 */
package velnoVik.nudnik.full.service;

import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.gui.AlarmController;
import velnoVik.nudnik.full.gui.ShowEvent;
import velnoVik.nudnik.full.tools.NudnikContext;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;
import velnoVik.nudnik.full.tools.calendar.CalendarRead;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

public class EventsLookerService extends Service {
	Context context;
	/**
	 * The reminder saved by the previous pass, loaded in setAlarm. setReminder cancels its alarm
	 * before saving a replacement, but this field is not updated inside the pass.
	 */
	CalendarEventEntity currentCalendarEvent = null; 
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		
		context = getApplicationContext();
		NudnikContext.setContext(context);
		setAlarm();
		
		// All the work happens in onCreate, so the service stops at once. A later startService
		// creates it again and repeats the pass.
		stopSelf();
		
	}
	
	private void setAlarm() {
		
		if(NudnikTools.isNudnikOn(context))
		{

	
			CalendarEventEntity eventEntity, eventEntityNext;

			List<CalendarEventEntity> calendarEventsList = CalendarRead
					.readCalendar(context);

			currentCalendarEvent = new CalendarEventEntity();
			currentCalendarEvent.loadReminder(this);

			// An empty event list schedules and cancels nothing.
			if (calendarEventsList.size() > 0) {
				
				eventEntity = calendarEventsList.get(0);

				// Example: the saved reminder is for event 7 at 10:00 and the calendar now shows
				// event 7 at 10:15. Then this is true, and the alarm is rescheduled.
				boolean sameEventDifferentReminder = currentCalendarEvent.getEventID() == eventEntity.getEventID()
					&& currentCalendarEvent.getAbsoluteReminderTime()
								.getTime() != eventEntity.getAbsoluteReminderTime()
								.getTime();
				
				boolean DifferentEvent = currentCalendarEvent.getEventID() != eventEntity
						.getEventID();

				if (DifferentEvent || sameEventDifferentReminder) {
					
					setReminder(eventEntity);
					// After the loop, i-1 equals the number of following events that were
					// scheduled. Example: if list[1] is not after the first event but list[2] is,
					// list[1] is scheduled, i ends at 2, and the count is 1.
					int i=1;
					if (calendarEventsList.size() > 1) {
						eventEntityNext = calendarEventsList.get(i);						
						while(!eventEntityNext.isAlarmAfter(eventEntity))
						{
							setReminder(eventEntityNext);
							// Stops when the list is used up, so get(i) never reads past the end.
							if (++i == calendarEventsList.size()) break;
							eventEntityNext = calendarEventsList.get(i);
						}

					}
					
					// Passes the count of extra events, which is 0 when only the first event is
					// due.
					if(NudnikTools.ShouldShowUpcomingEvent(context))
					{
						setOnGoingToNextReminder(eventEntity,i-1);
					}

				} else
					if (calendarEventsList.size() > 1) {
						
						// The first event is already scheduled, so only the following events that
						// are not after it get alarms. The ongoing notification is refreshed only
						// if list[1] is one of them.
						int i=1;
						eventEntityNext = calendarEventsList.get(i);
						if(!eventEntityNext.isAlarmAfter(eventEntity)){
							while(!eventEntityNext.isAlarmAfter(eventEntity))
							{
								setReminder(eventEntityNext);
								if (++i == calendarEventsList.size()) break;
								eventEntityNext = calendarEventsList.get(i);
							}
							
							if(NudnikTools.ShouldShowUpcomingEvent(context))
							{
								setOnGoingToNextReminder(eventEntity,i-1);
							}
						}

		
					} 
			}
		}
		else
		{
			NudnikTools.logToFile("nudnik is not on","EventLookerService",Level.INFO,context);
		}

	}


	/**
	 * The log shows getAlarmStartTime, while the alarm is scheduled at getAbsoluteReminderTime.
	 * The saved reminder is cancelled only while its time is still in the future.
	 */
	private void setReminder(CalendarEventEntity eventEntity) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(eventEntity.getAlarmStartTime());
		NudnikTools.logToFile("Reminder: "+eventEntity.getTitle()+" is set for "+cal.getTime().toLocaleString(), "EventLookerService", Level.INFO, context);

		if (currentCalendarEvent.getAbsoluteReminderTime().after(new Date())) {
			NudnikTools.cancelAlarm(context, currentCalendarEvent);
		}

		eventEntity.saveReminder(context);

		NudnikTools.scheduelAlarm(eventEntity.getAbsoluteReminderTime().getTime(),
				eventEntity, context);
	}
	
	
	/**
	 * Posts or replaces the ongoing notification about the next event. numberOfEvents is the count
	 * of extra events due together with it.
	 */
	private void setOnGoingToNextReminder(CalendarEventEntity currentCalendarEventEntity, int numberOfEvents)
	{

		final NotificationManager mNotificationManager;
		PendingIntent contentIntent = null;
		Intent nudnikIntent;
		String text="";
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		NudnikTools.logToFile("Notification for "+currentCalendarEventEntity.getTitle(),"StandardNotification - On Going ",Level.INFO,context);

		String title = context.getString(R.string.ongoing_notification_next_event);
		// Example: with 2 extra events, " (2)" is appended to the title.
		if(numberOfEvents>0)
		{
			title = title+" ("+numberOfEvents+")";
		}
		
		// An event id of -1 leaves the text empty and attaches no content intent.
		if(currentCalendarEventEntity.getEventID()!=-1)
		{

			text = text+currentCalendarEventEntity.getTitle();
			// With extra events, a tap opens AlarmController. Otherwise it opens ShowEvent for
			// this event without resetting its alarm.
			if(numberOfEvents>0)
			{
				nudnikIntent = currentCalendarEventEntity.sendReminderToIntent(this,
						AlarmController.class);
			}
			else
			{
				nudnikIntent = currentCalendarEventEntity.sendReminderToIntent(this,
						ShowEvent.class);
				nudnikIntent.putExtra(ShowEvent.EXTRA_RESET_ALARM, false);
			}

			contentIntent = PendingIntent.getActivity(this, 0, nudnikIntent, 0);
		}


		Notification updateStatusNotification = new Notification(
				R.drawable.nudnik_icon_back, text,
				currentCalendarEventEntity.getEventBegin());

		
		updateStatusNotification.setLatestEventInfo(this, title,
				text, contentIntent);

		// Init LED Notification
		updateStatusNotification.ledOnMS = 0;
		updateStatusNotification.ledOffMS = 0;

		// Set Notification Flags
		updateStatusNotification.flags |= Notification.FLAG_SHOW_LIGHTS;

		// set Notification number
		updateStatusNotification.number = numberOfEvents==0 ? numberOfEvents+1 : numberOfEvents;

		// Init Vibration
		updateStatusNotification.vibrate = new long[1];
		updateStatusNotification.sound = null;

		// FLAG_ONGOING_EVENT keeps the user from clearing this notification.
		updateStatusNotification.flags |= Notification.FLAG_ONGOING_EVENT;

		try {
			// The fixed id -1 makes each pass replace the previous ongoing notification instead of
			// adding another one.
			mNotificationManager.notify(-1, updateStatusNotification);

		}

		catch (Exception e) {
			NudnikTools.logToFile(e.getMessage(), "StandardNotification - On Going", Level.SEVERE, context);
		}
		
	}

	
	

}
