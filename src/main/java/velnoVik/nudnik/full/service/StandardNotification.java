/*
 * Shows the alarm for one reminder. onStart reads the reminder from the intent. If the reminder
 * has passed its time limit, its alarm is cancelled; otherwise a notification is posted and
 * ShakeIt_service is started when shaking is enabled. The service then stops itself, and onDestroy
 * marks an alarm as in action, which blocks the ShowEvent popup while that flag is set. Sound,
 * vibration, volume ramp-up and silent-mode override apply only while VelnoVikPhoneStateListener
 * reports an idle call state.
 */
package velnoVik.nudnik.full.service;

import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.gui.ShowEvent;
import velnoVik.nudnik.full.receivers.VelnoVikPhoneStateListener;
import velnoVik.nudnik.full.tools.NudnikContext;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.logging.Level;

public class StandardNotification extends Service {
	CalendarEventEntity currentCalendarEvent;
	Context context;
	NotificationManager mNotificationManager;
	Intent intent;
	/**
	 * Five seconds, the time the wake lock holds the screen on.
	 */
	private static final long SCREEN_TIMEOUT = 5 * 1000;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() 
	{
		// onStart replaces this with the application context, so this value is used only if
		// onDestroy runs before onStart.
		context = NudnikContext.getContext();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		this.intent=intent;
		context = getApplicationContext();
		// With a null intent all work is skipped, but the service still stops.
		if (intent!= null)
		{
			currentCalendarEvent = new CalendarEventEntity();
			currentCalendarEvent.loadReminderFromIntent(intent.getExtras());

			if(currentCalendarEvent.isAlarmPassedTimeLimit(context))
			{
				NudnikTools.logToFile("Notification for "+currentCalendarEvent.getTitle()+" has been stopped","StandardNotification",Level.INFO,context);
				NudnikTools.cancelAlarm(context, currentCalendarEvent);
			}
			else
			{
				
				launchNotification();
				launchShakeitService();
				
			}
		}
		// Reached in every case. The shake service started above keeps running on its own.
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// Runs on every stop, including the null-intent and time-limit cases.
		NudnikTools.setAlarmInAction(context, true);
	}

	private void launchShakeitService(){
		// The shake service receives the same reminder extras.
		if (NudnikTools.useShakeIt(context)) {
			
			Intent shakeItIntent = currentCalendarEvent.sendReminderToIntentNoFlags(context, ShakeIt_service.class);
			context.startService(shakeItIntent);
		}
	}

	private void launchNotification() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		NudnikTools.logToFile("Notification for "+currentCalendarEvent.getTitle(),"StandardNotification",Level.INFO,context);
		
		Notification launchNotification;
		PendingIntent contentIntent = null;
		
		String text="";
		if(currentCalendarEvent.getEventID()!=-1)
		{

			text = currentCalendarEvent.getTitle();
			intent = currentCalendarEvent.sendReminderToIntent(this,
					ShowEvent.class);
			// Passes true here; the ongoing notification in EventsLookerService passes false. Its
			// own request code keeps this PendingIntent apart from the ongoing one for the same
			// reminder, whose intent is otherwise equal.
			intent.putExtra(ShowEvent.EXTRA_RESET_ALARM, true);
			contentIntent = PendingIntent.getActivity(this, 1, intent, 0);

		}
		
		NudnikTools.isFullVersion(context);

		// Created with the current time. The when field is then set to the event start, so the
		// notification shows that time.
		launchNotification = new Notification(R.drawable.nudnik_icon, text, System.currentTimeMillis());

				launchNotification.setLatestEventInfo(this,
						getText(R.string.nudnik_name), text, contentIntent);
				launchNotification.when = currentCalendarEvent.getEventBegin();

				// The free version always uses a white LED; the full version uses the chosen
				// colour.
				if(!NudnikTools.isFullVersion(context))
				{
					launchNotification.ledARGB = Color.WHITE;
				}
				else
				{
					launchNotification.ledARGB = NudnikTools.getLedColor(context);
				}

				// The LED blinks one second on and one second off.
				launchNotification.ledOnMS = 1000;
				launchNotification.ledOffMS = 1000;

				// Set Notification Flags
				launchNotification.flags |= Notification.FLAG_SHOW_LIGHTS;

