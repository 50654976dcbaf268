/*
 * Static helpers shared across a calendar reminder app: settings reads and writes, alarm
 * scheduling and cancelling, logging, time formatting, and ringer and volume changes. Most methods
 * read or write one private SharedPreferences file named by PREFS_NAME, and many keys come from
 * string resources. scheduelAlarm hands a broadcast for the event to AlarmManager, targeting
 * RepeatingAlarm or OneShotAlarm; cancelAlarm later removes it by building the same intent.
 * overrideSilentOrVibrateMode must run before putBackSilentOrVibrateMode, because the original
 * ringer mode is kept only in a static field. A notification volume saved with
 * setOriginalNotificationVolume is restored once by resetIncreasingAlarm.
 */
package velnoVik.nudnik.full.tools;

import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.persistence.exceptions.DBException;
import velnoVik.nudnik.full.receivers.EventsLookerAlarm;
import velnoVik.nudnik.full.receivers.OneShotAlarm;
import velnoVik.nudnik.full.receivers.RepeatingAlarm;
import velnoVik.nudnik.full.tools.calendar.CalendarEventDao;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;
import velnoVik.nudnik.full.tools.logger.FileLogger;
import velnoVik.nudnik.full.tools.logger.SimpleFormatter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

public class NudnikTools {

	/**
	 * Starts as "yes" and is set to "no" by both cancel helpers, so any cancelAlarm call in this
	 * process flips it.
	 */
	public static String isNew = "yes";
	public static final String TAG = "Nudnik";
	/**
	 * Used as the default for the debug preference in isDebugOn, so it only matters while that
	 * preference has never been written.
	 */
	public static Boolean DEBUG = false;
	/**
	 * When true, logToFile also shows each message it writes as a short Toast.
	 */
	public static Boolean VISUAL_DEBUG = false;
	public static final String PREFS_NAME = "PrefsFile";
	/**
	 * Period in milliseconds for the events-looker broadcast used by
	 * startEventLookerAlarm(Context): 60000 ms is one minute.
	 */
	public static final Long EVENT_LOOKER_INTERVAL = 60000L;
	/**
	 * Default repeat interval in seconds, used only when the preference is absent;
	 * getRepeatingAlarmInterval turns it into milliseconds. It is mutable, so changing it changes
	 * that default.
	 */
	public static Integer REPEAT_ALARM_INTERVAL = 10;
	/**
	 * Ringer mode saved by overrideSilentOrVibrateMode; -1 means nothing is saved, so
	 * putBackSilentOrVibrateMode does nothing.
	 */
	private static int ringerMode = -1;

	/**
	 * Preference keys for the reminder currently shown; clearReminder removes only the ID, title,
	 * begin, end and remind entries.
	 */
	public static final String CURRENT_REMINDER_BEGIN = "CurrentReminderBegin";
	public static final String CURRENT_REMINDER_END = "CurrentReminderEnd";
	public static final String CURRENT_REMINDER_REMIND = "CurrentReminderReminder";
	public static final String CURRENT_REMINDER_TITLE = "CurrentReminderTitle";
	public static final String CURRENT_REMINDER_LOCATION = "CurrentReminderLocation";
	public static final String CURRENT_REMINDER_ID = "CurrentReminderID";
	public static final String CURRENT_REMINDER_DESC = "CurrentReminderDesc";
	public static final String CURRENT_REMINDER_CALENDAR_ID = "CurrentReminderCalendarId";
	public static final String CURRENT_REMINDER_SNOOZE = "CURRENT_REMINDER_SNOOZE";
	public static final String CURRENT_REMINDER_ALARM_START_TIME = "AlarmStartTime";
	public static final String ALARM_IN_ACTION = "AlarmInAction";
	private static final String NUDNIK_SNOOZE_LAST_POS = "SnoozeLastPosition";
	private static final String NUDNIK_NOTIFICATION_VOLUME = "NotificationVolume";
	private static final String NUDNIK_ORIGINAL_NOTIFICATION_VOLUME = "OriginalNotificationVolume";

	/**
	 * Values stored under the alarm-settings preference and compared as strings by
	 * getAlarmPreferences and the is...Alarm checks.
	 */
	public static final String ONE_SHOT_ALARM = "1";
	public static final String REAPETED_ALARM = "2";
	public static final String NO_ALARM = "0";

	private static final String LOG_FILENAME = "nudnik.log";


