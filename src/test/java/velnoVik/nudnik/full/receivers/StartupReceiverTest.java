/*
 * Robolectric tests of what a boot broadcast does, with and without the accepted flag in the eula
 * preferences. boot() sends BOOT_COMPLETED and idles the main looper so the receiver runs. The
 * second test then runs the started services before checking the stored reminders, the alarms and
 * the saved reminder id.
 */
package velnoVik.nudnik.full.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velnoVik.nudnik.full.Host.MINUTE;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import velnoVik.nudnik.full.Host;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarEventDao;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;

@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {

	private long now;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		now = System.currentTimeMillis();
	}

	private static void boot() {
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, which must be idled before any checks.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void withoutTheEulaFlagABootStartsNothing() {
		// saveReminder records event id 3 as the current reminder, and without the flag a boot
		// leaves it unchanged.
		new CalendarEventEntity(3, "Dentist", now + 60 * MINUTE, now + 90 * MINUTE, 10, "", 1, "", Host.app()).saveReminder(Host.app());
		boot();
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertEquals(3, Host.app().getSharedPreferences(NudnikTools.PREFS_NAME, 0).getInt(NudnikTools.CURRENT_REMINDER_ID, -1));
	}

	@Test
	public void withTheFlagABootReschedulesSnoozesDropsTheRestAndStartsTheLooker() throws Exception {
		Host.app().getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
		CalendarEventDao dao = new CalendarEventDao();
		CalendarEventEntity snoozed = new CalendarEventEntity(3, "Dentist", now - 10 * MINUTE, now + 30 * MINUTE, 10, "", 1, "", Host.app());
		snoozed.setSnooze(true);
		// The snooze keeps its own alarm time, 25 minutes from now, and the boot must reuse that
		// time.
		snoozed.setAlarmStartTime(now + 25 * MINUTE);
		dao.persistEntity(snoozed);
		CalendarEventEntity plain = new CalendarEventEntity(4, "Standup", now + 60 * MINUTE, now + 90 * MINUTE, 10, "", 1, "", Host.app());
		dao.persistEntity(plain);
		// plain is both a stored row and the saved current reminder; the boot removes both.
		plain.saveReminder(Host.app());

		boot();
		Host.runStartedServices();

		List<CalendarEventEntity> left = dao.getAll();
		assertEquals(1, left.size());
		assertEquals("Dentist", left.get(0).getTitle());
		assertEquals(now + 25 * MINUTE, Host.alarmsFor(RepeatingAlarm.class).get(0).triggerAtTime);
		assertEquals(1, Host.alarmsFor(RepeatingAlarm.class).size());
		// The looker alarm repeats at EVENT_LOOKER_INTERVAL.
		assertEquals(NudnikTools.EVENT_LOOKER_INTERVAL.longValue(), Host.alarmsFor(EventsLookerAlarm.class).get(0).interval);
		assertTrue(Host.app().getSharedPreferences(NudnikTools.PREFS_NAME, 0).getInt(NudnikTools.CURRENT_REMINDER_ID, -1) == -1);
	}
}
