package velnoVik.nudnik.full.tools;

import android.content.Context;

/**
 * Is to save the application context.<br>
 */
public class NudnikContext 
{
	private static Context context = null;
	
	/**
	 * set application context to member, only if none was set yet
	 * @param appContext application context
	 */
	public static void setContext(Context appContext) {
		// The first non-null context wins; later calls never replace it, and passing null leaves
		// it unset.
		if (NudnikContext.context == null) {
			NudnikContext.context = appContext;
		}
	}
	
	/**
	 * get application context
	 * @return saved application context, null if none was set
	 */
	public static Context getContext() {
		return context;
	}

}
