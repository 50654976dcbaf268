/*
 * Runs CalendarRead.readCalendar against calendars, events and settings set up through Host. Each
 * returned row is reduced to title@reminder minutes, so a whole result compares as one string.
 * setUp resets Host before each test and adds the Work calendar. The tests cover which reminders
 * of the coming week give rows and in what order, events with no reminder, and the settings and
 * stored calendars that drop rows.
 */
package velnoVik.nudnik.full.tools.calendar;

import static org.junit.Assert.assertEquals;
import static velnoVik.nudnik.full.Host.MINUTE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import velnoVik.nudnik.full.Host;
import velnoVik.nudnik.full.R;

@RunWith(RobolectricTestRunner.class)
public class CalendarReadTest {

	private long now;
	private long work;

	@Before
	public void setUp() throws Exception {
		// Reset first so events and settings from an earlier test do not leak in.
		Host.reset();
		now = System.currentTimeMillis();
		work = Host.calendar("Work", 0xff0000ff);
	}

	private static List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (CalendarEventEntity event : CalendarRead.readCalendar(Host.app())) {
			titles.add(event.getTitle() + "@" + event.getEventReminderMinutes());
		}
		return titles;
	}

	@Test
	public void oneRowPerComingReminderOfTheWeekSortedByReminderTime() {
		// Reminder times from now are Review at 30 and 110 minutes, Lunch at 40, Call at 110, and
		// Passed 10 minutes ago; Next month is far past the week, so it and Passed drop out.
		Host.event("Review", now + 120 * MINUTE, work, false, 10, 90);
		Host.event("Lunch", now + 60 * MINUTE, work, false, 20);
		Host.event("Call", now + 140 * MINUTE, work, false, 30);
		Host.event("Passed", now + 20 * MINUTE, work, false, 30);
		Host.event("Next month", now + 30 * 24 * 60 * MINUTE, work, false, 10);

		// Review@10 and Call@30 share their reminder time; both stay
		assertEquals("[Review@90, Lunch@20, Review@10, Call@30]", titles().toString());
	}

	@Test
	public void eventsWithoutReminderNeedAlertAllEventsAndTheKeyword() {
		// Neither event has a reminder, so with default settings neither is listed.
		Host.event("Gym", now + 60 * MINUTE, work, false);
		Host.event("Gym #nudge", now + 90 * MINUTE, work, false);
		assertEquals("[]", titles().toString());

		Host.setting(R.string.nudnik_alert_events_key, true);
		Host.setting(R.string.nudnik_keyword_notify_key, "#nudge");
		Host.setting(R.string.nudnik_default_notify_time_key, "15");
		// an event without a title costs no other event its reminder
		Host.event(null, now + 100 * MINUTE, work, false);
		// Only the title holding the keyword gets a row, at the default 15 minutes.
		assertEquals("[Gym #nudge@15]", titles().toString());
	}

	@Test
	public void skipsTheStoredCalendarsAndAllDayEventsWhenAsked() throws Exception {
		long home = Host.calendar("Home", 0xffff0000);
		Host.event("Standup", now + 60 * MINUTE, work, false, 5);
		Host.event("Holiday", now + 120 * MINUTE, home, true, 5);
		Host.event("Plumber", now + 180 * MINUTE, home, false, 5);
		// By default, all-day events and every calendar count.
		assertEquals("[Standup@5, Holiday@5, Plumber@5]", titles().toString());

		Host.setting(R.string.nudnik_ignore_allday_events_key, true);
		assertEquals("[Standup@5, Plumber@5]", titles().toString());

		// Storing Work through CalendarInfoDao drops its Standup row, leaving only Home's.
		new CalendarInfoDao().persistEntity(new CalendarInfoEntity((int) work, "Work"));
		assertEquals("[Plumber@5]", titles().toString());
	}
}
