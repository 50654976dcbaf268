package velnoVik.nudnik.full.gui;

import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.service.ShakeIt_service;
import velnoVik.nudnik.full.tools.Help;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;

/**
 * Shows one calendar reminder whose details come from the launching intent's extras. It offers
 * stop alarm, snooze, clear notification and open calendar. Every path that ends the reminder goes
 * through resetNotificationAlarm.
 */
public class ShowEvent extends Activity {

	public static final String EXTRA_RESET_ALARM = "EXTRA_RESET_ALARM";

	/**
	 * Always this activity, which is why the listeners can cast it to Activity and call finish().
	 */
	Context activityContext = this;
	KeyguardManager.KeyguardLock newKeyguardLock = null;
	CalendarEventEntity currentReminder;

	/**
	 * Gates resetNotificationAlarm, clearNotificationFromBar and the stop toasts. Taken from the
	 * launching intent's EXTRA_RESET_ALARM, true when the extra is absent.
	 */
	private Boolean canResetAlarm = true;

	/**
	 * Method for stoping the alarm sound, This method does not dismiss the Notification from the status bar
	 */
	private View.OnClickListener onClickStopAlarm = new View.OnClickListener() {
		public void onClick(View arg0) {
			resetNotificationAlarm();

			if (canResetAlarm) {
				Toast.makeText(activityContext, getString(R.string.nudnik_alarm_stop_toast), Toast.LENGTH_LONG).show();
			}

		}
	};

	private View.OnClickListener onClickShowCalendar = new View.OnClickListener() {
		public void onClick(View arg0) {

			NudnikTools.startCalendarActivity(activityContext, getParent());

		}
	};

