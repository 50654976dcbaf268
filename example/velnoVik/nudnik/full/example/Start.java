/*
 * Reads an events file line by line and turns each line into calendar, event and reminder rows in
 * the calendar content provider. Each insert returns a Uri, and id() turns it into the row id that
 * links events to calendars and reminders to events. After all rows are in, the app's launcher
 * activity is built and its looper drained, its list rows are printed, and its window is drawn
 * into a PNG. The provider must be registered before the first insert, and the rows must exist
 * before the activity is built.
 */
package velnoVik.nudnik.full.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;

import calendarprovider.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: plays the host's part. It puts the events of a file (-Devents=..., see README) into
 * the calendar stand-in, launches the app's launcher activity, prints the reminders list and saves
 * a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Registering under the authority is what lets the resolver's inserts below reach the
		// provider at all.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Maps a calendar name to its row id, so each name is inserted once and the colour on its
		// first line is the only one used.
		Map<String, Long> calendars = new HashMap<String, Long>();
		// All offsets are taken from this one instant, so events keep their spacing however long
		// the file takes to read.
		long now = System.currentTimeMillis();

		BufferedReader in = new BufferedReader(new FileReader(System.getProperty("events", "example/events.txt")));
		for (String line; (line = in.readLine()) != null;) {
			// The check for a leading "#" runs on the untrimmed line, so an indented "#" line is
			// parsed as an event.
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			// A limit of -1 keeps trailing empty fields. Fields in order are: title, start offset,
			// duration, reminder minutes, location, description, calendar name and colour. Every
			// line needs the name field, and the colour field is read only when the name is new.
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i].trim();
			}
			if (!calendars.containsKey(f[6])) {
				ContentValues calendar = new ContentValues();
				calendar.put("displayName", f[6]);
				calendar.put("color", Color.parseColor(f[7]));
				calendars.put(f[6], id(resolver.insert(CalendarProvider.CALENDARS, calendar)));
			}
			// Offsets are in minutes. For example, 30 gives begin = now + 1,800,000 ms, and a
			// negative offset puts the event in the past.
			long begin = now + Long.parseLong(f[1]) * 60000L;
			// A "-" or an empty field means no reminder rows and hasAlarm 0.
			boolean hasReminders = !f[3].equals("-") && !f[3].isEmpty();
			ContentValues event = new ContentValues();
			event.put("title", f[0]);
			event.put("dtstart", begin);
			event.put("dtend", begin + Long.parseLong(f[2]) * 60000L);
			event.put("hasAlarm", hasReminders ? 1 : 0);
			event.put("eventLocation", f[4]);
			event.put("description", f[5]);
			event.put("calendar_id", calendars.get(f[6]));
			long eventId = id(resolver.insert(CalendarProvider.EVENTS, event));
			// Each comma-separated entry becomes one reminder row, so "10, 5" inserts rows of 10
			// and 5 minutes.
			for (String minutes : hasReminders ? f[3].split(",") : new String[0]) {
				ContentValues reminder = new ContentValues();
				reminder.put("event_id", eventId);
				reminder.put("minutes", Integer.parseInt(minutes.trim()));
				resolver.insert(CalendarProvider.REMINDERS, reminder);
			}
		}
		in.close();

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() runs the lifecycle through resume, and idling the main looper runs work posted
		// meanwhile, so the list is filled before it is read.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ShadowLooper.idleMainLooper();

		System.out.println("Reminders list:");
		// The cast requires the launcher activity to be a ListActivity.
		ListAdapter rows = ((ListActivity) activity).getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("  " + rows.getItem(i).toString().replace("\n", " | "));
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and opening the stream fails if target
		// does not exist.
		File png = new File("target/nudnik-start.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png);
	}

	/**
	 * For a Uri ending in /7, this returns 7.
	 */
	private static long id(Uri uri) {
		return Long.parseLong(uri.getLastPathSegment());
	}
}
