package velnoVik.nudnik.full.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import velnoVik.nudnik.full.Host;
import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.tools.NudnikTools;

@RunWith(RobolectricTestRunner.class)
public class CarouselActivityTest {

	private static void touch(CarouselLayout layout, int action, long down, long at, float x) {
		MotionEvent event = MotionEvent.obtain(down, at, action, x, 300, 0);
		layout.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void aFlingMovesToTheNextPreviewAndATapInTheFreeVersionSavesNothing() throws Exception {
		CarouselActivity activity = Robolectric.buildActivity(CarouselActivity.class).setup().get();
		CarouselLayout layout = (CarouselLayout) activity.findViewById(R.id.carouselLayout);
		Field current = CarouselLayout.class.getDeclaredField("mCurrentItem");
		current.setAccessible(true);

		long down = SystemClock.uptimeMillis();
		touch(layout, MotionEvent.ACTION_DOWN, down, down, 400);
		touch(layout, MotionEvent.ACTION_MOVE, down, down + 10, 300);
		touch(layout, MotionEvent.ACTION_UP, down, down + 20, 150);
		// the slide animation reposts itself until its time is up
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		ShadowLooper.idleMainLooper();
		assertEquals(1, current.get(layout));

		long tap = SystemClock.uptimeMillis();
		touch(layout, MotionEvent.ACTION_DOWN, tap, tap, 200);
		touch(layout, MotionEvent.ACTION_UP, tap, tap + 50, 200);
		assertEquals("Available in the full version only", ShadowToast.getTextOfLatestToast());
		assertEquals("", Host.app().getSharedPreferences(NudnikTools.PREFS_NAME, 0).getString(activity.getString(R.string.nudnik_event_show), ""));
		assertTrue(activity.isFinishing());
	}
}
