/*
 * Mirrors the latest call state into a static int that StandardNotification reads to decide on
 * sound and vibration.
 */
package velnoVik.nudnik.full.receivers;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class VelnoVikPhoneStateListener extends PhoneStateListener {
	public static int PHONE_STATE;
	
	/**
	 * Every construction resets the shared state to idle.
	 */
	public VelnoVikPhoneStateListener() {
		PHONE_STATE = TelephonyManager.CALL_STATE_IDLE;
	}
	
	@Override
	public void onCallStateChanged (int state, String incomingNumber){
		PHONE_STATE = state;
	}
}
