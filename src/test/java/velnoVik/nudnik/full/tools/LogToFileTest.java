/*
 * Checks, under Robolectric, that NudnikTools.logToFile writes SEVERE records whatever the debug
 * setting, drops INFO records until debug is on, and adds to one file so earlier records stay
 * ahead of later ones.
 */
package velnoVik.nudnik.full.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;

import velnoVik.nudnik.full.Host;
import velnoVik.nudnik.full.R;

@RunWith(RobolectricTestRunner.class)
public class LogToFileTest {

	@Test
	public void severeIsAlwaysWrittenInfoOnlyInDebugAndRecordsPileUp() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(), "nudnik.log");
		// Deleted first so the assertions see only this test's records.
		log.delete();

		NudnikTools.logToFile("calendar unreadable", "CalendarRead", Level.SEVERE, Host.app());
		NudnikTools.logToFile("quiet info", "Looker", Level.INFO, Host.app());
		Host.setting(R.string.nudnik_debugIsOn, true);
		NudnikTools.logToFile("debug info", "Looker", Level.INFO, Host.app());

		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// Each record is one line shaped LEVEL [Nudnik] tag: message and ending in a newline.
		assertTrue(text, text.contains("SEVERE [Nudnik] CalendarRead: calendar unreadable\n"));
		assertFalse(text.contains("quiet info"));
		// The earlier assertion already proves the first record is present, so a missing debug
		// record (index -1) cannot pass this comparison.
		assertTrue(text.indexOf("calendar unreadable") < text.indexOf("INFO [Nudnik] Looker: debug info"));
	}
}
