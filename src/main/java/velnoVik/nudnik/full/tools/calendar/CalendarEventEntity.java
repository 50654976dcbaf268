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
		intent.putExtra("CurrentReminderID", (int) eventID);
		intent.putExtra("CurrentReminderTitle", title);
		intent.putExtra("CurrentReminderBegin", (long) eventBegin);
		intent.putExtra("CurrentReminderEnd", (long) eventEnd);
		intent.putExtra("CurrentReminderReminder", (int) eventReminderMinutes);
		intent.putExtra("CurrentReminderDesc", eventDesc);
		intent.putExtra("CurrentReminderCalendarId", (int) eventCalendarId);
		intent.putExtra("CurrentReminderLocation", eventLocation);
		intent.putExtra("AlarmStartTime", (long) alarmStartTime);
		intent.putExtra("CURRENT_REMINDER_SNOOZE", snooze);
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
		SharedPreferences settings = context.getSharedPreferences("PrefsFile", 0);
		// Prefs hold a single current reminder; saving overwrites whatever reminder was stored
		// before.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("CurrentReminderID", (int) eventID);
		editor.putString("CurrentReminderTitle", title);
		editor.putLong("CurrentReminderBegin", (long) eventBegin);
		editor.putLong("CurrentReminderEnd", (long) eventEnd);
		editor.putInt("CurrentReminderReminder", (int) eventReminderMinutes);
		editor.putString("CurrentReminderDesc", eventDesc);
		editor.putInt("CurrentReminderCalendarId", (int) eventCalendarId);
		editor.putString("CurrentReminderLocation", eventLocation);
		editor.putLong("AlarmStartTime", alarmStartTime);
		editor.putBoolean("CURRENT_REMINDER_SNOOZE", snooze);
		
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
			eventID = extras.getInt("CurrentReminderID", 0);
			title = extras.getString("CurrentReminderTitle");
			eventBegin = extras.getLong("CurrentReminderBegin", 0);
			eventEnd = extras.getLong("CurrentReminderEnd", 0);
			eventReminderMinutes = extras.getInt("CurrentReminderReminder", 0);
			eventDesc = extras.getString("CurrentReminderDesc");
			eventCalendarId = extras.getInt("CurrentReminderCalendarId", 0);
			eventLocation = extras.getString("CurrentReminderLocation");
			alarmStartTime = extras.getLong("AlarmStartTime", 0);
			snooze = extras.getBoolean("CURRENT_REMINDER_SNOOZE", false);
		}
	}

	/**
	 * set calendar object data from shared preferences
	 * 
	 * @param context application context
	 */
	public void loadReminder(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("PrefsFile", 0);
		// Prefs defaults are -1 and "" here, unlike the intent loader, but alarmStartTime still
		// defaults to 0.
		eventID = settings.getInt("CurrentReminderID", -1);
		title = settings.getString("CurrentReminderTitle", "");
		eventBegin = settings.getLong("CurrentReminderBegin", -1);
		eventEnd = settings.getLong("CurrentReminderEnd", -1);
		eventReminderMinutes = settings.getInt("CurrentReminderReminder", -1);
		eventDesc = settings.getString("CurrentReminderDesc", "");
		eventCalendarId = settings.getInt("CurrentReminderCalendarId", -1);
		eventLocation = settings.getString("CurrentReminderLocation", "");
		alarmStartTime = settings.getLong("AlarmStartTime", 0);
		snooze = settings.getBoolean("CURRENT_REMINDER_SNOOZE", false);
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
		long reminderTime = snoozeTo;
		snooze = true;
		NudnikTools.scheduelAlarm(reminderTime, this, context);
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
