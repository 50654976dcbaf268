// Stand-in, for tests and the start: Android's calendar provider (see README).
package calendarprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for Android's calendar provider (another program, which Robolectric lacks), for tests
 * and the start. It keeps events, reminders and calendars in an in-memory SQLite database under
 * the authority com.android.calendar, and serves what the app reads:
 * <ul>
 * <li>instances/when/&lt;from ms&gt;/&lt;to ms&gt;: one instance per event that overlaps the window,
 * with the columns event_id, title, begin, end, description, calendar_id, eventLocation, hasAlarm
 * and allDay;</li>
 * <li>reminders: minutes and event_id;</li>
 * <li>calendars: _id, displayName and color (a decimal int).</li>
 * </ul>
 * Events, reminders and calendars are put in with insert, as a calendar app would. Register it
 * with Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY).
 */
public class CalendarProvider extends ContentProvider {

	public static final String AUTHORITY = "com.android.calendar";
	public static final Uri EVENTS = Uri.parse("content://" + AUTHORITY + "/events");
	public static final Uri REMINDERS = Uri.parse("content://" + AUTHORITY + "/reminders");
	public static final Uri CALENDARS = Uri.parse("content://" + AUTHORITY + "/calendars");

	private static final int INSTANCES = 1;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private static final String[] TABLES = { null, "Instances", "Events", "Reminders", "Calendars" };
	static {
		MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
		MATCHER.addURI(AUTHORITY, "events", 2);
		MATCHER.addURI(AUTHORITY, "reminders", 3);
		MATCHER.addURI(AUTHORITY, "calendars", 4);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, displayName TEXT, color INTEGER)");
				db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, dtstart INTEGER,"
						+ " dtend INTEGER, description TEXT, calendar_id INTEGER, eventLocation TEXT,"
						+ " hasAlarm INTEGER DEFAULT 0, allDay INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER)");
				db.execSQL("CREATE VIEW Instances AS SELECT _id AS event_id, title, dtstart AS \"begin\", dtend AS \"end\","
						+ " description, calendar_id, eventLocation, hasAlarm, allDay FROM Events");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		if (match == INSTANCES) {
			// overlap of [begin, end] with the window
			String from = uri.getPathSegments().get(2);
			String to = uri.getPathSegments().get(3);
			String window = "\"begin\" <= ? AND \"end\" >= ?";
			selection = selection == null ? window : "(" + selection + ") AND " + window;
			String[] args = selectionArgs == null ? new String[0] : selectionArgs;
			selectionArgs = new String[args.length + 2];
			System.arraycopy(args, 0, selectionArgs, 0, args.length);
			selectionArgs[args.length] = to;
			selectionArgs[args.length + 1] = from;
			if (sortOrder == null) {
				sortOrder = "\"begin\"";
			}
		}
		return db.query(TABLES[match], projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH || match == INSTANCES) {
			throw new IllegalArgumentException("cannot insert into " + uri);
		}
		return ContentUris.withAppendedId(uri, db.insertOrThrow(TABLES[match], null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("not needed by the app");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("not needed by the app");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
