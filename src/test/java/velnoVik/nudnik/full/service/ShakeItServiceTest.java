/*
 * Robolectric tests for the shake-to-stop service. Firing a reminder alarm with shaking enabled
 * starts the service, and accelerometer readings sent through the shadow sensor manager drive it.
 * Stopping it cancels the alarm, restores the volume and vibrates. A second test covers a restart
 * with no intent.
 */
package velnoVik.nudnik.full.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velnoVik.nudnik.full.Host.MINUTE;

import android.app.Service;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

import velnoVik.nudnik.full.Host;
import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.receivers.RepeatingAlarm;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarEventDao;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;

@RunWith(RobolectricTestRunner.class)
public class ShakeItServiceTest {

	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		sensors = shadowOf((SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
	}

	private void move(float x, float y) {
		// Sends one accelerometer reading, with z fixed at 0, to every registered listener.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, y, 0 }).build());
	}

	@Test
	public void twoShakesStopTheServiceWhichCancelsTheAlarmAndVibrates() throws Exception {
		Host.setting(R.string.nudnik_shaketostop_key, true);
		Host.setting(R.string.nudnik_shaketostop_sensitivity_key, "20");
		Host.setting(R.string.nudnik_shaketosnooze_key, true);
		long now = System.currentTimeMillis();
		CalendarEventEntity reminder = new CalendarEventEntity(5, "Standup", now + 10 * MINUTE, now + 20 * MINUTE, 10, "", 1, "", Host.app());
		NudnikTools.scheduelAlarm(now, reminder, Host.app());
		AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		// Delivering the alarm's PendingIntent starts the service, which runStartedServices then
		// creates and runs.
		Host.deliver(Host.alarmsFor(RepeatingAlarm.class).get(0).operation);
		List<ServiceController<? extends Service>> running = Host.runStartedServices();
		assertEquals(1, running.size());
		ServiceController<? extends Service> shake = running.get(0);
		assertTrue(shake.get() instanceof ShakeIt_service);
		// While the alarm rings, the notification volume drops from 5 to 2.
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

		// No axis goes above the sensitivity of 20 in these three readings, so the service keeps
		// running.
		move(15, 5);
		move(-15, -5);
		move(19, 19);
		assertFalse(shadowOf(shake.get()).isStoppedBySelf());

		// Two readings of 25 on x, with a low reading between them, count as two shakes and stop
		// the service.
		move(25, 0);
		move(5, 0);
		move(25, 0);
		assertTrue(shadowOf(shake.get()).isStoppedBySelf());
		// Destroying the stopped service runs the clean-up checked below: the alarm is cancelled,
		// the volume is back at 5, and the vibrator plays 200, 200, 200 ms.
		shake.destroy();
		assertTrue(Host.alarmsFor(RepeatingAlarm.class).isEmpty());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		Vibrator vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 200, 200, 200 }, shadowOf(vibrator).getPattern());
		// shake to snooze is for the full version only
		assertTrue(new CalendarEventDao().getAll().isEmpty());
	}

	@Test
	public void restartedWithoutItsIntentItStopsAtOnce() {
		ShakeIt_service restarted = Robolectric.buildService(ShakeIt_service.class).create().get();
		// A null intent is what the system passes when it restarts a killed sticky service, and in
		// that case the service must stop itself at once.
		restarted.onStartCommand(null, 0, 2);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}
}
