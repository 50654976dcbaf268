/*
 * Checks how NudnikTools turns stored settings into values: a fixed vibration pattern, a layout
 * picked by list position, alarm times scaled to milliseconds and an LED colour parsed from a
 * decimal string, each with a default when nothing is stored.
 */
package velnoVik.nudnik.full.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnoVik.nudnik.full.Host;
import velnoVik.nudnik.full.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

	@Test
	public void theFreeVersionIgnoresTheVibrationChoice() {
		// Each choice, even an unusual one such as 500, gives the same pattern.
		for (String choice : new String[] { "0", "2", "500" }) {
			Host.setting(R.string.nudnik_vibration_patterns_key, choice);
			assertArrayEquals(new long[] { 0, 100, 200, 300 }, NudnikTools.getVibrationPattern(Host.app()));
		}
	}

	@Test
	public void layoutsMapByPositionAndFallBackToTheFirst() {
		// With nothing stored the first layout is used, and 11, past the last position tried,
		// falls back to it.
		assertEquals(R.layout.event_layout_note0, NudnikTools.getLayout(Host.app()));
		Host.setting(R.string.nudnik_event_show, "5");
		assertEquals(R.layout.event_layout_blocnote, NudnikTools.getLayout(Host.app()));
		Host.setting(R.string.nudnik_event_show, "10");
		assertEquals(R.layout.event_layout_john, NudnikTools.getLayout(Host.app()));
		Host.setting(R.string.nudnik_event_show, "11");
		assertEquals(R.layout.event_layout_note0, NudnikTools.getLayout(Host.app()));
	}

	@Test
	public void alarmTimesAndLightColourComeFromTheSettingsOrTheirDefaults() {
		// An unset maximum means no limit, the interval defaults to 10000 ms and the colour to
		// opaque blue.
		assertEquals(Long.valueOf(Long.MAX_VALUE), NudnikTools.getMaxRepeatingAlarmTime(Host.app()));
		assertEquals(Long.valueOf(10000L), NudnikTools.getRepeatingAlarmInterval(Host.app()));
		assertEquals(0xff0000ff, NudnikTools.getLedColor(Host.app()));

		Host.setting(R.string.pref_max_repeat, "15");
		Host.setting(R.string.pref_repeat_alarm_interval, "300");
		Host.setting(R.string.nudnik_led_color, "-65536");
		// 15 minutes times 60000 gives 900000 ms, 300 seconds times 1000 gives 300000 ms, and
		// -65536 read as an int is 0xffff0000, opaque red.
		assertEquals(Long.valueOf(900000L), NudnikTools.getMaxRepeatingAlarmTime(Host.app()));
		assertEquals(Long.valueOf(300000L), NudnikTools.getRepeatingAlarmInterval(Host.app()));
		assertEquals(0xffff0000, NudnikTools.getLedColor(Host.app()));
	}
}
