/*
 * Feeds the carousel from a fixed array of preview drawables. Count, item and id all come from the
 * array index, and getView fills a recycled or new ImageView with the drawable at that position.
 * startActivity stores the chosen position as the layout when NudnikTools reports the full version
 * and shows a toast otherwise. In both cases it then finishes the owning activity.
 */
package velnoVik.nudnik.full.gui;

import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.tools.NudnikTools;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

/*
 * Adapter supplying the layout previews shown in the CarouselLayout
 */

public class CarouselAdapter extends BaseAdapter {

	private Context context = null;
	private Activity activity = null;

	/**
	 * Order matters: each drawable's index is the position getView shows it at and the value
	 * startActivity stores as the layout choice.
	 */
	private int[] mImagesID = { R.drawable.note_0_big, R.drawable.note2_big,
			R.drawable.note3_big, R.drawable.frame_big, R.drawable.cahier,
			R.drawable.bloc_note, R.drawable.notepad_big,
			R.drawable.blackboard, R.drawable.cal_color, R.drawable.black, R.drawable.john_garrard_theme };

	public CarouselAdapter(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}
	

	public void startActivity(int position) {


			// Boxed so the position can be stored as its decimal string; for example, position 3
			// is saved as "3".
			Integer pos = position;
			if (NudnikTools.isFullVersion(this.context)) {
				NudnikTools.setLayout(this.context, pos.toString());
			}
			else {
				Toast.makeText(this.context, R.string.nudnik_fullversion_avaliable_text,
						Toast.LENGTH_LONG).show();
			}
			// Runs on both branches, so a choice made without the full version still closes the
			// screen after the toast.
			this.activity.finish();
		
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mImagesID.length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return mImagesID[position];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which stays stable because nothing here reassigns the
		// array.
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view;
		// Positions outside 0 to getCount() minus 1 are logged and return null instead of
		// throwing.
		if (position < 0 || position > getCount() - 1) {
			Log.e("CarouselLayoutTest", "Unexistent position requested");
			view = null;
		} else {
			// A recycled view keeps its scale type and layout parameters, so only its image is
			// replaced.
			if (convertView != null) {
				view = (ImageView) convertView;
			} else {
				view = new ImageView(context);
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
			view.setImageResource(mImagesID[position]);
		}
		return view;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}
}
