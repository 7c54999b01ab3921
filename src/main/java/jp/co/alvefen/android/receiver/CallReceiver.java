/*
 * Forwards phone state changes to RingerService. When a PHONE_STATE_CHANGED broadcast carries the
 * telephony state extra, it starts RingerService with the same action and copies the state string
 * under "PHONE_STATE". RingerService.onStart turns that string into a RINGING, OFFHOOK or IDLE
 * handler call.
 */
package jp.co.alvefen.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import jp.co.alvefen.android.service.music.RingerService;

public class CallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ( action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) )
		{
			Log.w("DRMAudioPlayer_faith.CallReceiver", "onPhoneStateChanged");
			Bundle bundle = intent.getExtras();
			if ( bundle != null )
			{
				// EXTRA_STATE, EXTRA_STATE_RINGING, EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE
				Log.w("DRMAudioPlayer_faith.CallReceiver", "onReceive state = " + bundle.getString(TelephonyManager.EXTRA_STATE));
				// The state is logged before this check, so a bundle without the key still logs a
				// null state but starts nothing.
				if ( bundle.containsKey(TelephonyManager.EXTRA_STATE) )
				{
					Intent serviceIntent = new Intent(context, RingerService.class);
					serviceIntent.setAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
					serviceIntent.putExtra("PHONE_STATE", bundle.getString(TelephonyManager.EXTRA_STATE));
					Log.w("DRMAudioPlayer_faith.CallReceiver", "onReceive state = " + bundle.getString(TelephonyManager.EXTRA_STATE) + "tiem  = " +System.currentTimeMillis());
					// startService delivers the intent to RingerService.onStart and creates the
					// service first if it is not running.
					context.startService(serviceIntent);
				}
			}
		}
	}
}
