/*
 * Lets the user stop a ringing reminder by shaking the phone. onCreate reads the sensitivity
 * threshold and gets the accelerometer. onStart loads the reminder from the intent and registers
 * for sensor updates. onSensorChanged counts peaks on the X and Y axes and stops the service once
 * enough peaks are counted. onDestroy unregisters the listener and cancels the reminder's alarm;
 * only after a recognised shake does it also reset the increasing alarm, snooze if that is
 * enabled, and vibrate to confirm.
 */
package velnoVik.nudnik.full.service;

import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.logging.Level;

public class ShakeIt_service extends Service implements SensorEventListener{
	SensorManager mSensorManager;
	Sensor sensor;
	/**
	 * Compared with raw accelerometer values in m/s². The 10 is only a default and is overwritten
	 * in onCreate.
	 */
	private int Accel_limit = 10; // Defines Sensitivity
	CalendarEventEntity currentCalendarEvent;
	Context context;
    SharedPreferences settings;
			
	// Defines number of shakes before stop alarm
	private static final int NUMBER_OF_SHAKES = 2;
    /**
     * Waits 200 ms, vibrates 200 ms, then waits 200 ms, played once.
     */
    long[] pattern = { 200, 200, 200 }; 

	// counter for moves
	int counterShakeSides = 0;
	/**
	 * Each counter is even while it waits for a value above the limit and odd while it waits for
	 * the value to fall back.
	 */
	int counterShakeUpdown = 0;
	int counterHorDown = 0;
	int counterHorUp = 0;
	
	@Override
	public void onCreate() {
		context = getApplicationContext();
		NudnikTools.logToFile("ShakeIt service created","ShakeIt_service",Level.INFO,context);
		Accel_limit = NudnikTools.getShakeSensitivity(context);

		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        settings = context.getSharedPreferences(NudnikTools.PREFS_NAME, Context.MODE_PRIVATE); 

	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
//		Not needed
		
	}
		
	@Override
	public void onSensorChanged(SensorEvent event) {

		Float AccX = event.values[0];
		Float AccY = event.values[1];


		// Example with limit 10: X readings of 12, 3 and 12 move the count to 1, 2 and 3. Only the
		// third reading stops the service, because the check runs only on a rise. Two peaks are
		// therefore needed.
		if (counterShakeSides % 2 == 0 && AccX > Accel_limit) {
			counterShakeSides++;
			
			if(counterShakeSides>= NUMBER_OF_SHAKES) {				
				stopSelf();
			}
		} else {
			if (counterShakeSides % 2 == 1 && AccX < Accel_limit) {
				counterShakeSides++;
			}
		}
				
		if (counterShakeUpdown % 2 == 0 && AccY > Accel_limit) {
			counterShakeUpdown++;
			
			if(counterShakeUpdown>= NUMBER_OF_SHAKES) {				
				stopSelf();
			}
		} else {
			// Up-down shakes need Y to fall below 0, not merely below the limit, before the next
			// rise counts.
			if (counterShakeUpdown % 2 == 1 && AccY < 0) {
				counterShakeUpdown++;
			}
		}
	}

	@Override
	public void onStart(Intent intent, int startId){
		// A restart after the process was killed brings a null intent and no reminder to shake
		// off, so the service just stops.
		if (intent == null) {
			stopSelf();
			return;
		}
		
		currentCalendarEvent = new CalendarEventEntity();
		currentCalendarEvent.loadReminderFromIntent(intent.getExtras());
		
		// The listener is registered only after a reminder is loaded, at the fastest sensor rate.
		mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
		
	@Override
	public void onDestroy() {
		
//		Unregister
        mSensorManager.unregisterListener(this);
        
		// The reminder stays null when onStart received a null intent, so nothing is cancelled
		// then.
		if(currentCalendarEvent!=null){
			// Stop Reminder
			NudnikTools.cancelAlarm(context,currentCalendarEvent);
			
			// The alarm is cancelled on every destroy that has a reminder. The reset, snooze and
			// vibration happen only after a shake was counted on either axis.
			if (counterShakeSides >= NUMBER_OF_SHAKES
				|| counterShakeUpdown >= NUMBER_OF_SHAKES
				) {
	
					NudnikTools.resetIncreasingAlarm(ShakeIt_service.this);
					
					if(NudnikTools.isFullVersion(context) && NudnikTools.useShakeToSnooze(context))
					{
						int snoozeFor = NudnikTools.getShakeToSnoozeSnoozeTime(context);
						// The snooze time comes from the shake-to-snooze setting and applies only
						// in the full version with that setting on.
						currentCalendarEvent.setSnooze(snoozeFor, context);

						Toast.makeText(context,
								getString(R.string.nudnik_snooze_toast),
								Toast.LENGTH_LONG)
								.show();
					}
		
					// Vibrate to show shakes recognized ;)
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(pattern, -1);

			}

		
		}
		
		
		NudnikTools.logToFile("ShakeIt service destroyed","ShakeIt_service",Level.INFO,context);
		

	}
	


}
