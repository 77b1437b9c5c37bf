/*
 * Reacts to a refreshed push token by binding to VegaService for a single call. It first marks the
 * stored token as unsent, then, if an authenticated XMPP connection is already open, sends the
 * token over it. The service is unbound once the work in onServiceConnected finishes, and
 * onDestroy tries to unbind again.
 */
package com.quarano.vega.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.quarano.vega.VegaService;
import com.quarano.vega.utils.logging.Log;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIdService extends FirebaseInstanceIdService
{
	/**
	 * Kept in a field so the finally block and onDestroy can both unbind the same connection.
	 */
	private ServiceConnection mConnection;

	@Override
	public void onTokenRefresh()
	{
		super.onTokenRefresh();

		mConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// A binder of any other type is ignored, and the connection then stays bound until
				// onDestroy.
				if (service instanceof VegaService.Binder){
					try{
						VegaService vegaService = ((VegaService.Binder)service).getService();

						SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
						//Mark the push token as not yet sent
						prefs.putBoolean("pushTokenSent", false);
						// commit writes the flag synchronously, before a send is attempted.
						prefs.commit();

						// With no open authenticated connection, nothing is sent and the flag
						// stays false.
						if (vegaService.getConnectionFactory().isAuthenticatedConnectionOpen()){

							//Send push token to xmpp server
							vegaService.getConnectionFactory().sendPushToken(vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection(), getApplicationContext());
						}
					}catch (Exception ex){
						Log.e("InstanceIdService", ex.getMessage(), ex);
					}finally {
						// Unbinds whether sending succeeded or failed, so the binding is used only
						// once.
						unbindService(mConnection);
					}
				}
			}

			public void onServiceDisconnected(ComponentName className)
			{

			}
		};

		Intent intent = new Intent(this, VegaService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// If the finally block has already unbound this connection, the second unbind fails and
		// the catch only logs it.
		try{
			if (mConnection != null){
				unbindService(mConnection);
			}
		}catch (Exception ex){
			Log.e("InstanceIdService", ex.getMessage(), ex);
		}
	}
}
