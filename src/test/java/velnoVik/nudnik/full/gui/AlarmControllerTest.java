/*
 * Builds AlarmController with Robolectric against a freshly reset app and checks what it lists and
 * what it opens. Reminders come from two places: events inserted into the calendar provider, and
 * snoozed entities stored through CalendarEventDao. The list must merge both sources in order of
 * alarm time. The tests also cover the header row, which opens a calendar app chosen once and then
 * remembered, the options menu, and the refresh item.
 */
package velnoVik.nudnik.full.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velnoVik.nudnik.full.Host.MINUTE;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import velnoVik.nudnik.full.Host;
import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.tools.NudnikContext;
import velnoVik.nudnik.full.tools.calendar.CalendarEventDao;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;

@RunWith(RobolectricTestRunner.class)
public class AlarmControllerTest {

	@Before
	public void setUp() throws Exception {
		// Statics survive between tests, so each test starts with an empty database and a newly
		// registered provider.
		Host.reset();
	}

	@Test
	public void listsRemindersInOrderWithSnoozesAndOpensTheTappedOne() throws Exception {
		long now = System.currentTimeMillis();
		long work = Host.calendar("Work", 0xff00aa00);
		// Alarm times follow from begin minus reminder minutes: Dentist is at +120−30 = +90, and
		// Standup is at +60−10 = +50.
		Host.event("Dentist", now + 120 * MINUTE, work, false, 30);
		Host.event("Standup", now + 60 * MINUTE, work, false, 10);
		CalendarEventEntity snoozed = new CalendarEventEntity(99, "Call mum", now, now + MINUTE, 0, "", (int) work, "", Host.app());
		snoozed.setSnooze(true);
		// At +70, this snooze falls between Standup's +50 and Dentist's +90.
		snoozed.setAlarmStartTime(now + 70 * MINUTE);
		new CalendarEventDao().persistEntity(snoozed);
		// snoozed to the very time of the last reminder, Dentist's
		CalendarEventEntity plants = new CalendarEventEntity(98, "Water plants", now, now + MINUTE, 0, "", (int) work, "", Host.app());
		plants.setSnooze(true);
		// This ties with Dentist at +90, and the expected order lists the calendar reminder before
		// the snooze.
		plants.setAlarmStartTime(now + 90 * MINUTE);
		new CalendarEventDao().persistEntity(plants);

		AlarmController activity = Robolectric.buildActivity(AlarmController.class).setup().get();

		assertNotNull(NudnikContext.getContext());
		assertEquals(10, Host.app().getApplicationInfo().targetSdkVersion);
		ListAdapter rows = activity.getListAdapter();
		// The activity's adapter does not count the list header, so 4 is two reminders plus two
		// snoozes.
		assertEquals(4, rows.getCount());
		assertTrue(((String) rows.getItem(0)).startsWith("Standup\n"));
		// Snooze rows carry a "Snooze for: " prefix before the title. Every row starts with its
		// title followed by a newline.
		assertTrue(((String) rows.getItem(1)).startsWith("Snooze for: Call mum\n"));
		assertTrue(((String) rows.getItem(2)).startsWith("Dentist\n"));
		assertTrue(((String) rows.getItem(3)).startsWith("Snooze for: Water plants\n"));

		ListView list = activity.getListView();
		// List positions count the header as 0, so position 3 is adapter row 2, which is Dentist.
		list.performItemClick(null, 3, 3);
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowEvent.class.getName(), shown.getComponent().getClassName());
		assertEquals("Dentist", shown.getStringExtra("CurrentReminderTitle"));
		// The tapped reminder's minutes, 30 here, travel to ShowEvent as an extra.
		assertEquals(30, shown.getIntExtra("CurrentReminderReminder", 0));
	}

	@Test
	public void headerOpensTheChosenCalendarAppAndTheMenuDoesWhatItSays() throws Exception {
		// A launcher activity is registered for a made-up package so that the chooser has exactly
		// one app to offer.
		ComponentName calendarApp = new ComponentName("org.host.calendar", "org.host.calendar.Main");
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(calendarApp);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(calendarApp, launcher);
		AlarmController activity = Robolectric.buildActivity(AlarmController.class).setup().get();
		ShadowActivity screen = shadowOf(activity);

		// Position 0 is the header. With no app stored yet, tapping it opens a chooser dialog that
		// lists package names.
		activity.getListView().performItemClick(null, 0, 0);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("org.host.calendar", chooser.getListView().getItemAtPosition(0));
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog posts its button clicks, so the looper must run before the launch can be
		// seen.
		ShadowLooper.idleMainLooper();
		assertEquals(calendarApp, screen.getNextStartedActivity().getComponent());
		// the choice is kept: the next tap opens it at once
		activity.getListView().performItemClick(null, 0, 0);
		assertEquals(calendarApp, screen.getNextStartedActivity().getComponent());

		// The remaining checks go through the options menu: settings, help and the market link.
		screen.clickMenuItem(R.id.menu_settings_item);
		assertEquals(PreferencesActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

		screen.clickMenuItem(R.id.menu_help_item);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Nudnik nags you"));

		// A RoboMenu is filled directly so the test can index its items. The fourth item, index 3,
		// is the full-version offer.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Buy the full version", menu.getItem(3).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(3));
		// This item opens a market search for the app's package.
		assertEquals("market://search?q=pname:velnoVik.nudnik.full", screen.getNextStartedActivity().getDataString());
	}

	@Test
	public void refreshRebuildsTheRowsUnderOneHeader() throws Exception {
		long now = System.currentTimeMillis();
		long work = Host.calendar("Work", 0);
		Host.event("Standup", now + 60 * MINUTE, work, false, 10);
		// The activity is built before the second event exists, so at first it lists only Standup.
		AlarmController activity = Robolectric.buildActivity(AlarmController.class).setup().get();
		Host.event("Added later", now + 120 * MINUTE, work, false, 5);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_refresh_item));
		ListView list = activity.getListView();
		// Refresh must reuse the one header: 3 list positions are the header, Standup and Added
		// later.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(3, list.getCount());
		assertTrue(((String) list.getItemAtPosition(2)).startsWith("Added later\n"));
		// Position 2 is the new event's row, and tapping it passes that event's title on.
		list.performItemClick(null, 2, 2);
		assertEquals("Added later", shadowOf(activity).getNextStartedActivity().getStringExtra("CurrentReminderTitle"));
	}
}
