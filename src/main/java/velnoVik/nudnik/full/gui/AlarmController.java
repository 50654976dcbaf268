package velnoVik.nudnik.full.gui;

import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.persistence.exceptions.DBException;
import velnoVik.nudnik.full.tools.Help;
import velnoVik.nudnik.full.tools.NudnikContext;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarEventDao;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;
import velnoVik.nudnik.full.tools.calendar.CalendarRead;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

public class AlarmController extends ListActivity {

	List<CalendarEventEntity> CalendarEventsList = null;
	TextView currentReminderView = null;
	ArrayList<String> EventsDisplayArray = null;
	ArrayAdapter<String> arrayAdapter = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NudnikContext.setContext(getApplicationContext());
		setTheme(android.R.style.Theme_Light);
		getListView().setBackgroundResource(R.color.solid_gray);

		currentReminderView = new TextView(this);
		currentReminderView.setTextSize(25);
		currentReminderView.setBackgroundResource(R.color.solid_gray);
		EventsDisplayArray = new ArrayList<String>();

		NudnikTools.startEventLookerAlarm(this);

		setListeViewAndAlarm();
	}

	private void setListeViewAndAlarm() {

		// The adapter was built on this same list object, so it is emptied in place rather than
		// replaced. Both lists are rebuilt on every refresh.
		EventsDisplayArray.clear();
		if (CalendarEventsList != null) {
			CalendarEventsList.clear();
		}

		// Calendar events come first. Snooze entries are then merged into this list in alarm-time
		// order. Displayed rows follow this list index for index.
		CalendarEventsList = CalendarRead.readCalendar(this);
		// add the snooze reminder for remaining events to the list
		try {
			addSnoozeReminders();
		} catch (DBException e1) {
			NudnikTools.logToFile(e1.getMessage(), "AlarmController", Level.SEVERE, this);
		}

		CalendarEventEntity curEvent;
		for (int i = 0; i < CalendarEventsList.size(); i++) {
			curEvent = CalendarEventsList.get(i);
			String wholeTime;
			if (DateFormat.is24HourFormat(this)) {
				wholeTime = (String) DateFormat.format("E, dd MMM, kk:mm", curEvent.getAbsoluteAlarmStartTime());
			} else {
				wholeTime = (String) DateFormat.format("E, dd MMM, h:mmaa", curEvent.getAbsoluteAlarmStartTime());
			}
			EventsDisplayArray.add(curEvent.getTitle() + "\n" + wholeTime);
		}

		ListView listView = getListView();
		listView.setItemsCanFocus(false);
		currentReminderView.setText(getString(R.string.nudnik_reminders_list_title));

		// On a refresh the header and adapter already exist, so only the adapter is refreshed
		// over the rebuilt list and the header is never added twice.
		if (arrayAdapter == null) {
			listView.addHeaderView(currentReminderView);
			arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, EventsDisplayArray);
			setListAdapter(arrayAdapter);
		} else {
			arrayAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * inflate the menu with the option that contain a preference and a refresh button
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_settings_item:
				Intent main = new Intent(this, PreferencesActivity.class);
				startActivity(main);
				break;
			case R.id.menu_refresh_item:
				setListeViewAndAlarm();
				break;
			case R.id.menu_help_item:
				Help.show(this);
				break;
			default:// open the app's page in the market
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://search?q=pname:" + getString(R.string.nudnikPackage))));
				break;

		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// means we're on the header, which we won't count
		if (position == 0) {
			NudnikTools.startCalendarActivity(this, this);
		} else {
			// The header takes position 0, so row n maps to list index n - 1.
			CalendarEventEntity event = CalendarEventsList.get(position - 1);

			// start activity of the event
			Intent aIntent = event.sendReminderToIntent(this, ShowEvent.class);
			aIntent.putExtra(ShowEvent.EXTRA_RESET_ALARM, false);
			startActivity(aIntent);

		}
	}

	private void addSnoozeReminders() throws DBException {

		NudnikContext.setContext(this);
		CalendarEventDao calendarEventDao = new CalendarEventDao();

		ArrayList<CalendarEventEntity> calendarSnoozeEventEntities = calendarEventDao.getAll();
		if (calendarSnoozeEventEntities == null || calendarSnoozeEventEntities.size() == 0) {
			NudnikTools.logToFile("no snooze events found in database", "AlarmController",
					Level.INFO, this);
			return;
		}

		int eventsSize = calendarSnoozeEventEntities.size();
		NudnikTools.logToFile("found " + eventsSize + " events in database", "AlarmController",
				Level.INFO, this);

		CalendarEventEntity calendarEventEntity;

		// Only entries flagged as snooze are merged. Each title gains the "Snooze for: " prefix on
		// the in-memory entity before insertion.
		for (int j = 0; j < eventsSize; j++) {
			calendarEventEntity = calendarSnoozeEventEntities.get(j);
			if (calendarEventEntity.isSnooze()){
				NudnikTools.logToFile("adding event: " + calendarEventEntity.getTitle(),"AlarmController", Level.INFO, this);
				calendarEventEntity.setTitle("Snooze for: " + calendarEventEntity.getTitle());
				addSortArray(CalendarEventsList, calendarEventEntity);
			}

		}
	}

	/**
	 * Inserts calEvent so the list stays ascending by alarm start time, assuming it already is.
	 * Alarms at or before the current time are dropped.
	 */
	private void addSortArray(List<CalendarEventEntity> calEventsArray,
			CalendarEventEntity calEvent) {

		if (!calEvent.getAbsoluteAlarmStartTime().after(new Date())) {
			// calEvent expired, will not be able to add it to the List
			return;

		} else if ((calEventsArray.size() == 0)
				|| !calEventsArray.get(calEventsArray.size() - 1)
						.isAlarmAfter(calEvent)) {
			// first case - we have an empty array, need no sorting, just add the event
			// second case - calEvent is not earlier than the last calEvent in the array
			calEventsArray.add(calEvent);
			return;
		}

		// Reached only with a non-empty list and a calEvent that is not after its last entry.
		for (int i = 0; i < calEventsArray.size(); i++) {

			CalendarEventEntity calEventPrev = calEventsArray.get(i);
			// if we get to reminder that we are before it, insert us before it and leave
			if (calEventPrev.isAlarmAfter(calEvent)) {
				calEventsArray.add(i, calEvent);
				return;
			}

		}
		// not reached: the last entry is later than calEvent
		return;
	}
}
