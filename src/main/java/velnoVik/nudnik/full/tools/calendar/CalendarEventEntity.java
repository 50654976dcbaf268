package velnoVik.nudnik.full.tools.calendar;

import velnoVik.nudnik.full.persistence.VelnoVikDaoField;
import velnoVik.nudnik.full.persistence.DaoEntity;
import velnoVik.nudnik.full.tools.NudnikTools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

/**
 * Class for calendar reminder object
 */
public class CalendarEventEntity extends DaoEntity
{
	// database fields & class members

	@VelnoVikDaoField
	public Integer eventID;

	@VelnoVikDaoField
	public String title;

	@VelnoVikDaoField
	public Long eventBegin;

	@VelnoVikDaoField
	public Long eventEnd;

	@VelnoVikDaoField
	public Integer eventReminderMinutes;

	@VelnoVikDaoField
	public String eventDesc;

	@VelnoVikDaoField
	public Integer eventCalendarId;

	@VelnoVikDaoField
	public String eventLocation;

	/**
	 * Epoch milliseconds; 0 is read as "not set" by isAlarmPassedTimeLimit.
	 */
	@VelnoVikDaoField
	public Long alarmStartTime; //this should be absolute time inc. snooze

	@VelnoVikDaoField
	public Boolean snooze;
	
	public CalendarEventEntity()
	{
	}

	/**
	 * The context parameter is not read here; the alarm time is derived only from the event
	 * fields.
	 */
	public CalendarEventEntity(int aID, String aTitle, Long aEventBegin, Long aEventEnd, int aEventReminderMinutes, String aEventDesc, int aEventCalendarId, String aEventLocation,
			Context context)
	{
		eventID = aID;
		title = aTitle;
		eventBegin = aEventBegin;
		eventEnd = aEventEnd;
		eventReminderMinutes = aEventReminderMinutes;
		eventDesc = aEventDesc;
		eventCalendarId = aEventCalendarId;
		eventLocation = aEventLocation;
		// Must come after eventBegin and eventReminderMinutes are assigned, since the reminder
		// time is computed from them. Example: begin 10:00 with 15 reminder minutes gives 09:45.
		alarmStartTime = getAbsoluteReminderTime().getTime();
		snooze = false;
	}
	
	/**
	 * checks if alarm start time passed the time limit ({@link NudnikTools#getMaxRepeatingAlarmTime(Context)})<br>
	 * if an alarm started after a limited period of time - stop it!<br>
	 * @param context - application context 
	 * @return true if time passed, false if not.
	 */
	public Boolean isAlarmPassedTimeLimit(Context context) {
		
		long now = Calendar.getInstance().getTimeInMillis();
		
		// A zero start time, the default when the key is missing from prefs or extras, is never
		// over the limit.
		if(alarmStartTime == 0) {
			return false;
		}
		else {
			// The elapsed milliseconds since the alarm started are compared directly with the
			// configured maximum.
			if (now - alarmStartTime > NudnikTools.getMaxRepeatingAlarmTime(context))
				return true;
			else
				return false;
			
		}
	}

	public Boolean isReminderStarted()
	{
		Long now = new Date().getTime();
		
		// Inclusive: a reminder whose time equals now already counts as started.
		if (getAbsoluteReminderTime().getTime() <= now)
			return true;
		else
			return false;

	}
	
	public Boolean isEventStarted()
	{
		Long now = new Date().getTime();
		
		if (eventBegin <= now)
			return true;
		else
			return false;

	}
	
	public Boolean isEventFinished()
	{
		Long now = new Date().getTime();
		
		// Strict: an event ending exactly now is not yet finished, while isEventStarted counts an
		// equal begin time as started.
		if (eventEnd < now)
			return true;
		else
			return false;

	}

	/**
	 * create intent and send the object data as extras.<br>
	 * 
	 * @param context application context
	 * @param aClass class to send to
	 * @return ready to set intent
	 */
	public Intent sendReminderToIntent(Context context, Class<?> aClass)
	{
		Intent intent = sendReminderToIntentNoFlags(context, aClass);
		// NEW_TASK is needed to start an activity from a non-activity context, such as a receiver
		// or service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		return intent;
	}

