// Stand-in, for tests only: an SDK 36 class that Robolectric 4.18.1 refers to (see README).
package android.app.wallpaper;

import android.util.SparseArray;

/**
 * Stand-in, for tests only: Robolectric 4.18.1's wallpaper shadow refers to this SDK 36 class,
 * which the SDK 35 android-all jar lacks. Only the member that the shadow calls is here; with no
 * wallpaper description ever set, getWallpaper() returns null instead of failing.
 */
public class WallpaperDescription {

	public SparseArray<?> getCropHints() {
		return new SparseArray<Object>();
	}

}
