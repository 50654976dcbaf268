/*
 * Shows the layout-preview carousel. On creation it inflates its content view and binds a
 * CarouselAdapter to the CarouselLayout. It then applies the display settings held in its fields
 * and scrolls to the position NudnikTools returns.
 */
package velnoVik.nudnik.full.gui;

import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.tools.NudnikTools;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

public class CarouselActivity extends Activity {

	CarouselLayout layout;

	/**
	 * Display settings applied by setLayout; nothing here changes them after construction.
	 */
	Integer translate = 0;
	Integer space = 250;
	Integer rotation = 0;
	Float zoomIndex = 1f;
	Boolean vertical = false;
	Boolean background = true;

	protected static final String PREFS_NAME = "prefFile";

	/**
	 * This activity is both the adapter's context and the activity its startActivity finishes.
	 */
	final CarouselAdapter adapter = new CarouselAdapter(this, this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pref_eventlayout_carousel);
		layout = (CarouselLayout) findViewById(R.id.carouselLayout);
		layout.setAdapter(this.adapter);
		// Runs after setAdapter, so the gotoPosition at its end moves over the bound previews.
		setLayout();
		
	}

	private void setLayout() {

		layout.setTranslate(translate);
		layout.setSpaceBetweenViews(space);
		layout.setRotation(rotation.intValue());
		if (background) {
			layout.setBackgroundDrawable(getWallpaper());
		} else {
			// A transparent colour, so nothing is drawn behind the carousel.
			layout.setBackgroundColor(Color.TRANSPARENT);
		}
		layout.setVerticalMovement(vertical);

		layout.setZoomIndex(zoomIndex);

		layout.invalidate();
		layout.gotoPosition(NudnikTools.getLayoutPosition(this));
	}

}
