/*
 * Starts PushMessagesService on every broadcast this receiver gets; any failure while starting it
 * is logged and not thrown out of onReceive.
 */
package com.quarano.vega.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarano.vega.utils.logging.Log;

public class BootBroadCastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try{
			Intent serviceIntent = new Intent("com.quarano.vega.push.PushMessagesService");
			serviceIntent.setClass(context, PushMessagesService.class);
			context.startService(serviceIntent);
		}catch(Exception ex){
			Log.e("BootBroadCastReceiver", ex.getMessage(), ex);
		}
	}
}
