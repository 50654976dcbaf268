package velnoVik.nudnik.full.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class ServiceReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Each broadcast registers a new listener, and all of them update the same static
		// PHONE_STATE.
		VelnoVikPhoneStateListener phoneListener= new VelnoVikPhoneStateListener();
		TelephonyManager telephonyManager =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);

	}
}