	/**
	 * Restores the notification stream to the volume saved under the original-volume key, then
	 * stores -1 so a later call finds nothing to restore. It does nothing when increasing alarms
	 * are off or the phone is silent or vibrating. With no saved value,
	 * getOriginalNotificationVolume returns -1 and the stream stays as it is.
	 */
	public static void resetIncreasingAlarm(Context context)
	{
		logToFile("Reset increasing alarm","NudnikTools",Level.INFO,context);
		if (ShouldDoIncreasingAlarm(context) && !isInSilentOrVibrateMode(context))
		{
			AudioManager aman = (AudioManager) context
	    	.getSystemService(Context.AUDIO_SERVICE);
			int vol = getOriginalNotificationVolume(context);
			if (vol != -1)
			{
				aman.setStreamVolume(AudioManager.STREAM_NOTIFICATION,vol, 0);
				setOriginalNotificationVolume(context,-1);
			}
		}		
	}
	
	/**
	 * List preferences keep strings, so the value is parsed; the default "0" gives 0.0f, and a
	 * non-numeric value throws NumberFormatException.
	 */
	public static Float getTextFontSize(Context context)
	{
		SharedPreferences settings = context 
		.getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE);
		String fontSize = settings.getString(context
				.getString(R.string.nudnik_choose_font_key),
				"0");
		return Float.parseFloat(fontSize);		
	}	
	
	/**
	 * Returns the stored pattern index, "1" when unset, which is the same value
	 * getVibrationPattern switches on.
	 */
	public static int getVibrationPatternChoice(Context context)
	{
			SharedPreferences settings = context 
			.getSharedPreferences(PREFS_NAME,
					Activity.MODE_PRIVATE);
			String storedChoice = settings.getString(context
					.getString(R.string.nudnik_vibration_patterns_key),
					"1");
			int choice = Integer.parseInt(storedChoice);
			return choice;
	}
	
	/**
	 * Stored as a string so the same key can be read by the string-based getters in this class.
	 */
	public static void setVibrationPatternChoice(Integer choice, Context context)
	{
			SharedPreferences settings = context 
			.getSharedPreferences(PREFS_NAME,
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(context.getString(R.string.nudnik_vibration_patterns_key) , choice.toString());			
			editor.commit();			
	}

	
	/**
	 * Builds a vibration timing array from the stored choice. Java zero-fills new arrays, so index
	 * 0 stays 0 and the durations start at index 1. In the full version choices 0 to 2 pick a
	 * fixed array. Any other number is used as a duration: choice 500 gives {0, 500, 300, 500}.
	 * Outside the full version the choice is ignored and {0, 100, 200, 300} is always returned,
	 * the same array as choice 1.
	 */
	public static long[] getVibrationPattern(Context context)
	{
		long[] pattern;
		SharedPreferences settings = context 
		.getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE);
		String storedChoice = settings.getString(context
				.getString(R.string.nudnik_vibration_patterns_key),
				"1");
		int choice = Integer.parseInt(storedChoice);
		if (NudnikTools.isFullVersion(context))
		{
			switch (choice)
			{
			case 0: 
				pattern = new long[ 3 ];
				pattern[1] = 200;
				pattern[2] = 200;			
				break;
			case 1: 
				pattern = new long[4];
				pattern[1] = 100;
				pattern[2] = 200;
				pattern[3] = 300;
				break;
			case 2:
				pattern = new long[6];
				pattern[1] = 300;
				pattern[2] = 200;
				pattern[3] = 300;			
				pattern[4] = 200;
				pattern[5] = 300;			
				break;
			default:
				pattern =  new long[4];
				pattern[1] = choice;
				pattern[2] = 300;
				pattern[3] = choice;			
				break;			
			}
		}
		else
		{
			pattern = new long[4];
			pattern[1] = 100;
			pattern[2] = 200;
			pattern[3] = 300;			
		}
		return pattern;
	}
	
	public static boolean ShouldUnlockScreen(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		boolean result = settings.getBoolean(context
				.getString(R.string.nudnik_unlockscreen_key),
				false);
		return result;
		
	}	
	
	public static boolean ShouldAlertAllEvents(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		boolean result = settings.getBoolean(context
				.getString(R.string.nudnik_alert_events_key),
				false);
		return result;
		
	}
	
	/**
	 * Unlike most flags here, this one defaults to true when unset.
	 */
	public static boolean ShouldShowUpcomingEvent(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		boolean result = settings.getBoolean(context
				.getString(R.string.nudnik_ongoing_next_event_key),
				true);
		return result;
		
	}	
	
	/**
	 * Returns the stored keyword, or an empty string when none is set.
	 */
	public static String getNotificationKeyword(Context context) { 
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		String ret = settings.getString(context
				.getString(R.string.nudnik_keyword_notify_key),
				"");
		return ret;
		
	}	
	
		
	public static boolean ShouldOverridePhoneModes(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		boolean result = settings.getBoolean(context
				.getString(R.string.nudnik_override_silentmode_key),
				false);
		return result;
		
	}	
	
	public static boolean ShouldIgnoreAllDayEvents(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		boolean result = settings.getBoolean(context
				.getString(R.string.nudnik_ignore_allday_events_key),
				false);
		return result;
		
	}	
	
	public static boolean ShouldPopupScreen(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		boolean result = settings.getBoolean(context
				.getString(R.string.nudnik_popup_screen_key),
				false);
		return result;
		
	}

	public static boolean ShouldTurnOnScreen(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		boolean result = settings.getBoolean(context
				.getString(R.string.nudnik_turnon_screen_key),
				true);
		return result;
		
	}	
	
	
	
	
	/**
	 * True for either silent or vibrate ringer mode; resetIncreasingAlarm uses it to leave the
	 * volume alone in those modes.
	 */
	public static boolean isInSilentOrVibrateMode(Context context)
	{
		AudioManager aman = (AudioManager) context
    	.getSystemService(Context.AUDIO_SERVICE);
		return(aman.getRingerMode() == AudioManager.RINGER_MODE_SILENT || aman.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
	}
	
	public static void setSnoozeLastPosition(Context context,int pos)
	{
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(NUDNIK_SNOOZE_LAST_POS, pos);
		editor.commit();			
	}
	
	
	/**
	 * Defaults to true, so increasing-alarm volume handling is on until the user turns it off.
	 */
	public static boolean ShouldDoIncreasingAlarm(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		boolean result = settings.getBoolean(context
				.getString(R.string.nudnik_increasing_alarm_key),
				true);
		return result;
		
	}	

	/**
	 * Defaults to 0 when never written.
	 */
	public static int getnotificationVolume(Context context)
	{
		int pos = context.getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE).getInt(NUDNIK_NOTIFICATION_VOLUME, 0);
		return pos;
	}	
	
	public static void setnotificationVolume(Context context,int vol)
	{
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(NUDNIK_NOTIFICATION_VOLUME, vol);
		editor.commit();			
	}
	
	/**
	 * Returns -1 when no original volume is saved; resetIncreasingAlarm treats -1 as "nothing to
	 * restore".
	 */
	public static int getOriginalNotificationVolume(Context context)
	{
		int pos = context.getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE).getInt(NUDNIK_ORIGINAL_NOTIFICATION_VOLUME, -1);
		return pos;
	}	
	
	/**
	 * Pass -1 to clear the saved value, as resetIncreasingAlarm does after restoring it.
	 */
	public static void setOriginalNotificationVolume(Context context,int vol)
	{
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(NUDNIK_ORIGINAL_NOTIFICATION_VOLUME, vol);
		editor.commit();			
	}
	
	/**
	 * Defaults to 0, the first snooze entry, until setSnoozeLastPosition stores another.
	 */
	public static int getSnoozeLastPosition(Context context)
	{
		int pos = context.getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE).getInt(NUDNIK_SNOOZE_LAST_POS, 0);
		return pos;
	}
	
	public static int getLedColor(Context context)
	{
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE);
		// The stored value is parsed as an int color. "0" stands for the default, opaque blue.
		String color = settings.getString(context
				.getString(R.string.nudnik_led_color),
				"0");
		// blue color is default;
		return (color.equals("0") ? Color.BLUE : Integer.parseInt(color));
	}

	/**
	 * Default sensitivity is "20"; the stored string is parsed, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public static int getShakeSensitivity(Context context) {
		SharedPreferences settings = context 
		.getSharedPreferences(PREFS_NAME,
		Activity.MODE_PRIVATE);
		String shakeSensitivity = settings.getString(context
			.getString(R.string.nudnik_shaketostop_sensitivity_key),
			"20");
		return Integer.parseInt(shakeSensitivity);
	}
	
	/**
	 * The preference holds seconds and the result is in milliseconds: "10" becomes 10000 ms. When
	 * unset, REPEAT_ALARM_INTERVAL supplies the default.
	 */
	public static Long getRepeatingAlarmInterval(Context context) {
		SharedPreferences settings = context 
		.getSharedPreferences(PREFS_NAME,
		Activity.MODE_PRIVATE);
		String interval = settings.getString(context
			.getString(R.string.pref_repeat_alarm_interval),
			REPEAT_ALARM_INTERVAL.toString());
		return Integer.parseInt(interval)*1000L;
	}

	/**
	 * The preference holds minutes and the result is in milliseconds: "5" gives 5 * 1000 * 60 =
	 * 300000. The product is computed in long arithmetic, so it cannot overflow int. The default
	 * "-1" maps to Long.MAX_VALUE, so no limit applies.
	 */
	public static Long getMaxRepeatingAlarmTime(Context context) {
		SharedPreferences settings = context 
		.getSharedPreferences(PREFS_NAME,
		Activity.MODE_PRIVATE);
		String interval = settings.getString(context
			.getString(R.string.pref_max_repeat),
			"-1");
		return interval.equals("-1") ? Long.MAX_VALUE : Long.valueOf(Integer.parseInt(interval)*1000L*60L);
	}

	/**
	 * Schedules a repeating RTC_WAKEUP broadcast to EventsLookerAlarm that first fires now and
	 * then every interval milliseconds. Request code 0 and flags 0 give back the same
	 * PendingIntent on every call, and AlarmManager replaces an alarm set with an equal
	 * PendingIntent, so calling this again resets the schedule instead of adding a second one.
	 */
	public static void startEventLookerAlarm(Context context,Long interval)
	{
		Intent cancelAlarm=new Intent(context, EventsLookerAlarm.class);
		PendingIntent cancelRepeating = PendingIntent.getBroadcast(context,0,cancelAlarm,0);

		Long now = new Date().getTime();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
		am.setRepeating(AlarmManager.RTC_WAKEUP ,now,interval,cancelRepeating);

	}

	
	public static void startEventLookerAlarm(Context context)
	{
		startEventLookerAlarm(context, EVENT_LOOKER_INTERVAL);
	}
	
	/**
	 * For a snoozed event, the stored snooze rows that scheduelAlarm saved are deleted first, one
	 * log entry per row. A DBException is logged as SEVERE and does not stop the cancel that
	 * follows.
	 */
	public static void cancelAlarm(Context context,CalendarEventEntity calEvent)
	{
		if(calEvent.isSnooze())
		{
			try{
				NudnikContext.setContext(context);
				CalendarEventDao calendarEventDao = new CalendarEventDao(); 
				ArrayList<CalendarEventEntity> calendarEventEntities = calendarEventDao.getRemindersInDB(calEvent);
				int size = calendarEventEntities.size();
				for(int i=0; i < size; i++)
				{
					logToFile("deleting snooze for " + calEvent.getTitle(), "Snoozing",Level.INFO,context);
					calendarEventDao.deleteEntity(calendarEventEntities.get(i));
				}
			}catch(DBException ex)
			{
				logToFile(ex.getMessage(), "Snoozing",Level.SEVERE,context);
			}
		}
				
		// Both receivers are cancelled, so the scheduled alarm stops even when the alarm
		// preference has changed since scheduelAlarm ran.
		cancelRepeatingAlarm(context,calEvent);
		cancelOnetimeAlarm(context,calEvent);
	}

	
	/**
	 * Also clears the alarm-in-action flag and sets isNew to "no", so callers see no active alarm
	 * afterwards.
	 */
	private static void cancelRepeatingAlarm(Context context,CalendarEventEntity calEvent)
	{
		Intent cancelAlarm = calEvent.sendReminderToIntentNoFlags(context, RepeatingAlarm.class);

		// AlarmManager.cancel matches by Intent.filterEquals (action, data, type, component,
		// categories) and ignores extras. This intent must therefore be built the way
		// scheduelAlarm built it, with request code 0 and the RepeatingAlarm class.
		PendingIntent cancelRepeating = PendingIntent.getBroadcast(context,0,cancelAlarm,0);
		setAlarmInAction(context,false);
		isNew = "no";
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);   
		am.cancel(cancelRepeating);
	}
	
	/**
	 * Mirrors cancelRepeatingAlarm for the one-shot receiver. Matching again depends on
	 * OneShotAlarm, request code 0, and the intent fields produced by sendReminderToIntentNoFlags.
	 */
	private static void cancelOnetimeAlarm(Context context,CalendarEventEntity calEvent)
	{
		Intent cancelAlarm=calEvent.sendReminderToIntentNoFlags(context, OneShotAlarm.class);
		PendingIntent cancelRepeating = PendingIntent.getBroadcast(context,0,cancelAlarm,0);
		setAlarmInAction(context,false);
		isNew = "no";
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);   
		am.cancel(cancelRepeating);
	}

	/**
	 * Removes only five of the CURRENT_REMINDER_* keys; location, description, calendar ID, snooze
	 * and alarm start time stay stored.
	 */
	public static void clearReminder(Context context)
	{
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(CURRENT_REMINDER_ID);
		editor.remove(CURRENT_REMINDER_TITLE);
		editor.remove(CURRENT_REMINDER_BEGIN);
		editor.remove(CURRENT_REMINDER_END);
		editor.remove(CURRENT_REMINDER_REMIND);
		editor.commit();			
	}
	
	public static Boolean shouldVibrate(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		Boolean value = settings.getBoolean(context
				.getString(R.string.nudnik_notif_vibrate),
				true);
		return value;
	
	}

	/**
	 * Defaults to true, meaning the default ringtone is used until the user chooses otherwise.
	 */
	public static Boolean useDefaultAlarm(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		Boolean value = settings.getBoolean(context
				.getString(R.string.nudnik_default_ringtone),
				true);
		return value;
	
	}


	public static Boolean useShakeIt(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		Boolean value = settings.getBoolean(context
				.getString(R.string.nudnik_shaketostop_key),
				false);
		return value;
	
	}

	public static Boolean useShakeToSnooze(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		Boolean value = settings.getBoolean(context
				.getString(R.string.nudnik_shaketosnooze_key),
				false);
		return value;
	
	}
	
	/**
	 * Writes the same key that useShakeToSnooze reads.
	 */
	public static void setShakeToSnooze(Context context,boolean on)
	{
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(context
				.getString(R.string.nudnik_shaketosnooze_key), on);
		editor.commit();			
	}
	
	/**
	 * Parsed from a string preference with default "1"; a non-numeric value throws
	 * NumberFormatException.
	 */
	public static int getShakeToSnoozeSnoozeTime(Context context)
	{
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		String interval = settings.getString(context
				.getString(R.string.nudnik_shaketosnooze_snoozetime_key),
				"1");
		return Integer.parseInt(interval);		
	}
	
		
	/**
	 * Parsed from a string preference with default "1".
	 */
	public static int getDefaultReminderTime(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE); 
		String interval = settings.getString(context
				.getString(R.string.nudnik_default_notify_time_key),
				"1");
		return Integer.parseInt(interval);		
	}
	
	/**
	 * Parses whatever string is stored; with nothing stored, the empty default is parsed as well
	 * and the result is not null.
	 */
	public static Uri getAlarmRingtoneURI(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		String value = settings.getString(context
				.getString(R.string.nudnik_ringtone),
				"");
		return Uri.parse(value);
	}


	public static Boolean shouldPlaySound(Context context) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		Boolean value = settings.getBoolean(context
				.getString(R.string.nudnik_notif_sound),
				true);
		return value;
	
	}
	
	/**
	 * Reads the same key as getLayout but returns the raw index, defaulting to 0.
	 */
	public static int getLayoutPosition(Context context)
	{
		
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
						
		String value = settings.getString(context
				.getString(R.string.nudnik_event_show),
				 "0");
		return Integer.parseInt(value); 
	}
	
	/**
	 * Stored values for the layout preference, matched in order by getLayout.
	 */
	private static final String LAYOUT_0 = "0";
	private static final String LAYOUT_1 = "1";
	private static final String LAYOUT_2 = "2";
	private static final String LAYOUT_3 = "3";
	private static final String LAYOUT_4 = "4";
	private static final String LAYOUT_5 = "5";
	private static final String LAYOUT_6 = "6";
	private static final String LAYOUT_7 = "7";
	private static final String LAYOUT_8 = "8";
	private static final String LAYOUT_9 = "9";
	private static final String LAYOUT_10 = "10";
	/**
	 * Maps the stored layout string to a layout resource: "7" gives event_layout_blackboard. An
	 * absent or unknown value falls through every test to event_layout_note0, the same layout as
	 * "0".
	 */
	public static int getLayout(Context context) { 
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		String value = settings.getString(context
				.getString(R.string.nudnik_event_show),
				"");
		
		return value.equals(LAYOUT_0) ? R.layout.event_layout_note0 : 
			value.equals(LAYOUT_1) ? R.layout.event_layout_note1 : 
				value.equals(LAYOUT_2) ? R.layout.event_layout_note2 : 
					value.equals(LAYOUT_3) ? R.layout.event_layout_frame : 
						value.equals(LAYOUT_4) ? R.layout.event_layout_cahier : 
							value.equals(LAYOUT_5) ? R.layout.event_layout_blocnote :
								value.equals(LAYOUT_6) ? R.layout.event_layout_notepad : 
									value.equals(LAYOUT_7) ? R.layout.event_layout_blackboard : 
										value.equals(LAYOUT_8) ? R.layout.event_layout_no_image : 
											value.equals(LAYOUT_9) ? R.layout.event_layout_black :
												value.equals(LAYOUT_10) ? R.layout.event_layout_john : R.layout.event_layout_note0;
	}
	
	/**
	 * Stores the string as given; getLayout falls back to note0 for any value it does not
	 * recognise.
	 */
	public static void setLayout(Context context,String layout) {
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(R.string.nudnik_event_show), layout);
		editor.commit();
	}
	
	
	/**
	 * Defaults to REAPETED_ALARM, so a fresh install uses repeating alarms.
	 */
	public static String getAlarmPreferences(Context context)
	{	
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		String value = settings.getString(context
				.getString(R.string.nudink_alarm_settings),
				REAPETED_ALARM);
		return value;		
		
	}

	public static Boolean isAlarmInAction(Context context)
	{	
		Boolean value = context.getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE).getBoolean(ALARM_IN_ACTION, false);
		return value;
	}


	/**
	 * True for any stored value other than NO_ALARM, including values that match neither alarm
	 * type.
	 */
	public static Boolean isNudnikOn(Context context)
	{	
		return (!getAlarmPreferences(context).equals(NO_ALARM));
	}

	public static Boolean isRepeatingAlarm(Context context)
	{	
		return (getAlarmPreferences(context).equals(REAPETED_ALARM));
	}

	public static Boolean isOneShotAlarm(Context context)
	{	
		return (getAlarmPreferences(context).equals(ONE_SHOT_ALARM));
	}

	/**
	 * Reads a string resource, not a preference, so the result is fixed by the build's resources.
	 */
	public static Boolean isFullVersion(Context context)
	{	
		return (context.getString(R.string.nudnik_fullversion).equals("true"));
	}

	/**
	 * When the preference has never been written, the static DEBUG field decides.
	 */
	public static Boolean isDebugOn(Context context)
	{	
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		Boolean value = settings.getBoolean(context
				.getString(R.string.nudnik_debugIsOn),
				DEBUG);
		return value;
	}

	public static Boolean isAM_PM(Context context)
	{	
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		Boolean value = settings.getBoolean(context
				.getString(R.string.nudnik_am_pm_settings),
				false);
		return value;
	}

	public static void setAlarmInAction(Context context,Boolean inAction)
	{
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ALARM_IN_ACTION, inAction);
		editor.commit();			
	}

	private static final String CALENDAR_PACKAGE_PREF = "CALENDAR_PACKAGE_PREF";

	/**
	 * Storing an empty string makes the next getCalendarPackage call show the chooser again.
	 */
	public static void resetCalendarPackage(Context context)
	{
		SharedPreferences settings = context 
				.getSharedPreferences(PREFS_NAME,
						Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CALENDAR_PACKAGE_PREF, "");
		editor.commit();		
	}
	
	
	/**
	 * Returns the stored calendar package, or null when none is stored. In that case it also opens
	 * the chooser dialog, whose OK button stores a package and calls startCalendarActivity, which
	 * calls this method again and now finds a value.
	 */
	public static String getCalendarPackage(Context context,Activity activity)
	{
		String value = context.getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE).getString(CALENDAR_PACKAGE_PREF,"");
		if ("".equals(value))
		{	
			showChooseCalendarPackDialog(context,activity);
			return( null );
		}
		else
			return(value);
	}
	
	/**
	 * Lists installed apps whose package name contains "calendar" but neither "provider" nor
	 * "widget", showing their labels with the first item preselected. appInfo and pm are final so
	 * the OK listener can map a label back to its package.
	 */
	private static void showChooseCalendarPackDialog(Context context,final Activity activity)
	{
		ArrayList<String> packagesArray = new ArrayList<String>();  
		final PackageManager pm = context.getPackageManager();
		final List<ApplicationInfo> appInfo = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES); 
		for(int i=0; i<appInfo.size(); i++)
		{
			if (appInfo.get(i).packageName.contains("calendar") && !appInfo.get(i).packageName.contains("provider") && !appInfo.get(i).packageName.contains("widget"))
			{
				packagesArray.add((String) appInfo.get(i).loadLabel(pm));
			}
		}	
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
			       context, android.R.layout.select_dialog_singlechoice,
			       packagesArray);
		
		Dialog dialog = new AlertDialog.Builder(context)
		.setIcon(R.drawable.nudnik_icon)
		.setTitle(R.string.nudnik_choose_calendar_settings)
		.setSingleChoiceItems(adapter,0, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog,
								int whichButton) {
							
						}
					})
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	// Reads the checked row and, when one is selected, finds the first app whose label equals it
	// and stores that app's package name. If no label matches, the label text itself is stored.
	// The calendar is then launched right away.
	public void onClick(DialogInterface dialog, int whichButton) {
		AlertDialog d = (AlertDialog)dialog;
		int selectedButton = d.getListView().getCheckedItemPosition();
		if (selectedButton != -1)
		{
			// map the chosen label back to its package name
			String pck = d.getListView().getItemAtPosition(selectedButton).toString();
			for(int i=0; i<appInfo.size(); i++)
			{
				if (appInfo.get(i).loadLabel(pm).equals(pck))
				{
					pck = appInfo.get(i).packageName;
					break;
				}
			}
			SharedPreferences settings = context 
			.getSharedPreferences(PREFS_NAME,
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(CALENDAR_PACKAGE_PREF, pck);
			editor.commit();
			startCalendarActivity(context,activity);
		}
	}
})
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int whichButton) {
		}
}).create();
		dialog.show();

	}

	/**
	 * Launches the stored calendar app. When no package is stored, getCalendarPackage opens the
	 * chooser and nothing starts here. Any exception while launching is logged as SEVERE, the
	 * chooser is shown again, and an error toast is displayed.
	 */
	public static void startCalendarActivity(Context context,Activity activity) {
		try 
		{
			Intent calendarIntent = new Intent(); 
		
			String selectedPackage = getCalendarPackage(context,activity);
			if (selectedPackage != null)
			{
				PackageManager pm = context.getPackageManager();
				Intent actualCalendar = pm.getLaunchIntentForPackage(selectedPackage);    
	            context.startActivity(actualCalendar);
			}
		}
		catch (Exception e){
			NudnikTools.logToFile(e.getMessage(), "starting calendar",Level.SEVERE,context);
			showChooseCalendarPackDialog(context,activity);
			Toast.makeText(context,
					R.string.msg_err_calendar,
					Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Writes only SEVERE messages, or any level while debug is on; anything else is dropped
	 * entirely. Each call opens a new FileLogger on LOG_FILENAME in append mode and closes it
	 * after one entry. An IOException is printed and does not stop the Toast and logcat output
	 * that follow.
	 */
	public static void logToFile(String msg,String name,Level level,Context context)
	{
		if (level.equals(Level.SEVERE) || NudnikTools.isDebugOn(context))
		{
			try
			{
		     	FileLogger theFileLogger = new FileLogger();
		     	theFileLogger.setFileName(LOG_FILENAME);
		     	theFileLogger.open();
		     	theFileLogger.setAppend(true);

		     	theFileLogger.setFormatter(new SimpleFormatter());
		     	theFileLogger.doLog("Nudnik", name, Calendar.getInstance().getTime(), level, msg, null);		    	     
		     	theFileLogger.close();
			}
			catch(IOException th)
			{
				th.printStackTrace();
			}
			if (VISUAL_DEBUG) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			log(msg, level);
		}
	}
	
	/**
	 * Defaults to WARNING, so these messages are written only while debug is on.
	 */
	public static void logToFile(String msg,String name,Context context)
	{
			logToFile(msg, name,Level.WARNING,context);
	}

	/**
	 * Uses "log" as the name and WARNING as the level.
	 */
	public static void logToFile(String msg,Context context)
	{
			logToFile(msg, "log",Level.WARNING,context);
	}

	/**
	 * Null messages are skipped. Levels are compared by reference against the standard Level
	 * constants, and any other level, such as FINE, goes to Log.d.
	 */
	public static void log(String msg,Level level)
	{
		
		if (msg != null)
		{
			if (level == Level.SEVERE)
				Log.e(TAG, msg);
			else if (level == Level.WARNING)
					Log.w(TAG, msg);
			else if (level == Level.INFO)
				Log.i(TAG, msg);
			else
				Log.d(TAG, msg);
		}
	}
	
	
	/**
	 * Pads minutes below 10 with one zero but leaves hours unpadded: (9, 5) gives "9:05" and (14,
	 * 30) gives "14:30".
	 */
	public static String formatNormal(Integer hours, Integer minutes) {
		String wholeTime;
		if (minutes.toString().length() == 1) {
			wholeTime = hours + ":" + "0" + minutes; 
		} else {
			wholeTime = hours + ":" + minutes; 
		}
		return wholeTime;
	}

	public static String formatAM_PM(Integer hours, Integer minutes) {
		String am_pm;
		// Hours 12 to 23 take "pm" and 0 to 11 "am"; 0 and 12 show as 12: (14, 30) gives "2:30pm",
		// (12, 30) "12:30pm" and (0, 15) "12:15am".
		if (hours >= 12 ) {
			am_pm = "pm";
		} else {
			am_pm = "am";
		}
		// Maps 0 to 23 onto 1 to 12: (0 + 11) % 12 + 1 = 12 and (13 + 11) % 12 + 1 = 1.
		hours = (hours + 11) % 12 + 1;
		String wholeTime = formatNormal(hours, minutes);
		return wholeTime + am_pm;
	}
	
	/**
	 * The system 12/24-hour setting picks the format: (14, 30) gives "14:30" in 24-hour mode and
	 * "2:30pm" otherwise.
	 */
	public static String formatTime(Integer hours, Integer minutes,
			Context context) {
		DateFormat.is24HourFormat(context);
		String wholeTime;
		if (DateFormat.is24HourFormat(context)) {
			wholeTime = NudnikTools.formatNormal(hours, minutes);
		} else {
			wholeTime = NudnikTools.formatAM_PM(hours, minutes); 
		}
		return wholeTime;
	}
	
	/**
	 * Records reminderTime on the event first, so the intent built from it carries the start time.
	 * Snoozed events are saved to the database so cancelAlarm can find and delete them later; a
	 * DBException is logged and scheduling still goes ahead. Only the repeating setting takes the
	 * repeating path; every other stored value, including NO_ALARM, takes the one-shot path.
	 */
	public static void scheduelAlarm(long reminderTime,CalendarEventEntity calEvent, Context context) 
	{
			calEvent.setAlarmStartTime(reminderTime);
			if(calEvent.isSnooze())
			{
				try{
					NudnikContext.setContext(context);
					CalendarEventDao calendarEventDao = new CalendarEventDao(); 
					calendarEventDao.persistEntity(calEvent);
					logToFile("saving snooze for " + calEvent.getTitle(), "Snoozing",Level.INFO,context);
				}catch(DBException ex)
				{
					logToFile(ex.getMessage(), "Snoozing",Level.SEVERE,context);
				}
			}
			
			if(NudnikTools.isRepeatingAlarm(context))
			{
				ScheduleRepeatingAlarm(reminderTime,NudnikTools.getRepeatingAlarmInterval(context),calEvent,context);
			}
			
			else // one shot alarm
			{
				ScheduleOnetimeAlarm(reminderTime,calEvent,context);
					
			}	
	}
	/**
	 * First fires at reminderTime and then every interval milliseconds until cancelled. Request
	 * code 0 and flags 0 must match what cancelRepeatingAlarm builds.
	 */
	private static void ScheduleRepeatingAlarm(long reminderTime,Long interval,CalendarEventEntity calEvent,Context context)
	{
		Intent alarmIntent = calEvent.sendReminderToIntentNoFlags(context, RepeatingAlarm.class);
		PendingIntent appIntent =
			PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  					
		am.setRepeating(AlarmManager.RTC_WAKEUP ,reminderTime,interval, appIntent);
	}
	/**
	 * Single RTC_WAKEUP broadcast to OneShotAlarm at reminderTime, in epoch milliseconds.
	 */
	private static void ScheduleOnetimeAlarm(Long reminderTime,CalendarEventEntity calEvent,Context context)
	{
		Intent alarmIntent = calEvent.sendReminderToIntentNoFlags(context, OneShotAlarm.class);
		PendingIntent appIntent =
			PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
		am.set(AlarmManager.RTC_WAKEUP ,reminderTime, appIntent); // for single shot reminder
	}

    /**
     * Saves the current ringer mode in the static field and switches to normal so the alarm can
     * sound. The saved mode lives only in this process's memory.
     */
    public static void overrideSilentOrVibrateMode(Context context) {
    	AudioManager aman = (AudioManager) context
    	.getSystemService(Context.AUDIO_SERVICE);
    	ringerMode = aman.getRingerMode();
    	aman.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }
    
    /**
     * Restores the saved mode once and resets the field to -1, so a second call, or a call without
     * an earlier override, changes nothing.
     */
    public static void putBackSilentOrVibrateMode(Context context) {
    	if (ringerMode != -1)
    	{
    		AudioManager aman = (AudioManager) context
    		.getSystemService(Context.AUDIO_SERVICE);
    		aman.setRingerMode(ringerMode);    	
    		ringerMode = -1;
    	}
    }



}
