package velnoVik.nudnik.full.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class ServiceReceiver extends BroadcastReceiver {
	// One listener for every broadcast: listening with it again renews its registration rather
	// than adding another listener. It updates the static PHONE_STATE.
	private static VelnoVikPhoneStateListener phoneListener = new VelnoVikPhoneStateListener();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyManager telephonyManager =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);

	}
}