	private View.OnClickListener onClickSnoozeCalendar = new View.OnClickListener() {
		public void onClick(View arg0) {
			showRemindeMeInDialog();
		}
	};
	private View.OnClickListener onClickClearNotif = new View.OnClickListener() {
		public void onClick(View arg0) {
			clearNotificationFromBar();

			if (NudnikTools.ShouldPopupScreen(activityContext)) {
				resetNotificationAlarm();
			} else {
				resetNotificationAlarm();
			}
			((Activity) activityContext).finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(NudnikTools.getLayout(ShowEvent.this));

		/*
		 * Insert the Event_controls in the view and put the slide bar if needed
		 */
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params are supplied at addView below.
		final ViewGroup controlsViewGroup = (ViewGroup) inflater.inflate(R.layout.event_controls_component, null);
		controlsViewGroup.setVisibility(View.VISIBLE);

		final ViewGroup slideitViewGroup = (ViewGroup) inflater.inflate(R.layout.slide_component, null);
		slideitViewGroup.setVisibility(View.GONE);

		SeekBar slideBar = (SeekBar) slideitViewGroup.findViewById(R.id.SlideBar);
		slideBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only a slide that ends at 90 or more counts. Anything shorter snaps back to 0,
				// so a partial swipe never stops the alarm.
				if (seekBar.getProgress() >= 90) {
					slideitViewGroup.setVisibility(View.GONE);
					controlsViewGroup.setVisibility(View.VISIBLE);
					resetNotificationAlarm();
				} else
					seekBar.setProgress(0);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		ViewGroup v = (ViewGroup) this.findViewById(R.id.LinearLayout_extras);

		v.addView(controlsViewGroup, params);
		v.addView(slideitViewGroup, params);

		/*
		 * Get the Details about the reminder to show
		 */
		currentReminder = new CalendarEventEntity();
		Bundle extras = getIntent().getExtras();
		canResetAlarm = getIntent().getBooleanExtra(EXTRA_RESET_ALARM, true);
		currentReminder.loadReminderFromIntent(extras);

		/*
		 * Some configuration of the view
		 */

		if (NudnikTools.ShouldPopupScreen(activityContext) && NudnikTools.isFullVersion(activityContext)) {

			if (NudnikTools.ShouldUnlockScreen(activityContext)) {
				// Get the Unlock
				KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				// The keyguard is disabled only when the screen is actually locked. Otherwise
				// newKeyguardLock stays null and onPause leaves the keyguard alone.
				if (km.inKeyguardRestrictedInputMode()) {
					newKeyguardLock = km.newKeyguardLock(getString(R.string.nudnik_name));
					newKeyguardLock.disableKeyguard();

					// update UI accordingly
					slideitViewGroup.setVisibility(View.VISIBLE);
					// While locked, the buttons are swapped for the slide bar, so the alarm must
					// be slid away rather than tapped. A full slide swaps them back.
					controlsViewGroup.setVisibility(View.GONE);

				}
			}

			// findViewById returns null when the layout lacks this button, and the catch absorbs
			// the resulting exception.
			try {
				View button = findViewById(R.id.Button_StopAlarm);
				button.setOnClickListener(onClickStopAlarm);
				button.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				// The layout in use may not contain the stop alarm button
			}
		}

		else {
			// Without popup or full version the alarm is reset as soon as the screen shows, and
			// the stop button is hidden.
			NudnikTools.putBackSilentOrVibrateMode(activityContext);
			View button = findViewById(R.id.Button_StopAlarm);
			button.setVisibility(View.GONE);
			resetNotificationAlarm();
		}

		/*
		 * Display the details about the event
		 */
		TextView eventTitle = (TextView) this.findViewById(R.id.TextView_EventTitle);
		TextView eventTime = (TextView) this.findViewById(R.id.TextView_EventTime);
		TextView eventReminder = (TextView) this.findViewById(R.id.TextView_EventReminder);
		TextView eventLocation = (TextView) this.findViewById(R.id.TextView_EventLocation);
		TextView eventDescription = (TextView) this.findViewById(R.id.TextView_EventDescription);
		TextView eventCalendar = (TextView) this.findViewById(R.id.TextView_EventCalendar);
		LinearLayout colorLayout = (LinearLayout) this.findViewById(R.id.showEvent_colorLayout);

		// Apply the preference regarding the font sie to be used
		float textSize = NudnikTools.getTextFontSize(this);

		// getTextSize returns pixels while setTextSize(float) takes sp, so the base is turned back
		// into sp first. For example, 14sp at density 2 reads 28px, and with a preference of 2 it
		// becomes 16sp.
		float scale = getResources().getDisplayMetrics().scaledDensity;
		eventTitle.setTextSize(eventTitle.getTextSize() / scale + textSize);
		eventTime.setTextSize(eventTime.getTextSize() / scale + textSize);
		eventReminder.setTextSize(eventReminder.getTextSize() / scale + textSize);
		eventLocation.setTextSize(eventLocation.getTextSize() / scale + textSize);
		eventDescription.setTextSize(eventDescription.getTextSize() / scale + textSize);
		eventCalendar.setTextSize(eventCalendar.getTextSize() / scale + textSize);

		StringBuilder dateTimeFormat = dateTimeFormmater();

		// Fill the View with relevant content
		eventTime.setText(dateTimeFormat);
		eventTitle.setText(currentReminder.getTitle());
		eventLocation.setText(currentReminder.getEventLocation());

		// Under 60 minutes the lead time is shown in minutes, otherwise in whole hours by integer
		// division, so 90 becomes "1h".
		if (currentReminder.getEventReminderMinutes() < 60) {
			eventReminder.setText(getString(R.string.reminder_at) + " " + currentReminder.getEventReminderMinutes() + "min");
		} else {
			eventReminder.setText(getString(R.string.reminder_at) + " " + (currentReminder.getEventReminderMinutes() / 60) + "h");
		}
		eventDescription.setText(currentReminder.getEventDesc());

		// Add the visual indicator for the Calendar info
		int calendarID = currentReminder.getEventCalendarId();
		// Any failure here, including an unparsable color, is logged and the screen still shows
		// without calendar info.
		try {
			ArrayList<String> calendarInfo = getCalendarColor(calendarID);
			// An empty list means no calendar row matched, so there is no label and no color.
			// Index 1 holds the color as a decimal string.
			if (calendarInfo.size() > 0) {
				eventCalendar.setText(getString(R.string.calednar) + calendarInfo.get(0));
				colorLayout.setBackgroundColor(Integer.parseInt(calendarInfo.get(1)));
			}
		} catch (Exception e) {
			NudnikTools.logToFile(e.getMessage(), "Problem loading Calendar info in ShowEvent", Level.SEVERE, this);
		}

		/*
		 * Add the listeners on the buttons
		 */

		ImageButton imageButton = (ImageButton) this.findViewById(R.id.Button_ShowCalendar);
		imageButton.setOnClickListener(onClickShowCalendar);

		imageButton = (ImageButton) this.findViewById(R.id.Button_ClearNotif);
		imageButton.setOnClickListener(onClickClearNotif);

		View button = this.findViewById(R.id.Button_Snooze);
		button.setOnClickListener(onClickSnoozeCalendar);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// If we called disableKeyguard
		if (newKeyguardLock != null) {
			newKeyguardLock.reenableKeyguard();

			// Tell the system that we are done with the device
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			km.exitKeyguardSecurely(null);
		}

	}

	/**
	 * Format the date and time information to be ready to be displayed
	 */
	private StringBuilder dateTimeFormmater() {
		// Calendar.MONTH is zero-based, hence the +1. Year is never compared.
		Calendar calStart = Calendar.getInstance();
		Calendar calEnd = Calendar.getInstance();
		Integer eventBeginH, eventBeginM, eventBeginDay, eventBeginMonth = 0;
		Integer eventEndH, eventEndM, eventEndDay, eventEndMonth = 0;
		String eventBegin;
		String eventEnd;
		calStart.setTimeInMillis(currentReminder.getEventBegin());
		eventBeginH = calStart.get(Calendar.HOUR_OF_DAY);
		eventBeginM = calStart.get(Calendar.MINUTE);
		eventBeginDay = calStart.get(Calendar.DAY_OF_MONTH);
		eventBeginMonth = calStart.get(Calendar.MONTH) + 1;

		calEnd.setTimeInMillis(currentReminder.getEventEnd());
		eventEndH = calEnd.get(Calendar.HOUR_OF_DAY);
		eventEndM = calEnd.get(Calendar.MINUTE);
		eventEndDay = calEnd.get(Calendar.DAY_OF_MONTH);
		eventEndMonth = calEnd.get(Calendar.MONTH) + 1;

		eventBegin = NudnikTools.formatTime(eventBeginH, eventBeginM, this);
		eventEnd = NudnikTools.formatTime(eventEndH, eventEndM, this);

		StringBuilder dateTimeFormat = new StringBuilder();
		dateTimeFormat.append(getString(R.string.when));
		dateTimeFormat.append(" ");
		dateTimeFormat.append(DateFormat.format("E, dd MMM,", calStart));
		dateTimeFormat.append(" ");
		dateTimeFormat.append(eventBegin);
		dateTimeFormat.append(" - ");
		// Show the end date only if the event ends on another day
		if (!(eventBeginDay.equals(eventEndDay) && (eventBeginMonth.equals(eventEndMonth)))) {
			dateTimeFormat.append(DateFormat.format("E, dd MMM,", calEnd));
			dateTimeFormat.append(" ");
		}
		dateTimeFormat.append(eventEnd);
		return dateTimeFormat;
	}

	/**
	 * Order matters: the reminder's own alarm is cancelled and its preferences cleared before the
	 * event-looker alarm is restarted. Volume and ringer mode are restored after that, and the
	 * shake service is stopped last.
	 */
	private void resetNotificationAlarm() {
		if (canResetAlarm) {
			// Cancel the Alarm that whould have been
			// scheduled
			// to show this notification

			// Cancel the alarm on the phone
			NudnikTools.cancelAlarm(activityContext, currentReminder);

			// Clear the reminder preferences
			NudnikTools.clearReminder(activityContext);

			// Start the Alarm on the phone again
			NudnikTools.startEventLookerAlarm(activityContext);

			// Diminish the volume again
			NudnikTools.resetIncreasingAlarm(activityContext);

			// Set the sound mode back to silent or vibrate if needed
			NudnikTools.putBackSilentOrVibrateMode(activityContext);

			if (NudnikTools.useShakeIt(activityContext)) {
				// Clear shakeIt
				Intent shakeItIntent = currentReminder.sendReminderToIntentNoFlags(activityContext, ShakeIt_service.class);
				// The stop intent is built from the same reminder, so it targets the running shake
				// service.
				stopService(shakeItIntent);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_showevent, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_settings_item:
				startActivity(new Intent(activityContext, PreferencesActivity.class));
				break;
			case R.id.menu_help_item:
				Help.show(this);
				break;
			case R.id.menu_snooze_item:
				showRemindeMeInDialog();
				break;
			default: {
				// Any menu item not matched above opens the market search for this package.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + getString(R.string.nudnikPackage))));
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stop key are either Volume up, volume down or camera
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_CAMERA)) {
			// Cancel the Alarm that whould have been
			// scheduled
			// to show this notification
			resetNotificationAlarm();

			if (canResetAlarm) {
				Toast.makeText(activityContext, getString(R.string.nudnik_alarm_stop_toast), Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	private void clearNotificationFromBar() {
		// Clear notification from notification bar
		if (canResetAlarm) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is the event ID, so this only clears the notification if it was
			// posted under that id.
			mNotificationManager.cancel(currentReminder.getEventID());
		}
	}

	/**
	 * Method to create the dialog to let the user decide then to be reminded.
	 */
	private void showPersonnalizedRemindeMeInDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setIcon(R.drawable.nudnik_icon).setTitle(R.string.remind_me_at);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup setSnoozeViewGroup = (ViewGroup) inflater.inflate(R.layout.choose_time_component, null);

		dialogBuilder.setView(setSnoozeViewGroup);

		final DatePicker datePicker = (DatePicker) setSnoozeViewGroup.findViewById(R.id.DatePicker);
		final TimePicker timePicker = (TimePicker) setSnoozeViewGroup.findViewById(R.id.TimePicker);

		dialogBuilder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Set the snooze for actual event object
				int year = datePicker.getYear();
				int month = datePicker.getMonth();
				int day = datePicker.getDayOfMonth();
				int hour = timePicker.getCurrentHour();
				int minutes = timePicker.getCurrentMinute();
				// Only minute and coarser fields are set. The current seconds and milliseconds
				// carry into snoozeTo. DatePicker months are zero-based like Calendar.MONTH.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minutes);
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, month);
				c.set(Calendar.DAY_OF_MONTH, day);

				long snoozeTo = c.getTimeInMillis();

				// In the free version a custom time is refused with a toast, and the dialog closes
				// without snoozing.
				if (NudnikTools.isFullVersion(activityContext)) {

					// Cancel the Alarm that whould have been
					// scheduled to show this notification
					resetNotificationAlarm();
					// The reset runs before the snooze is recorded, so anything it clears is
					// cleared first.
					currentReminder.setSnooze(snoozeTo, activityContext);

					Toast.makeText(activityContext, getString(R.string.nudnik_snooze_toast), Toast.LENGTH_LONG).show();

					// Clear notification from notification bar
					clearNotificationFromBar();

					((Activity) activityContext).finish();
				} else {
					Toast.makeText(activityContext, R.string.nudnik_fullversion_avaliable_text, Toast.LENGTH_LONG).show();
				}

			}
		});

		dialogBuilder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).create();