	/**
	 * create intent and send the object data as extras, without flags.<br>
	 * 
	 * @param context application context
	 * @param aClass class to send to
	 * @return ready to set intent
	 */
	public Intent sendReminderToIntentNoFlags(Context context, Class<?> aClass)
	{
		Intent intent = new Intent(context, aClass);
		// The numeric casts unbox the fields, so eventID, eventBegin, eventEnd,
		// eventReminderMinutes, eventCalendarId and alarmStartTime must all be non-null.
		intent.putExtra(NudnikTools.CURRENT_REMINDER_ID, (int) eventID);
		intent.putExtra(NudnikTools.CURRENT_REMINDER_TITLE, title);
		intent.putExtra(NudnikTools.CURRENT_REMINDER_BEGIN, (long) eventBegin);
		intent.putExtra(NudnikTools.CURRENT_REMINDER_END, (long) eventEnd);
		intent.putExtra(NudnikTools.CURRENT_REMINDER_REMIND, (int) eventReminderMinutes);
		intent.putExtra(NudnikTools.CURRENT_REMINDER_DESC, eventDesc);
		intent.putExtra(NudnikTools.CURRENT_REMINDER_CALENDAR_ID, (int) eventCalendarId);
		intent.putExtra(NudnikTools.CURRENT_REMINDER_LOCATION, eventLocation);
		intent.putExtra(NudnikTools.CURRENT_REMINDER_ALARM_START_TIME, (long) alarmStartTime);
		intent.putExtra(NudnikTools.CURRENT_REMINDER_SNOOZE, snooze);
		intent.setData(Uri.parse("foobar://" + eventID + alarmStartTime)); //just to prevent Android "filter equal" matching
		
		return intent;
	}

	/**
	 * save calendar reminder object to shared preferences
	 * 
	 * @param context application context
	 */
	public void saveReminder(Context context)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = context.getSharedPreferences(NudnikTools.PREFS_NAME, Context.MODE_PRIVATE);
		// Prefs hold a single current reminder; saving overwrites whatever reminder was stored
		// before.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(NudnikTools.CURRENT_REMINDER_ID, eventID);
		editor.putString(NudnikTools.CURRENT_REMINDER_TITLE, title);
		editor.putLong(NudnikTools.CURRENT_REMINDER_BEGIN, eventBegin);
		editor.putLong(NudnikTools.CURRENT_REMINDER_END, eventEnd);
		editor.putInt(NudnikTools.CURRENT_REMINDER_REMIND, eventReminderMinutes);
		editor.putString(NudnikTools.CURRENT_REMINDER_DESC, eventDesc);
		editor.putInt(NudnikTools.CURRENT_REMINDER_CALENDAR_ID, eventCalendarId);
		editor.putString(NudnikTools.CURRENT_REMINDER_LOCATION, eventLocation);
		editor.putLong(NudnikTools.CURRENT_REMINDER_ALARM_START_TIME, alarmStartTime);
		editor.putBoolean(NudnikTools.CURRENT_REMINDER_SNOOZE, snooze);
		
