/*
 * Drives CarouselLayout inside CarouselActivity with Robolectric. The first test feeds it
 * synthetic touch events and reads its private current index by reflection. It checks that a
 * leftward fling advances the index, and that a tap in the free version shows a toast, stores no
 * choice and finishes the activity. The second test draws the layout into a bitmap under native
 * graphics. It checks that the centred preview is not overdrawn, that a neighbour is scaled, that
 * a reused Transformation comes back reset, and that setting a new adapter replaces the children.
 */
package velnoVik.nudnik.full.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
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

	/**
	 * The helper sends one event at x with y fixed at 300. The event is recycled after dispatch
	 * because obtain() takes it from a shared pool.
	 */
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
		// A drag from x 400 to 150 within 20 ms is a leftward fling, 250 px, which should move the
		// index from 0 to 1.
		touch(layout, MotionEvent.ACTION_DOWN, down, down, 400);
		touch(layout, MotionEvent.ACTION_MOVE, down, down + 10, 300);
		touch(layout, MotionEvent.ACTION_UP, down, down + 20, 150);
		// the slide animation reposts itself until its time is up
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		ShadowLooper.idleMainLooper();
		assertEquals(1, current.get(layout));

		long tap = SystemClock.uptimeMillis();
		// Down and up at the same x, 50 ms apart, count as a tap on the centred preview, not a
		// drag.
		touch(layout, MotionEvent.ACTION_DOWN, tap, tap, 200);
		touch(layout, MotionEvent.ACTION_UP, tap, tap + 50, 200);
		assertEquals("Available in the full version only", ShadowToast.getTextOfLatestToast());
		// The preference is still unset and reads back as the default, so the free version saved
		// no choice.
		assertEquals("", Host.app().getSharedPreferences(NudnikTools.PREFS_NAME, 0).getString(activity.getString(R.string.nudnik_event_show), ""));
		assertTrue(activity.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theCenteredPreviewIsDrawnWholeOverItsShrunkNeighboursAndANewAdapterReplacesTheOld() {
		CarouselActivity activity = Robolectric.buildActivity(CarouselActivity.class).setup().get();
		CarouselLayout layout = (CarouselLayout) activity.findViewById(R.id.carouselLayout);
		// closer spacing makes the neighbours reach into the centered preview
		layout.setSpaceBetweenViews(100);
		// Measuring and laying out again at the current size applies the new spacing before
		// drawing.
		layout.requestLayout();
		layout.measure(View.MeasureSpec.makeMeasureSpec(layout.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(layout.getHeight(), View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, layout.getWidth(), layout.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));

		View center = layout.getChildAt(0);
		int y = (center.getTop() + center.getBottom()) / 2;
		// Taking the centre pixel as reference, every pixel across the centred child's width at
		// mid-height must match it, so no neighbour is drawn over it.
		int color = bitmap.getPixel((center.getLeft() + center.getRight()) / 2, y);
		for (int x = center.getLeft(); x < center.getRight(); x++) {
			assertEquals("x " + x, color, bitmap.getPixel(x, y));
		}
		Transformation neighbour = new Transformation();
		layout.getChildStaticTransformation(layout.getChildAt(1), neighbour);
		float[] values = new float[9];
		neighbour.getMatrix().getValues(values);
		// The neighbour is drawn at 0.9 of its width.
		assertEquals(0.9f, values[Matrix.MSCALE_X], 0.001f);
		// a hardware-drawn parent hands the next child the same transformation without clearing it
		layout.getChildStaticTransformation(center, neighbour);
		// Passing the same Transformation object for the centred child must come back as identity,
		// which shows the method clears it first.
		assertTrue(neighbour.getMatrix().isIdentity());

		layout.setAdapter(new CarouselAdapter(activity, activity));
		// The child count equals the new adapter's count, so the old children were removed rather
		// than kept alongside the new ones.
		assertEquals(activity.adapter.getCount(), layout.getChildCount());
	}
}
