package velnoVik.nudnik.full;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import calendarprovider.CalendarProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import velnoVik.nudnik.full.persistence.DBManager;
import velnoVik.nudnik.full.persistence.DbConst;
import velnoVik.nudnik.full.receivers.VelnoVikPhoneStateListener;
import velnoVik.nudnik.full.tools.NudnikContext;
import velnoVik.nudnik.full.tools.NudnikTools;

/**
 * The host's part in tests: a fresh app state per test, the calendar stand-in filled the way a
 * calendar app would, and started services run as Android would run them.
 */
public final class Host {

	public static final long MINUTE = 60000L;

	/** Every cursor that the calendar stand-in hands out in a test. */
	private static final List<Cursor> CURSORS = new ArrayList<Cursor>();

	/** The calendar stand-in, keeping the cursors it hands out so a test can see them closed. */
	public static class WatchedCalendar extends CalendarProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			CURSORS.add(cursor);
			return cursor;
		}
	}

	private Host() {
	}

	public static void assertCursorsClosed() {
		for (Cursor cursor : CURSORS) {
			assertTrue(cursor.isClosed());
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The app keeps its context and database handle in statics, which outlive a test in
	 * Robolectric's class loader: start each test with no context and an empty database.
	 */
	public static void reset() throws Exception {
		// the app's context must be in place when DBManager's singleton is first built
		set(NudnikContext.class, "context", app());
		set(DBManager.class, "context", app());
		Field handle = DBManager.class.getDeclaredField("sgMobileDB");
		handle.setAccessible(true);
		((SQLiteDatabase) handle.get(null)).close();
		handle.set(null, app().openOrCreateDatabase(DbConst.DB_NAME, Context.MODE_PRIVATE, null));
		set(NudnikContext.class, "context", null);
		VelnoVikPhoneStateListener.PHONE_STATE = 0;
		CURSORS.clear();
		Robolectric.setupContentProvider(WatchedCalendar.class, CalendarProvider.AUTHORITY);
	}

	/** Puts the app's database handle on a read-only connection to its file, as when storage fails. */
	public static void readOnlyDatabase() throws Exception {
		set(DBManager.class, "sgMobileDB", SQLiteDatabase.openDatabase(app().getDatabasePath(DbConst.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY));
	}

	private static void set(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Sets a setting the way the settings screen stores it: booleans as such, the rest as text. */
	public static void setting(int key, Object value) {
		SharedPreferences.Editor editor = app().getSharedPreferences(NudnikTools.PREFS_NAME, Context.MODE_PRIVATE).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(app().getString(key), (Boolean) value);
		} else {
			editor.putString(app().getString(key), value.toString());
		}
		editor.commit();
	}

	public static long calendar(String name, int color) {
		ContentValues values = new ContentValues();
		values.put("displayName", name);
		values.put("color", color);
		return insert(CalendarProvider.CALENDARS, values);
	}

	/** An event of an hour that begins at begin, with one reminder row per entry of reminders. */
	public static long event(String title, long begin, long calendarId, boolean allDay, int... reminders) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("dtstart", begin);
		values.put("dtend", begin + 60 * MINUTE);
		values.put("description", title + " notes");
		values.put("calendar_id", calendarId);
		values.put("eventLocation", "Room 1");
		values.put("hasAlarm", reminders.length > 0 ? 1 : 0);
		values.put("allDay", allDay ? 1 : 0);
		long id = insert(CalendarProvider.EVENTS, values);
		for (int minutes : reminders) {
			ContentValues reminder = new ContentValues();
			reminder.put("event_id", id);
			reminder.put("minutes", minutes);
			insert(CalendarProvider.REMINDERS, reminder);
		}
		return id;
	}

	private static long insert(Uri uri, ContentValues values) {
		return Long.parseLong(app().getContentResolver().insert(uri, values).getLastPathSegment());
	}

	/** The alarms scheduled for a receiver class, as AlarmManager holds them. */
	public static List<ScheduledAlarm> alarmsFor(Class<?> receiver) {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				found.add(alarm);
			}
		}
		return found;
	}

	/** Fires an alarm as the system would, and runs the services that it starts. */
	public static void fire(ScheduledAlarm alarm) throws Exception {
		deliver(alarm.operation);
		runStartedServices();
	}

	/** Sends a broadcast as the system would and delivers it. */
	public static void deliver(android.app.PendingIntent pendingIntent) throws Exception {
		pendingIntent.send();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Runs every service that has been started, as Android would: create, start, and destroy
	 * once it stops itself. Returns the services that are still running.
	 */
	public static List<ServiceController<? extends Service>> runStartedServices() throws Exception {
		List<ServiceController<? extends Service>> running = new ArrayList<ServiceController<? extends Service>>();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
			ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
			} else {
				running.add(controller);
			}
		}
		return running;
	}
}
