/*
 * Handles a missed-call push. The call session is expired as soon as the task is built. In the
 * background the task makes sure an offline connection is open and passes the session id and
 * reason to the call service. Errors are logged and reported to Crashlytics. Either the
 * post-execute or the cancel callback then reports the process id to PushProcessService, once.
 */
package com.quarano.vega.push;

import android.os.AsyncTask;

import com.quarano.vega.VegaService;
import com.quarano.vega.utils.logging.Log;
import com.crashlytics.android.Crashlytics;

public class MissedCallPushReceivedAsyncTask extends AsyncTask<Void, Void, Void>
{
	private final PushProcessService pushProcessService;
	private final VegaService vegaService;
	private final String sessionId;
	private final String reason;
	private String processId;

	boolean stopped = false;

	public MissedCallPushReceivedAsyncTask(PushProcessService pushProcessService, VegaService vegaService, String sessionId, String reason, String processId)
	{
		this.pushProcessService = pushProcessService;
		this.vegaService = vegaService;
		this.sessionId = sessionId;
		this.reason = reason;
		this.processId = processId;

		// Runs on the constructing thread before execute, so the session is expired even if the
		// task never runs.
		vegaService.getCallService().expireSession(sessionId);
	}

	@Override
	protected Void doInBackground(Void... voids)
	{
		try{
			// Only opened so that a connection exists; the returned connection is not kept.
			vegaService.openOfflineConnection();
			vegaService.getCallService().missedCallPushReceived(sessionId, reason);
		}catch (Exception ex){
			Crashlytics.logException(ex);
			Log.e(VegaService.class.getSimpleName(), ex.getMessage(), ex);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void v)
	{
		super.onPostExecute(v);

		// The flag makes sure stopProcessing is reported only once.
		if (!stopped){
			stopped = true;
			pushProcessService.stopProcessing(processId, true);
		}
	}

	@Override
	protected void onCancelled(Void v)
	{
		if (!stopped){
			stopped = true;
			pushProcessService.stopProcessing(processId, true);
		}
	}
}
