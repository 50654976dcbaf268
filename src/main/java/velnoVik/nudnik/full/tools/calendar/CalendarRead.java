/*
 * Reads calendar event instances from a content provider over a window of minutes around now and
 * turns each qualifying event, or each of its reminders, into a CalendarEventEntity kept in a list
 * ordered by reminder time. readCalendar(Context) uses a window from now to one week ahead and
 * returns an empty list on any error. readAllCalendars runs the worker readCalendar on two
 * provider URI pairs taken from string resources. The worker skips events from calendars stored in
 * the database and applies the alarm, all-day and keyword settings, then inserts each entry
 * through addSortArray.
 */
package velnoVik.nudnik.full.tools.calendar;

import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.persistence.exceptions.DBException;
import velnoVik.nudnik.full.tools.NudnikTools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

public class CalendarRead {
	/**
	 * Zero minutes before now, so the window starts at the current time.
	 */
	private static final long MIN_BEFORE = 0;
	/**
	 * 7 * 24 * 60 = 10080 minutes, one week after now.
	 */
	private static final long MIN_AFTER = 7 * 24 * 60;

	public static List<CalendarEventEntity> readCalendar(final Context context) {
		List<CalendarEventEntity> calEventsList;

		try {
			calEventsList = readAllCalendars(context, MIN_BEFORE, MIN_AFTER);
		} catch (Exception ex) {
			NudnikTools.logToFile(ex.getMessage(), "readCalendar", Level.SEVERE, context);
			calEventsList = new ArrayList<CalendarEventEntity>();  // return empty calendar
		}

		return calEventsList;
	}

	/*	Dates passed as minutes relative to current date  */
	public static List<CalendarEventEntity> readAllCalendars(final Context context, long minuteStart, long minuteEnd) throws Exception {
		ArrayList<CalendarEventEntity> ret = new ArrayList<CalendarEventEntity>();

		// public calendar
		readCalendar(context, ret, minuteStart, minuteEnd, context.getString(R.string.content_calendar_instances_when), context.getString(R.string.content_calendar_reminders));
		// corp calendar
		try {
			// A failure here is only logged as a warning, so entries already read from the first
			// calendar are still returned.
			readCalendar(context, ret, minuteStart, minuteEnd, context.getString(R.string.content_calendarEx_instances_when), context.getString(R.string.content_calendarEx_reminders));
		} catch (Exception e) {
			NudnikTools.logToFile(e.getMessage(), "read Corp Calendar", Level.WARNING, context);
		}
		return ret;
	}


