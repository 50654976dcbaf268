/*
 * Robolectric tests for the path from a calendar event to a ringing reminder. The looker broadcast
 * finds the next event, schedules a one-shot or repeating alarm and posts an ongoing notice;
 * firing that alarm then posts the reminder notification. runLooker() sends the looker broadcast,
 * idles the main looper and runs the services it starts. The tests cover alarm mode and interval
 * settings, a time limit, rescheduling rules, events at the same minute, and behaviour during a
 * phone call.
 */
package velnoVik.nudnik.full.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velnoVik.nudnik.full.Host.MINUTE;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import velnoVik.nudnik.full.Host;
import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.gui.ShowEvent;
import velnoVik.nudnik.full.receivers.EventsLookerAlarm;
import velnoVik.nudnik.full.receivers.OneShotAlarm;
import velnoVik.nudnik.full.receivers.RepeatingAlarm;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {

	/**
	 * The vibration pattern the free version uses, whichever pattern setting is chosen.
	 */
	private static final long[] FREE_PATTERN = { 0, 100, 200, 300 };
	private long now;
	/**
	 * Id of the calendar that every event here belongs to; it is cast to int where the entity
	 * constructor needs one.
	 */
	private long work;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		now = System.currentTimeMillis();
		work = Host.calendar("Work", 0xff00aa00);
		notifications = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static void runLooker() throws Exception {
		Host.app().sendBroadcast(new Intent(Host.app(), EventsLookerAlarm.class));
		ShadowLooper.idleMainLooper();
		Host.runStartedServices();
	}

	@Test
	public void theLookerSchedulesTheReminderWhoseAlarmPostsTheNotification() throws Exception {
		long standup = Host.event("Standup", now + 30 * MINUTE, work, false, 10);
		Host.event("Lunch", now + 120 * MINUTE, work, false, 10);
		NudnikTools.startEventLookerAlarm(Host.app());

		Host.fire(Host.alarmsFor(EventsLookerAlarm.class).get(0));
		List<ScheduledAlarm> reminders = Host.alarmsFor(RepeatingAlarm.class);
		assertEquals(1, reminders.size());
		// Standup at now + 30 minutes with a 10 minute lead triggers at now + 20 minutes and
		// repeats every 10000 ms by default.
		assertEquals(now + 20 * MINUTE, reminders.get(0).triggerAtTime);
		assertEquals(10000L, reminders.get(0).interval);
		// The ongoing notice is posted under id -1 and names the next event.
		Notification ongoing = notifications.getNotification(-1);
		assertEquals("Next reminder", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Standup", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Host.fire(reminders.get(0));
		// The reminder notification is posted under the calendar event id.
		Notification alarm = notifications.getNotification((int) standup);
		assertEquals("Nudnik", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Standup", alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertArrayEquals(FREE_PATTERN, alarm.vibrate);
		assertEquals("android.resource://velnoVik.nudnik.full/" + R.raw.bird_notif, alarm.sound.toString());
		// Tapping the notification opens ShowEvent with the title in the CurrentReminderTitle
		// extra.
		Intent tap = shadowOf(alarm.contentIntent).getSavedIntent();
		assertEquals(ShowEvent.class.getName(), tap.getComponent().getClassName());
		assertEquals("Standup", tap.getStringExtra("CurrentReminderTitle"));
	}

	@Test
	public void theAlarmIsOneShotRepeatingOrNoneAsSet() throws Exception {
		long standup = Host.event("Standup", now + 30 * MINUTE, work, false, 10);
		// Mode 0 schedules nothing, mode 1 schedules a one-shot alarm at the same time with no
		// interval, and mode 2 schedules a repeating alarm.
		Host.setting(R.string.nudink_alarm_settings, "0");
		runLooker();
		assertTrue(Host.alarmsFor(OneShotAlarm.class).isEmpty());
		assertTrue(Host.alarmsFor(RepeatingAlarm.class).isEmpty());

		Host.setting(R.string.nudink_alarm_settings, "1");
		runLooker();
		assertEquals(now + 20 * MINUTE, Host.alarmsFor(OneShotAlarm.class).get(0).triggerAtTime);
		assertEquals(0L, Host.alarmsFor(OneShotAlarm.class).get(0).interval);

		// The saved reminder is cleared so that the next looker run schedules again; an unchanged
		// reminder is otherwise skipped, as a later test shows.
		NudnikTools.clearReminder(Host.app());
		Host.setting(R.string.nudink_alarm_settings, "2");
		// An interval setting of 30 becomes 30000 ms, so the setting is in seconds.
		Host.setting(R.string.pref_repeat_alarm_interval, "30");
		runLooker();
		assertEquals(30000L, Host.alarmsFor(RepeatingAlarm.class).get(0).interval);

		// switched to one shot while the repeating alarm is set: stopping it still stops it
		Host.setting(R.string.nudink_alarm_settings, "1");
		// The entity passed to cancelAlarm is rebuilt from the same event id.
		NudnikTools.cancelAlarm(Host.app(), new CalendarEventEntity((int) standup, "Standup", now + 30 * MINUTE, now + 90 * MINUTE, 10, "", (int) work, "", Host.app()));
		assertTrue(Host.alarmsFor(RepeatingAlarm.class).isEmpty());
	}

	@Test
	public void anAlarmPastItsTimeLimitIsCancelledWithNothingPosted() throws Exception {
		Host.setting(R.string.pref_max_repeat, "5");
		CalendarEventEntity late = new CalendarEventEntity(4, "Late", now - 20 * MINUTE, now, 5, "", (int) work, "", Host.app());
		// With a limit of 5 set, an event that began 20 minutes ago and ends now is past that
		// limit, so firing its alarm cancels it and posts nothing.
		NudnikTools.scheduelAlarm(now - 25 * MINUTE, late, Host.app());

		Host.fire(Host.alarmsFor(RepeatingAlarm.class).get(0));
		assertTrue(Host.alarmsFor(RepeatingAlarm.class).isEmpty());
		assertEquals(0, notifications.size());
	}

	@Test
	public void theLookerReschedulesOnlyForAnotherEventOrAMovedReminder() throws Exception {
		Host.event("Standup", now + 30 * MINUTE, work, false, 10);
		runLooker();
		ScheduledAlarm first = Host.alarmsFor(RepeatingAlarm.class).get(0);
		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		// The alarm is cancelled directly in the alarm manager; the saved reminder still matches
		// the calendar, so the next run leaves nothing scheduled.
		alarms.cancel(first.operation);

		runLooker();
		assertTrue(Host.alarmsFor(RepeatingAlarm.class).isEmpty());

		// the saved reminder was 5 minutes earlier than the calendar's now
		Host.app().getSharedPreferences(NudnikTools.PREFS_NAME, 0).edit().putInt(NudnikTools.CURRENT_REMINDER_REMIND, 15).commit();
		// The saved lead of 15 differs from the calendar's 10, so this run reschedules at now + 30
		// - 10 = now + 20 minutes.
		runLooker();
		assertEquals(now + 20 * MINUTE, Host.alarmsFor(RepeatingAlarm.class).get(0).triggerAtTime);

		// Coffee at now + 15 with a 5 minute lead triggers at now + 10. That is earlier than
		// Standup, so Coffee replaces its alarm and becomes the saved reminder.
		Host.event("Coffee", now + 15 * MINUTE, work, false, 5);
		runLooker();
		assertEquals(now + 10 * MINUTE, Host.alarmsFor(RepeatingAlarm.class).get(0).triggerAtTime);
		assertEquals(1, Host.alarmsFor(RepeatingAlarm.class).size());
		assertEquals("Coffee", Host.app().getSharedPreferences(NudnikTools.PREFS_NAME, 0).getString(NudnikTools.CURRENT_REMINDER_TITLE, ""));
	}

	@Test
	public void eventsAtTheSameMinuteAreAllScheduled() throws Exception {
		Host.event("Standup", now + 30 * MINUTE, work, false, 10);
		Host.event("Retro", now + 30 * MINUTE, work, false, 10);
		runLooker();
		List<ScheduledAlarm> reminders = Host.alarmsFor(RepeatingAlarm.class);
		assertEquals(2, reminders.size());
		// Both alarms share one trigger time, and the ongoing notice's title counts the extra
		// event.
		assertEquals(reminders.get(0).triggerAtTime, reminders.get(1).triggerAtTime);
		assertEquals("Next reminder (1)", notifications.getNotification(-1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void duringACallTheAlarmIsSilentAndTheFreeVersionKeepsItsLightAndPattern() throws Exception {
		// Red LED and pattern 2 are set, yet the free version posts a white light and its fixed
		// pattern.
		Host.setting(R.string.nudnik_led_color, "-65536");
		Host.setting(R.string.nudnik_vibration_patterns_key, "2");
		Host.setting(R.string.nudnik_notif_vibrate, false);
		CalendarEventEntity standup = new CalendarEventEntity(8, "Standup", now + 10 * MINUTE, now + 20 * MINUTE, 10, "", (int) work, "", Host.app());
		NudnikTools.scheduelAlarm(now, standup, Host.app());
		Host.fire(Host.alarmsFor(RepeatingAlarm.class).get(0));
		Notification idle = notifications.getNotification(8);
		assertEquals(0xffffffff, idle.ledARGB);
		assertArrayEquals(FREE_PATTERN, idle.vibrate);

		// The phone-state broadcast registers a listener. Setting the call state to off-hook then
		// makes the next fired alarm post without sound or vibration.
		Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Host.fire(Host.alarmsFor(RepeatingAlarm.class).get(0));
		Notification inCall = notifications.getNotification(8);
		assertNull(inCall.sound);
		assertNull(inCall.vibrate);
		assertEquals(0xffffffff, inCall.ledARGB);

		// a later broadcast renews the one listener rather than adding another
		Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		// The shadow keeps its registrations in a non-public field, which is read by reflection to
		// count the listeners.
		Field listeners = ShadowTelephonyManager.class.getDeclaredField("phoneStateRegistrations");
		listeners.setAccessible(true);
		assertEquals(1, ((Map<?, ?>) listeners.get(shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)))).size());
	}
}
