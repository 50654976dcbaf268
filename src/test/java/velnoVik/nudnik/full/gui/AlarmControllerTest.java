package velnoVik.nudnik.full.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velnoVik.nudnik.full.Host.MINUTE;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velnoVik.nudnik.full.Host;
import velnoVik.nudnik.full.tools.NudnikContext;
import velnoVik.nudnik.full.tools.calendar.CalendarEventDao;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;

@RunWith(RobolectricTestRunner.class)
public class AlarmControllerTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@Test
	public void listsRemindersInOrderWithSnoozesAndOpensTheTappedOne() throws Exception {
		long now = System.currentTimeMillis();
		long work = Host.calendar("Work", 0xff00aa00);
		Host.event("Dentist", now + 120 * MINUTE, work, false, 30);
		Host.event("Standup", now + 60 * MINUTE, work, false, 10);
		CalendarEventEntity snoozed = new CalendarEventEntity(99, "Call mum", now, now + MINUTE, 0, "", (int) work, "", Host.app());
		snoozed.setSnooze(true);
		snoozed.setAlarmStartTime(now + 70 * MINUTE);
		new CalendarEventDao().persistEntity(snoozed);

		AlarmController activity = Robolectric.buildActivity(AlarmController.class).setup().get();

		assertNotNull(NudnikContext.getContext());
		ListAdapter rows = activity.getListAdapter();
		assertEquals(3, rows.getCount());
		assertTrue(((String) rows.getItem(0)).startsWith("Standup\n"));
		assertTrue(((String) rows.getItem(1)).startsWith("Snooze for: Call mum\n"));
		assertTrue(((String) rows.getItem(2)).startsWith("Dentist\n"));

		ListView list = activity.getListView();
		list.performItemClick(null, 3, 3);
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowEvent.class.getName(), shown.getComponent().getClassName());
		assertEquals("Dentist", shown.getStringExtra("CurrentReminderTitle"));
		assertEquals(30, shown.getIntExtra("CurrentReminderReminder", 0));
	}
}
