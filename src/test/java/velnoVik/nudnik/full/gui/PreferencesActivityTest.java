/*
 * Builds PreferencesActivity after a fresh reset and works it through its list rows and dialogs,
 * the way a user would. tap() finds a preference's row by object identity, and ok() confirms a
 * dialog and drains the looper that its click posts to. The first test checks that every key in
 * KEYS has a preference and that each click item takes effect. These cover calendars to skip,
 * vibration patterns, the test alarm, the ongoing notification, the event preview and the reset of
 * the calendar app choice. The second test breaks the skip table, then makes the database
 * read-only, and checks that both failures end in a toast while the stored choice survives.
 */
package velnoVik.nudnik.full.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velnoVik.nudnik.full.Host.MINUTE;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import velnoVik.nudnik.full.Host;
import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.persistence.DBManager;
import velnoVik.nudnik.full.receivers.RepeatingAlarm;
import velnoVik.nudnik.full.tools.NudnikContext;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarInfoDao;
import velnoVik.nudnik.full.tools.calendar.CalendarInfoEntity;
import velnoVik.nudnik.full.tools.calendar.CalendarRead;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	/**
	 * These are string resources whose text is a preference key. Each one must resolve to a
	 * preference.
	 */
	private static final int[] KEYS = { R.string.nudink_alarm_settings, R.string.pref_repeat_alarm_interval,
			R.string.pref_max_repeat, R.string.nudnik_led_color, R.string.nudnik_shaketostop_sensitivity_key,
			R.string.nudnik_choose_font_key, R.string.nudnik_default_notify_time_key,
			R.string.nudnik_shaketosnooze_snoozetime_key, R.string.nudnik_ongoing_next_event_key,
			R.string.nudnik_turnon_screen_key, R.string.nudnik_increasing_alarm_key, R.string.nudnik_notif_vibrate,
			R.string.nudnik_notif_sound, R.string.nudnik_default_ringtone, R.string.nudnik_alert_events_key,
			R.string.nudnik_ignore_allday_events_key, R.string.nudnik_popup_screen_key,
			R.string.nudnik_unlockscreen_key, R.string.nudnik_override_silentmode_key,
			R.string.nudnik_shaketostop_key, R.string.nudnik_shaketosnooze_key, R.string.nudnik_debugIsOn,
			R.string.nudnik_keyword_notify_key, R.string.nudnik_ringtone,
			R.string.nudnik_reset_calendar_app_settings, R.string.nudnik_event_show,
			R.string.nudnik_calendar_choice_key, R.string.nudnik_test_notification_key,
			R.string.nudnik_vibration_patterns_key };

	private PreferencesActivity settings;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// The activity is built after reset so it reads the fresh context and database.
		settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a top-level item of the settings list, as a user would. */
	private void tap(int key) {
		Preference preference = settings.findPreference(settings.getString(key));
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		// Rows are matched by object identity, so only top-level rows are found. A preference
		// inside a nested screen ends in the AssertionError below.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == preference) {
				list.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row for " + preference.getKey());
	}

	private static AlertDialog ok(AlertDialog dialog) {
		// AlertDialog posts button clicks to the main looper, so the click takes effect only after
		// idling.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void everySettingIsThereAndTheClickItemsDoTheirJobs() throws Exception {
		assertNotNull(NudnikContext.getContext());
		for (int key : KEYS) {
			// The key text is the failure message, so a missing key is named in the error.
			assertNotNull(settings.getString(key), settings.findPreference(settings.getString(key)));
		}
		long now = System.currentTimeMillis();
		Host.calendar("Work", 0);
		long home = Host.calendar("Home", 0);
		// Home's only event has a reminder, so once Home is skipped the calendar read must come
		// back empty.
		Host.event("Plumber", now + 60 * MINUTE, home, false, 5);

		tap(R.string.nudnik_calendar_choice_key);
		AlertDialog calendars = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the second calendar listed, Home. Confirming stores it as the one calendar to
		// skip.
		calendars.getListView().performItemClick(null, 1, 1);
		ok(calendars);
		List<CalendarInfoEntity> skipped = new CalendarInfoDao().getAll();
		assertEquals(1, skipped.size());
		assertEquals("Home", skipped.get(0).getDisplayName());
		assertTrue(CalendarRead.readCalendar(Host.app()).isEmpty());
		// Every cursor the provider handed out during the read above must have been closed.
		Host.assertCursorsClosed();

		tap(R.string.nudnik_vibration_patterns_key);
		AlertDialog patterns = ShadowAlertDialog.getLatestAlertDialog();
		patterns.getListView().setItemChecked(2, true);
		ok(patterns);
		assertEquals(2, NudnikTools.getVibrationPatternChoice(settings));
		tap(R.string.nudnik_vibration_patterns_key);
		// The neutral button leaves the list for the custom pattern picker.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
		custom.findViewById(R.id.ButtonPlus).performClick();
		custom.findViewById(R.id.ButtonPlus).performClick();
		EditText millis = (EditText) custom.findViewById(R.id.EditText_CustomPicker);
		// Two plus clicks give 220, so each step is 10 and the picker starts at 200. Then minus
		// gives 210, and typing 300 plus one step gives 310.
		assertEquals("220", millis.getText().toString());
		custom.findViewById(R.id.ButtonMinus).performClick();
		assertEquals("210", millis.getText().toString());
		millis.setText("300");
		custom.findViewById(R.id.ButtonPlus).performClick();
		ok(custom);
		assertEquals(310, NudnikTools.getVibrationPatternChoice(settings));

		tap(R.string.nudnik_test_notification_key);
		// The test item schedules a RepeatingAlarm between 1 and 5 seconds from now.
		long alarm = Host.alarmsFor(RepeatingAlarm.class).get(0).triggerAtTime;
		assertTrue(alarm - now >= 1000 && alarm - now < 5000);

		NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting notification -1 first lets the test see that turning the ongoing item off
		// cancels it.
		notifications.notify(-1, new Notification());
		tap(R.string.nudnik_ongoing_next_event_key);
		assertEquals(false, NudnikTools.ShouldShowUpcomingEvent(settings));
		assertNull(shadowOf(notifications).getNotification(-1));

		tap(R.string.nudnik_event_show);
		assertEquals(CarouselActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		tap(R.string.nudnik_reset_calendar_app_settings);
		assertEquals("You will be asked for the calendar app next time", ShadowToast.getTextOfLatestToast());

		// nested screens are clicked items too, and carry keys
		tap(R.string.advanced_pref_screen);
	}

	@Test
	public void calendarsToSkipThatCannotBeReadOrSavedAreReportedAndTheStoredChoiceKept() throws Exception {
		long work = Host.calendar("Work", 0);
		Host.calendar("Home", 0);
		// a table that lacks the columns read
		new CalendarInfoDao().dropTable();
		// The table is recreated with only an id column. Reading the skip list then fails, so the
		// tap shows a toast and opens no dialog.
		DBManager.getInstance().createTable("CalendarInfoEntity", new String[] { "id" }, new String[] { "Integer" });
		tap(R.string.nudnik_calendar_choice_key);
		assertEquals("The calendars to skip could not be read or saved", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		new CalendarInfoDao().dropTable();
		// Work is stored as skipped before the database turns read-only, so the test can check
		// that it survives a failed save.
		new CalendarInfoDao().persistEntity(new CalendarInfoEntity((int) work, "Work"));
		Host.readOnlyDatabase();
		// Clearing toasts first makes sure the assertion sees a toast raised by this save.
		ShadowToast.reset();
		tap(R.string.nudnik_calendar_choice_key);
		AlertDialog calendars = ShadowAlertDialog.getLatestAlertDialog();
		calendars.getListView().performItemClick(null, 1, 1);
		ok(calendars);
		assertEquals("The calendars to skip could not be read or saved", ShadowToast.getTextOfLatestToast());
		// The failed save left the stored choice as it was.
		assertEquals("Work", new CalendarInfoDao().getAll().get(0).getDisplayName());
	}
}