		// Commit the edits!
		editor.commit();
	}

	/**
	 * set calendar object data from intent Bundle
	 * 
	 * @param extras - intent to reminder calendar object data
	 */
	public void loadReminderFromIntent(Bundle extras)
	{
		// Null extras leave every field unchanged.
		if (extras != null)
		{
			// Missing keys give 0 for numbers, null for strings and false for snooze.
			eventID = extras.getInt(NudnikTools.CURRENT_REMINDER_ID, 0);
			title = extras.getString(NudnikTools.CURRENT_REMINDER_TITLE);
			eventBegin = extras.getLong(NudnikTools.CURRENT_REMINDER_BEGIN, 0);
			eventEnd = extras.getLong(NudnikTools.CURRENT_REMINDER_END, 0);
			eventReminderMinutes = extras.getInt(NudnikTools.CURRENT_REMINDER_REMIND, 0);
			eventDesc = extras.getString(NudnikTools.CURRENT_REMINDER_DESC);
			eventCalendarId = extras.getInt(NudnikTools.CURRENT_REMINDER_CALENDAR_ID, 0);
			eventLocation = extras.getString(NudnikTools.CURRENT_REMINDER_LOCATION);
			alarmStartTime = extras.getLong(NudnikTools.CURRENT_REMINDER_ALARM_START_TIME, 0);
			snooze = extras.getBoolean(NudnikTools.CURRENT_REMINDER_SNOOZE, false);
		}
	}

	/**
	 * set calendar object data from shared preferences
	 * 
	 * @param context application context
	 */
	public void loadReminder(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(NudnikTools.PREFS_NAME, Context.MODE_PRIVATE);
		// Prefs defaults are -1 and "" here, unlike the intent loader, but alarmStartTime still
		// defaults to 0.
		eventID = settings.getInt(NudnikTools.CURRENT_REMINDER_ID, -1);
		title = settings.getString(NudnikTools.CURRENT_REMINDER_TITLE, "");
		eventBegin = settings.getLong(NudnikTools.CURRENT_REMINDER_BEGIN, -1);
		eventEnd = settings.getLong(NudnikTools.CURRENT_REMINDER_END, -1);
		eventReminderMinutes = settings.getInt(NudnikTools.CURRENT_REMINDER_REMIND, -1);
		eventDesc = settings.getString(NudnikTools.CURRENT_REMINDER_DESC, "");
		eventCalendarId = settings.getInt(NudnikTools.CURRENT_REMINDER_CALENDAR_ID, -1);
		eventLocation = settings.getString(NudnikTools.CURRENT_REMINDER_LOCATION, "");
		alarmStartTime = settings.getLong(NudnikTools.CURRENT_REMINDER_ALARM_START_TIME, 0);
		snooze = settings.getBoolean(NudnikTools.CURRENT_REMINDER_SNOOZE, false);
	}

	/**
	 * sets snooze to alarm object, for <i>snoozeFor</i> minutes<br>
	 * <b>note:</b> this function does not update the entity in db, it assumes the reminder is in the database 
	 * 
	 * @param snoozeFor time in minutes
	 * @param context application context
	 */
	public void setSnooze(int snoozeFor, Context context)
	{
		// 60000L keeps the product in long arithmetic. Example: snoozeFor 5 gives now + 300000 ms.
		long reminderTime = Calendar.getInstance().getTimeInMillis()
				+ (snoozeFor * 60000L);
		// StartupService reschedules only entities whose stored snooze flag is true, so the flag
		// must reach the database for the snooze to survive a restart.
		snooze = true;
		NudnikTools.scheduelAlarm(reminderTime, this, context);
	}


	/**
	 * sets snooze to alarm object, to <i>snoozeTo</i> timestamp<br>
	 * <b>note:</b> this function does not update the entity in db, it assumes the reminder is in the database 
	 * 
	 * @param snoozeTo absolute time in milliseconds
	 * @param context application context
	 */
	public void setSnooze(long snoozeTo, Context context)
	{
		snooze = true;
		NudnikTools.scheduelAlarm(snoozeTo, this, context);
	}

	public void setEventID(int iD)
	{
		eventID = iD;
	}

	public int getEventID()
	{
		return eventID;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public void setEventBegin(Long aEventBegin)
	{
		eventBegin = aEventBegin;
	}

	public Long getEventBegin()
	{
		return eventBegin;
	}

	public void setEventReminderMinutes(int eventReminderMinutes)
	{
		this.eventReminderMinutes = eventReminderMinutes;
	}

	public int getEventReminderMinutes()
	{
		return eventReminderMinutes;
	}

	/**
	 * check if this calendar object 's reminder time is after calE2 reminder time
	 * 
	 * @param calE2 - calendar event to compare with
	 * @return true if this object reminder time is later than calE2's reminder time, false otherwise
	 */
	public Boolean isAfter(CalendarEventEntity calE2)
	{
		// Compares the reminder times computed from eventBegin and eventReminderMinutes, ignoring
		// any snooze; isAlarmAfter compares the stored alarmStartTime instead.
		Date rTimeE1 = getAbsoluteReminderTime();
		Date rTimeE2 = calE2.getAbsoluteReminderTime();
		return rTimeE1.after(rTimeE2);
	}
	
	/**
	 * check if this calendar object 's reminder time current start time is after calE2 reminder current start time
	 * 
	 * @param calE2 - calendar event to compare with
	 * @return true if this object reminder current start time is later than calE2's reminder  current start time, false otherwise
	 */
	public Boolean isAlarmAfter(CalendarEventEntity calE2)
	{
		Date rTimeE1 = getAbsoluteAlarmStartTime();
		Date rTimeE2 = calE2.getAbsoluteAlarmStartTime();
		return rTimeE1.after(rTimeE2);
	}	

	public Date getAbsoluteReminderTime()
	{
		//get absolute minute when event will occur
		Long eventTime = getEventBegin();
		int reminderTime = getEventReminderMinutes(); //in minutes from event begin
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(eventTime);
		// Calendar.add handles the rollover into the previous hour or day. Example: begin 00:10
		// with 15 reminder minutes gives 23:55 on the day before.
		calendar.add(Calendar.MINUTE, -reminderTime); // negative, will be earlier by reminder
		return calendar.getTime();
	}
	
	public Date getAbsoluteAlarmStartTime()
	{
		//get absolute time when the alarm starts
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(alarmStartTime);
		return calendar.getTime();
	}

	public void setEventEnd(Long aEventEnd)
	{
		eventEnd = aEventEnd;
	}

	public Long getEventEnd()
	{
		return eventEnd;
	}

	public void setEventDesc(String eventDesc)
	{
		this.eventDesc = eventDesc;
	}

	public String getEventDesc()
	{
		return eventDesc;
	}

	public void setEventCalendarId(int eventCalendarId)
	{
		this.eventCalendarId = eventCalendarId;
	}

	public int getEventCalendarId()
	{
		return eventCalendarId;
	}

	public void setEventLocation(String eventLocation)
	{
		this.eventLocation = eventLocation;
	}

	public String getEventLocation()
	{
		return eventLocation;
	}

	public void setAlarmStartTime(long alarmStartTime)
	{
		this.alarmStartTime = alarmStartTime;
	}

	public long getAlarmStartTime()
	{
		return alarmStartTime;
	}

	public void setSnooze(Boolean snooze)
	{
		this.snooze = snooze;
	}

	public Boolean isSnooze()
	{
		return snooze;
	}

}