	/*	calEventsList 	Dates passed as minutes relative to current date  */
	public static List<CalendarEventEntity> readCalendar(final Context context, List<CalendarEventEntity> calEventsList,
	                                                                           long minuteStart, long minuteEnd,
	                                                                           String contentCalInstances, String contentCalReminders) throws Exception {
		ContentResolver contentResolver = context.getContentResolver();

		// Fetch reminder events
		Cursor cursorEvents = fetchEvents(context, contentResolver, minuteStart, minuteEnd, contentCalInstances, new String[]{"event_id", "title", "begin", "end", "description", "calendar_id", "eventLocation", "hasAlarm", "allDay"});

		// A null list is replaced by a new one, which the caller receives only through the return
		// value.
		if (calEventsList == null) {
			calEventsList = new ArrayList<CalendarEventEntity>();
		}

		// In readAllCalendars a null cursor from the first calendar propagates, while one from the
		// second is caught and logged.
		if (cursorEvents == null) {
			throw new Exception("cursorEvents == null");
		}

		// calendars stored here are ignored
		CalendarInfoDao dao = new CalendarInfoDao();
		ArrayList<CalendarInfoEntity> infos = new ArrayList<CalendarInfoEntity>();
		try {
			// If the database read fails, infos stays empty and no calendar is ignored.
			infos = dao.getAll();
		} catch (DBException e) {
			e.printStackTrace();
		}
		// iterate  events
		try {
			while (cursorEvents.moveToNext()) {
				// Column indices follow the projection order: 0 event_id, 1 title, 2 begin, 3 end,
				// 4 description, 5 calendar_id, 6 eventLocation, 7 hasAlarm, 8 allDay.
				boolean hasAlarm = (cursorEvents.getInt(7) == 1);
				boolean allDay = (cursorEvents.getInt(8) == 1);
				int event_calendar_id = cursorEvents.getInt(5); // Column 5 is the Calendar_id field
				boolean ignoreThisCalendar = false;

				int dbItems = infos.size();
				// The loop does not stop at a match; any matching stored calendar ID marks the
				// event as ignored.
				for (int i = 0; i < dbItems; i++) {
					if (event_calendar_id == infos.get(i).getCalId().intValue()) {
						ignoreThisCalendar = true;
					}
				}
				// An event without an alarm passes only when the alert-all-events setting is on.
				if (!ignoreThisCalendar && (hasAlarm || NudnikTools.ShouldAlertAllEvents(context))) {

					// All-day events are dropped only when the ignore-all-day setting is on.
					if (!allDay || !NudnikTools.ShouldIgnoreAllDayEvents(context)) {
						String eventID = cursorEvents.getString(0);
						String eventTitle = cursorEvents.getString(1);

						// Read default setting
						if (!hasAlarm && NudnikTools.ShouldAlertAllEvents(context)) {
							// Events without an alarm get the default reminder time. They are
							// added only if the title or description contains the notification
							// keyword; an event may have neither.
							int EventID = cursorEvents.getInt(0);
							Long begin = cursorEvents.getLong(2);
							Long end = cursorEvents.getLong(3);
							String description = cursorEvents.getString(4);
							String eventLocation = cursorEvents.getString(6);
							int defaultReminder = NudnikTools.getDefaultReminderTime(context);

							boolean keywordTitle = (eventTitle != null && eventTitle.contains(NudnikTools.getNotificationKeyword(context)));
							boolean keywordPresent = (keywordTitle || (description != null && description.contains(NudnikTools.getNotificationKeyword(context))));
							if (keywordPresent) {
								CalendarEventEntity calendarEvent = new CalendarEventEntity(EventID, eventTitle, begin, end, defaultReminder, description, event_calendar_id, eventLocation, context);
								addSortArray(calEventsList, calendarEvent);
							}

						} else {
							// for each reminder
							Cursor cursorReminder = contentResolver.query(Uri.parse(contentCalReminders), new String[]{"minutes", "event_id"}, "event_id=" + eventID, null, null);
							// One entity is built per reminder row, so an event with reminders at
							// 10 and 30 minutes yields two entries, and one with no reminder rows
							// yields none.
							while (cursorReminder != null && cursorReminder.moveToNext()) {
								int minutes = cursorReminder.getInt(0);

								int EventID = cursorEvents.getInt(0);
								Long begin = cursorEvents.getLong(2);
								Long end = cursorEvents.getLong(3);
								String description = cursorEvents.getString(4);
								String eventLocation = cursorEvents.getString(6);

								CalendarEventEntity calendarEvent = new CalendarEventEntity(EventID, eventTitle, begin, end, minutes, description, event_calendar_id, eventLocation, context);
								addSortArray(calEventsList, calendarEvent);
							}
							if (cursorReminder != null) {
								cursorReminder.close();
							}
						}
					}
				}
			}
			// Closed here on success; the catch block closes it on failure.
			cursorEvents.close();
		} catch (Exception e) {
			// Any failure closes the events cursor and is rethrown as a plain Exception that
			// carries only the message.
			cursorEvents.close();
			throw new Exception(e.getMessage());
		}

		return calEventsList;
	}

	/**
	 * Inserts calEvent before the first entry that isAfter it, keeping the list ordered and equal
	 * entries in arrival order. For example, with [A, C] where only C isAfter B, B goes to index
	 * 1, giving [A, B, C]. The loop runs only when the last entry isAfter calEvent, so it always
	 * finds a place.
	 */
	private static void addSortArray(List<CalendarEventEntity> calEventsArray, CalendarEventEntity calEvent) {
		CalendarEventEntity calEventPrev;

		// Entries whose absolute reminder time is not after now are dropped without notice.
		if (calEvent.getAbsoluteReminderTime().after(new Date())) {
			// Fast path: append when the event is not earlier than the current last entry.
			if (calEventsArray.size() == 0 || !calEventsArray.get(calEventsArray.size() - 1).isAfter(calEvent)) {
				calEventsArray.add(calEvent);
			} else {
				//search location
				for (int i = 0; i < calEventsArray.size(); i++) {
					calEventPrev = calEventsArray.get(i);
					if (calEventPrev.isAfter(calEvent)) {
						//add before
						calEventsArray.add(i, calEvent);
						return;
					}
				}
			}
		}
	}

	/**
	 * Appends the window bounds in milliseconds as two path IDs on the instances URI; with
	 * minuteStart 0 and minuteEnd 10080 they are now and now + 604,800,000.
	 */
	private static Cursor fetchEvents(Context context, ContentResolver contentResolver, long minuteStart, long minuteEnd, String contentCalInstances, String[] asProjection) {
		long now = new Date().getTime();
		Uri.Builder builderevents = Uri.parse(contentCalInstances).buildUpon();
		ContentUris.appendId(builderevents, now - minuteStart * 60 * 1000);
		ContentUris.appendId(builderevents, now + minuteEnd * 60 * 1000);

		Cursor cursorEvents = contentResolver.query(builderevents.build()
				, asProjection
				, null, null, null);
		// May be null; the caller turns a null cursor into an exception.
		return cursorEvents;
	}

}