		dialogBuilder.show();

	}

	/**
	 * Method to create the dialog for the snooze option
	 */
	private void showRemindeMeInDialog() {
		// Preselects the last accepted choice, so the OK button reads a checked position.
		int pos = NudnikTools.getSnoozeLastPosition(activityContext);

		Dialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.nudnik_icon)
				.setTitle(R.string.remind_me_in)
				.setSingleChoiceItems(R.array.remind_me_in_minutes, pos, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				})
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						AlertDialog d = (AlertDialog) dialog;
						Integer selectedButton = d.getListView().getCheckedItemPosition();

						// The values array is indexed by the same position as the label array, so
						// both arrays must keep the same length and order.
						String[] mSnoozeValuesArray = getResources().getStringArray(R.array.remind_me_in_minutes_values);
						int snoozeFor = Integer.parseInt(mSnoozeValuesArray[selectedButton]);

						// The free version accepts only the entry whose value is 1. The position
						// is remembered only when the snooze is accepted.
						if (NudnikTools.isFullVersion(activityContext) || snoozeFor == 1) {
							NudnikTools.setSnoozeLastPosition(activityContext, selectedButton);
							// Cancel the Alarm that whould
							// have been
							// scheduled
							// to show this notification
							resetNotificationAlarm();
							currentReminder.setSnooze(snoozeFor, activityContext);
							Toast.makeText(activityContext, getString(R.string.nudnik_snooze_toast), Toast.LENGTH_LONG).show();

							// Clear notification from
							// notification
							// bar
							clearNotificationFromBar();

							((Activity) activityContext).finish();
						} else {
							Toast.makeText(activityContext, R.string.nudnik_fullversion_avaliable_text, Toast.LENGTH_LONG).show();
						}

					}
				}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).setNeutralButton(R.string.alert_dialog_user_defined, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						showPersonnalizedRemindeMeInDialog();
					}
				})

				.create();
		dialog.show();

	}

	/**
	 * Method to get the calendar color as stored in the android content provider.
	 *
	 * @param calendar_id
	 *
	 * @return An arrayList with the displayName of the calendar in first [0] and the Calendar's color in second [1]
	 */
	private ArrayList<String> getCalendarColor(int calendar_id) {

		ArrayList<String> ret = new ArrayList<String>();

		// Get the calendar access
		ContentResolver contentResolver = getContentResolver();

		// Ask the data base the color to this event
		Cursor cursor = contentResolver.query(Uri.parse(getString(R.string.content_calendar_info)), new String[]{ "_id", "displayName", "color" },
				"_id=" + calendar_id, null, null);
		// If an event is found
		if (cursor.moveToNext()) {
			String displayName = cursor.getString(1);
			String color = cursor.getString(2);
			ret.add(0, displayName);
			ret.add(1, color);

		}
		cursor.close();

		return ret;
	}

}
