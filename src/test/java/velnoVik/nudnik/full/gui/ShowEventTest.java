/*
 * Robolectric tests for the screen that shows one calendar reminder, reached in three ways: from
 * an intent built by the reminder entity, from a row of the alarm list, and from a tapped
 * notification. Each test starts from Host.reset() and builds the screen with the helpers below.
 * It then checks rendered text, the alarms left in the alarm manager, the rows stored through
 * CalendarEventDao, and the toasts and notifications. Together the tests fix which actions stop a
 * ringing alarm, which snooze choices the free version allows, and how times, lead times and text
 * sizes are shown.
 */
package velnoVik.nudnik.full.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velnoVik.nudnik.full.Host.MINUTE;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import velnoVik.nudnik.full.Host;
import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.receivers.EventsLookerAlarm;
import velnoVik.nudnik.full.receivers.RepeatingAlarm;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarEventDao;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;

@RunWith(RobolectricTestRunner.class)
public class ShowEventTest {

	/**
	 * Wall-clock time read once per test; every event time is an offset from it, so the alarm
	 * assertions compare against the same base.
	 */
	private long now;
	/**
	 * Id of the calendar that every reminder built here belongs to; its name and colour are what
	 * the first test expects on screen.
	 */
	private int personal;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		now = System.currentTimeMillis();
		// Host.calendar returns a long, which is narrowed to int because the entity constructor
		// takes the calendar id as an int.
		personal = (int) Host.calendar("Personal", 0xff1565c0);
	}

	/**
	 * Every reminder uses event id 12, which is why the clearing test looks up notification 12;
	 * only the times and lead minutes vary between tests.
	 */
	private CalendarEventEntity reminder(long begin, long end, int minutes) {
		return new CalendarEventEntity(12, "Dentist", begin, end, minutes, "Bring the card", personal, "Main Street", Host.app());
	}

	/**
	 * Goes through the entity's own intent builder, so the screen reads its extras exactly as they
	 * are sent for a real reminder.
	 */
	private static ShowEvent show(CalendarEventEntity reminder) {
		return show(reminder.sendReminderToIntent(Host.app(), ShowEvent.class));
	}

	private static ShowEvent show(Intent intent) {
		// setup() takes the activity through create, start and resume, so the layout and any work
		// done on showing have run before the test looks.
		return Robolectric.buildActivity(ShowEvent.class, intent).setup().get();
	}

	private static ShowEvent open(AlarmController list, int row) {
		// The click only records the start request on the list's shadow; that intent is read back
		// and replayed into a fresh activity.
		list.getListView().performItemClick(null, row, row);
		return show(shadowOf(list).getNextStartedActivity());
	}

	private static ShowEvent tap(Notification notification) throws Exception {
		// Sending the PendingIntent records the start on the application shadow, not on an
		// activity, so the started intent is read from Host.app().
		notification.contentIntent.send();
		return show(shadowOf(Host.app()).getNextStartedActivity());
	}

	private static String text(ShowEvent screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheReminderInTheChosenLayoutWithItsCalendar() {
		// Display style 7 is the one whose root background is the blackboard drawable checked
		// below.
		Host.setting(R.string.nudnik_event_show, "7");
		ShowEvent screen = show(reminder(now + 120 * MINUTE, now + 180 * MINUTE, 90));

		assertEquals("Dentist", text(screen, R.id.TextView_EventTitle));
		assertTrue(text(screen, R.id.TextView_EventTime).startsWith("When: "));
		// A lead time of 90 minutes is shown in whole hours, so the remaining 30 minutes are
		// dropped and the text reads 1h.
		assertEquals("Reminder 1h", text(screen, R.id.TextView_EventReminder));
		assertEquals("Main Street", text(screen, R.id.TextView_EventLocation));
		assertEquals("Bring the card", text(screen, R.id.TextView_EventDescription));
		assertEquals("Calendar: Personal", text(screen, R.id.TextView_EventCalendar));
		// The colour strip takes the colour given to the calendar in setUp.
		assertEquals(0xff1565c0, ((ColorDrawable) screen.findViewById(R.id.showEvent_colorLayout).getBackground()).getColor());
		View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.blackboard, shadowOf(root.getBackground()).getCreatedFromResId());
		assertEquals(2, ((ViewGroup) screen.findViewById(R.id.LinearLayout_extras)).getChildCount());
		assertEquals(View.GONE, screen.findViewById(R.id.Button_StopAlarm).getVisibility());
		// Rendering the reminder must leave no database cursor open.
		Host.assertCursorsClosed();

		ShadowActivity shadow = shadowOf(screen);
		// Menu items are clicked through the activity shadow; each one either starts an activity
		// or opens a dialog, which is identified by its title.
		shadow.clickMenuItem(R.id.menu_settings_item);
		assertEquals(PreferencesActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.menu_snooze_item);
		assertEquals("Remind me in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadow.clickMenuItem(R.id.menu_help_item);
		assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void snoozeForOneMinuteIsStoredAndScheduledLongerOnesNeedTheFullVersion() throws Exception {
		ShowEvent screen = show(reminder(now + 30 * MINUTE, now + 60 * MINUTE, 10));
		screen.findViewById(R.id.Button_Snooze).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// OK is pressed without changing the selection, and the assertions below show that this
		// default is a one-minute snooze.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs anything the click queued before the checks.
		ShadowLooper.idleMainLooper();

		long alarm = Host.alarmsFor(RepeatingAlarm.class).get(0).triggerAtTime;
		// now was read in setUp, before the screen was built, so the trigger time is compared with
		// now plus one minute within a 5 second margin rather than exactly.
		assertTrue(Math.abs(alarm - (now + MINUTE)) < 5000);
		List<CalendarEventEntity> stored = new CalendarEventDao().getAll();
		assertEquals(1, stored.size());
		assertTrue(stored.get(0).isSnooze());
		assertEquals(alarm, stored.get(0).getAlarmStartTime());
		assertEquals("Reminder snoozed", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		// A newly built alarm list reads the stored snooze and labels its first row with the
		// reminder title.
		AlarmController list = Robolectric.buildActivity(AlarmController.class).setup().get();
		assertTrue(((String) list.getListAdapter().getItem(0)).startsWith("Snooze for: Dentist\n"));
		// Cancelling the snooze's alarm also deletes its stored row, so the table is empty for the
		// second half of the test.
		NudnikTools.cancelAlarm(Host.app(), stored.get(0));
		assertTrue(new CalendarEventDao().getAll().isEmpty());

		screen = show(reminder(now + 30 * MINUTE, now + 60 * MINUTE, 10));
		screen.findViewById(R.id.Button_Snooze).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking row 1 picks a longer snooze; the free version refuses it with a toast, stores
		// nothing and leaves the screen open.
		dialog.getListView().setItemChecked(1, true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Available in the full version only", ShadowToast.getTextOfLatestToast());
		assertTrue(new CalendarEventDao().getAll().isEmpty());
		assertFalse(screen.isFinishing());

		// The neutral button opens a second dialog for choosing a time; confirming that dialog is
		// refused in the same way.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remind me at", shadowOf(custom).getTitle().toString());
		custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Available in the full version only", ShadowToast.getTextOfLatestToast());
		assertTrue(new CalendarEventDao().getAll().isEmpty());
	}

	@Test
	public void showingClearingAndTheVolumeKeyEachResetTheAlarm() throws Exception {
		CalendarEventEntity reminder = reminder(now + 30 * MINUTE, now + 60 * MINUTE, 10);
		// The alarm is scheduled from now and then fired, which posts the reminder notification
		// and gives the test a ringing alarm to stop.
		NudnikTools.scheduelAlarm(now, reminder, Host.app());
		Host.fire(Host.alarmsFor(RepeatingAlarm.class).get(0));
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		// the free version resets the alarm as soon as the screen shows
		ShowEvent screen = show(reminder);
		// Besides the repeating alarm going away, the looker alarm stays set and the saved
		// reminder id falls back to the -1 default.
		assertTrue(Host.alarmsFor(RepeatingAlarm.class).isEmpty());
		assertEquals(1, Host.alarmsFor(EventsLookerAlarm.class).size());
		assertEquals(-1, Host.app().getSharedPreferences(NudnikTools.PREFS_NAME, 0).getInt(NudnikTools.CURRENT_REMINDER_ID, -1));

		// The alarm is scheduled again before each action, so that each action is shown to cancel
		// it on its own.
		NudnikTools.scheduelAlarm(now, reminder, Host.app());
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(Host.alarmsFor(RepeatingAlarm.class).isEmpty());
		assertEquals("Alarm stopped", ShadowToast.getTextOfLatestToast());

		NudnikTools.scheduelAlarm(now, reminder, Host.app());
		// Clearing removes the notification posted under event id 12 and also closes the screen.
		screen.findViewById(R.id.Button_ClearNotif).performClick();
		assertTrue(Host.alarmsFor(RepeatingAlarm.class).isEmpty());
		assertNull(shadowOf(notifications).getNotification(12));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void leadTimeInMinutesUnderAnHourAndTheEndDateOnlyOnAnotherDay() {
		// The start is set two days ahead at 10:00, so both events begin on one future day; the
		// 24-hour event then ends on the following day.
		Calendar begin = Calendar.getInstance();
		begin.add(Calendar.DAY_OF_MONTH, 2);
		begin.set(Calendar.HOUR_OF_DAY, 10);
		long start = begin.getTimeInMillis();

		ShowEvent sameDay = show(reminder(start, start + 60 * MINUTE, 45));
		assertEquals("Reminder 45min", text(sameDay, R.id.TextView_EventReminder));
		// When the event starts and ends on the same day, the time text has three comma-separated
		// parts; an end on another day adds its date, giving five.
		assertEquals(3, text(sameDay, R.id.TextView_EventTime).split(",").length);

		ShowEvent twoDays = show(reminder(start, start + 24 * 60 * MINUTE, 60));
		assertEquals("Reminder 1h", text(twoDays, R.id.TextView_EventReminder));
		assertEquals(5, text(twoDays, R.id.TextView_EventTime).split(",").length);
	}

	@Test
	public void lookingAtAReminderFromTheListLeavesItAndItsSnoozeSet() throws Exception {
		// The event is 30 minutes away with a 10 minute lead; firing the looker after the list is
		// built schedules its reminder alarm.
		Host.event("Standup", now + 30 * MINUTE, personal, false, 10);
		AlarmController list = Robolectric.buildActivity(AlarmController.class).setup().get();
		Host.fire(Host.alarmsFor(EventsLookerAlarm.class).get(0));
		// Opening from the list, unlike opening from a reminder intent, keeps the single repeating
		// alarm set.
		ShowEvent screen = open(list, 1);
		assertEquals("Standup", text(screen, R.id.TextView_EventTitle));
		assertEquals(1, Host.alarmsFor(RepeatingAlarm.class).size());

		screen.findViewById(R.id.Button_Snooze).performClick();
		// OK on the snooze dialog stores a one-minute snooze, as in the snooze test.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Refreshing rebuilds the rows from the stored reminders. In the end both the original
		// alarm and the snooze alarm are set, while only the snooze is stored.
		shadowOf(list).clickMenuItem(R.id.menu_refresh_item);
		assertEquals("Snooze for: Standup", text(open(list, 1), R.id.TextView_EventTitle));
		shadowOf(list).clickMenuItem(R.id.menu_refresh_item);
		assertTrue(((String) list.getListAdapter().getItem(0)).startsWith("Snooze for: Standup\n"));
		assertEquals(2, Host.alarmsFor(RepeatingAlarm.class).size());
		assertEquals(1, new CalendarEventDao().getAll().size());
	}

	@Test
	public void theRingingNotificationStopsTheAlarmWhileTheOngoingOneOnlyShowsIt() throws Exception {
		long standup = Host.event("Standup", now + 30 * MINUTE, personal, false, 10);
		AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		// The volume is set to 5 so the test can see it drop to 2 while the alarm rings and return
		// to 5 once the alarm is stopped.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		NudnikTools.startEventLookerAlarm(Host.app());
		Host.fire(Host.alarmsFor(EventsLookerAlarm.class).get(0));
		Host.fire(Host.alarmsFor(RepeatingAlarm.class).get(0));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification id -1 is the ongoing next-reminder notice; tapping it opens the reminder
		// but leaves the alarm set.
		assertEquals("Standup", text(tap(shadowOf(notifications).getNotification(-1)), R.id.TextView_EventTitle));
		assertEquals(1, Host.alarmsFor(RepeatingAlarm.class).size());

		// The ringing notification is posted under the event id; tapping it stops the alarm and
		// puts the volume back.
		assertEquals("Standup", text(tap(shadowOf(notifications).getNotification((int) standup)), R.id.TextView_EventTitle));
		assertTrue(Host.alarmsFor(RepeatingAlarm.class).isEmpty());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}

	@Test
	public void twelveHourTimesShowNoonAndMidnightAsTwelve() {
		// The system setting for 12-hour time is switched on, so the event times below are written
		// with am and pm.
		Settings.System.putString(Host.app().getContentResolver(), Settings.System.TIME_12_24, "12");
		Calendar begin = Calendar.getInstance();
		begin.add(Calendar.DAY_OF_MONTH, 2);
		begin.set(Calendar.HOUR_OF_DAY, 12);
		begin.set(Calendar.MINUTE, 30);
		long noon = begin.getTimeInMillis();
		// 12:30 plus 180 minutes ends at 3:30pm, and hour 12 is shown as 12 rather than 0.
		assertTrue(text(show(reminder(noon, noon + 180 * MINUTE, 10)), R.id.TextView_EventTime).endsWith(", 12:30pm - 3:30pm"));

		begin.set(Calendar.HOUR_OF_DAY, 0);
		begin.set(Calendar.MINUTE, 15);
		long midnight = begin.getTimeInMillis();
		// Hour 0 with minute 15 is shown as 12:15am, and one hour later as 1:15am.
		assertTrue(text(show(reminder(midnight, midnight + 60 * MINUTE, 10)), R.id.TextView_EventTime).endsWith(", 12:15am - 1:15am"));
	}

	@Test
	public void theFontSettingAddsToTheTextSizeAtEveryScreenDensity() {
		// Font choice 2 enlarges the title text.
		Host.setting(R.string.nudnik_choose_font_key, "2");
		CalendarEventEntity dentist = reminder(now + 30 * MINUTE, now + 60 * MINUTE, 10);
		float atDensityOne = ((TextView) show(dentist).findViewById(R.id.TextView_EventTitle)).getTextSize();
		// xhdpi has a density of 2 against the default of 1, so the title size, including the
		// added font size, must exactly double.
		RuntimeEnvironment.setQualifiers("xhdpi");
		assertEquals(2 * atDensityOne, ((TextView) show(dentist).findViewById(R.id.TextView_EventTitle)).getTextSize(), 0.01f);
	}
}