			// Sound, vibration and volume only when no call is active
			if (VelnoVikPhoneStateListener.PHONE_STATE == TelephonyManager.CALL_STATE_IDLE) {

				// The free version always vibrates with the configured pattern. The full version
				// vibrates only when enabled and otherwise gets a single zero entry.
				if (!NudnikTools.isFullVersion(context) ||  NudnikTools.shouldVibrate(context)) {
					long[] vibratePattern = NudnikTools
							.getVibrationPattern(context);
					launchNotification.vibrate = vibratePattern;
				} else {
					launchNotification.vibrate = new long[1];
				}

				if (!NudnikTools.isFullVersion(context) || NudnikTools.shouldPlaySound(context)) {

					Uri ringtoneURI;

					// The free version and the default-alarm setting use the bundled bird_notif
					// sound, addressed by package name and raw resource id.
					if (!NudnikTools.isFullVersion(context) || NudnikTools.useDefaultAlarm(context)) {
						ringtoneURI = Uri.parse("android.resource://"
								+ context.getString(R.string.nudnikPackage)
								+ "/" + R.raw.bird_notif);
					} else {

						ringtoneURI = NudnikTools
								.getAlarmRingtoneURI(context);
					}

					launchNotification.sound = ringtoneURI;

				} else {
					launchNotification.sound = null;
				}

				// Raises the notification volume by one step on each alarm, up to the stream
				// maximum. Example: the original volume is unset (-1) and the stream is at 5. Then
				// 5 is saved as the original, the counter starts at 1, and the stream is set to 2.
				// The next alarm sets 3.
				if (NudnikTools
								.ShouldDoIncreasingAlarm(context)) {

					AudioManager _audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

					int currentnotificationVolume = _audioManager
							.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

					int originalNotificationVolume = NudnikTools
							.getOriginalNotificationVolume(context);
					
					// && binds tighter than ||, so the ramp runs when the full version overrides
					// phone modes, or whenever the phone is not in silent or vibrate mode.
					if (NudnikTools.isFullVersion(context) && NudnikTools
							.ShouldOverridePhoneModes(context) || !NudnikTools
							.isInSilentOrVibrateMode(context)) {
					
					int notificationVolume = NudnikTools
							.getnotificationVolume(context);

					if (originalNotificationVolume == -1) {
						originalNotificationVolume = currentnotificationVolume;
						NudnikTools.setOriginalNotificationVolume(
								context,
								originalNotificationVolume);
						notificationVolume = 1;
					}
					
					if (notificationVolume < _audioManager
							.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)) {

						notificationVolume++;

						_audioManager
								.setStreamVolume(
										AudioManager.STREAM_NOTIFICATION,
										notificationVolume, 0);

						NudnikTools.setnotificationVolume(context,
								notificationVolume);
				}

			}
				}

				// Only the full version with mode overriding enabled, and only while silent or
				// vibrate is active.
				if (NudnikTools.isFullVersion(context) && NudnikTools.ShouldOverridePhoneModes(context))
				{

					if(NudnikTools
					.isInSilentOrVibrateMode(context)){
						NudnikTools
						.overrideSilentOrVibrateMode(context);
					}
				}
			}
		
		
				try {
					// The event id is the notification id, so a later alarm for the same event
					// replaces this notification instead of stacking.
					mNotificationManager.notify(
							currentCalendarEvent.getEventID(),
							launchNotification);

					if (NudnikTools.isFullVersion(context)
							&& NudnikTools
									.ShouldTurnOnScreen(context)) {
						
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

						// ACQUIRE_CAUSES_WAKEUP turns the screen on. The timed acquire releases
						// the lock after SCREEN_TIMEOUT, and ON_AFTER_RELEASE keeps the screen on
						// briefly after that.
						PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE, "Nudnik");

						wl.acquire(SCREEN_TIMEOUT);
					}
					
					// The popup opens only while no alarm is marked in action; onDestroy sets that
					// flag after each run.
					if (NudnikTools.isFullVersion(context) && NudnikTools
							.ShouldPopupScreen(context) && !NudnikTools
							.isAlarmInAction(context)) {
						Intent intentShowevent = currentCalendarEvent.sendReminderToIntent(this, ShowEvent.class);
						// REORDER_TO_FRONT brings an existing ShowEvent activity forward instead
						// of stacking another copy.
						intentShowevent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intentShowevent);
						
					}

				} catch (Exception e) {
					// An error here is logged and does not stop the service from stopping itself.
					NudnikTools.logToFile(e.getMessage(), "StandardNotification", Level.SEVERE, context);
				}
			
		
	}



}
