/*
 * Screen for pairing with, watching and leaving a web client session. It starts and binds the web
 * client service. Once bound, it shows either the scan prompt or the active session with a logout
 * option, and keeps a status label in step with the service's connection-state stream. A scan
 * swaps a QR scanner fragment into the frame layout: a payload that parses is handed to the
 * service, and anything else shows an error and restarts scanning. The bind happens in onCreate
 * and again in onRestart, and onStop undoes it together with the subscription.
 */
package com.quarano.vega.webclient.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.quarano.vega.R
import com.quarano.vega.chat.info.ZXingBarcodeScannerFragment
import com.quarano.vega.service.PresenceCapturingUI
import com.quarano.vega.utils.DateUtils
import com.quarano.vega.utils.json.JsonUtils
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.webclient.WebClientService
import com.quarano.vega.webclient.transport.ConnectionStateEnum
import com.quarano.vega.webclient.transport.model.WebClientQRPayload
import com.google.zxing.BarcodeFormat

import java.util.Date

import rx.Subscriber
import rx.Subscription

class WebClientActivity : AppCompatActivity(), View.OnClickListener, ZXingBarcodeScannerFragment.ScanBarcodeFragmentListener,
		PresenceCapturingUI {

	/**
	 * Set anew on every service connection and cleared in onStop, so label updates stop while the
	 * activity is stopped.
	 */
	internal var connectionStateSubscription: Subscription? = null
	/**
	 * Created on the first scan and reused by later scans.
	 */
	private var barcodeScannerFragment: ZXingBarcodeScannerFragment? = null
	/**
	 * The same connection object is bound in onCreate and onRestart and unbound in onStop.
	 */
	private var mWebClientConnection: ServiceConnection? = null
	protected var webClientService: WebClientService? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_web_client)
		setSupportActionBar(findViewById(R.id.toolbar))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)

		mWebClientConnection = object : ServiceConnection {
			override fun onServiceConnected(className: ComponentName, service: IBinder) {
				// Works only when the service's onBind returns a WebClientService.Binder; any
				// other binder throws ClassCastException.
				webClientService = (service as WebClientService.Binder).service
				// Runs before subscribing, so the layouts reflect the session as it is when the
				// bind completes.
				bindSessionInfo()
				// Keep the status label in sync with the service's connection state
				connectionStateSubscription = webClientService?.getConnectionStateSubscription()?.subscribe(
					object : Subscriber<ConnectionStateEnum>() {
					override fun onNext(cse: ConnectionStateEnum?) {
						updateState(cse)
					}

					override fun onError(e: Throwable?) {
						Log.e(TAG, e?.message, e)
					}

					override fun onCompleted() {
					}
				})
			}

			override fun onServiceDisconnected(name: ComponentName) {
				// Drops only the service reference; the subscription lives on until onStop.
				webClientService = null
			}
		}
		val intent = Intent(this, WebClientService::class.java)
		// The service is also started, not just bound, so it keeps running after onStop unbinds.
		startService(intent)
		bindService(intent, mWebClientConnection!!, Context.BIND_AUTO_CREATE)

		findViewById<ConstraintLayout>(R.id.scan_layout).setOnClickListener(this)
		findViewById<ConstraintLayout>(R.id.logout_layout).setOnClickListener(this)
	}

	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		val id = item?.itemId
		if (id == android.R.id.home) {
			finish()
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Offline-like states read the stored session JSON and show its lastSeen time, treated as
	 * epoch milliseconds, or the plain offline text if there is none. Any other non-null state
	 * shows its own string resource. A null state changes nothing.
	 */
	internal fun updateState(cse: ConnectionStateEnum?) {
		val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
		val sessionInfoJson = sharedPref.getString("web_session_details", "")
		val sessionInfo = JsonUtils.gson.fromJson(sessionInfoJson, ActiveSessionInfo::class.java)
		// The safe call covers a missing or unparsable stored session as well as a missing
		// lastSeen.
		val lastActiveTime = sessionInfo?.lastSeen
		when (cse) {
			ConnectionStateEnum.OFFLINE, ConnectionStateEnum.NONE, ConnectionStateEnum.WAITING_OFFER ->
				if (lastActiveTime != null) {
					(findViewById<View>(R.id.last_active_label) as TextView).text = getString(R.string.last_seen_1arg,
						DateUtils.formatUITime(this, Date(lastActiveTime)))
				} else {
					(findViewById<View>(R.id.last_active_label) as TextView).text = getString(R.string.offline)
				}
			else -> cse?.let {
				(findViewById<View>(R.id.last_active_label) as TextView).text = getString(it.resource)
			}
		}
	}

	/**
	 * Picks the layout from aliceSessionId. A null service also yields null here, so the scan
	 * prompt shows until the service is bound and holds a session.
	 */
	internal fun bindSessionInfo() {
		PreferenceManager.getDefaultSharedPreferences(this)

		val activeSessionId = webClientService?.sessionHolder?.aliceSessionId
		if (activeSessionId == null) {
			findViewById<ConstraintLayout>(R.id.active_session).visibility = View.GONE
			findViewById<ConstraintLayout>(R.id.scan_layout).visibility = View.VISIBLE
			findViewById<ConstraintLayout>(R.id.logout_layout).visibility = View.GONE
		} else {
			// Sets the label from the current state rather than waiting for the next stream
			// emission.
			updateState(webClientService?.getConnectionState())
			findViewById<ConstraintLayout>(R.id.active_session).visibility = View.VISIBLE
			findViewById<ConstraintLayout>(R.id.logout_layout).visibility = View.VISIBLE
			findViewById<ConstraintLayout>(R.id.scan_layout).visibility = View.GONE
		}
	}

	override fun onRestart() {
		super.onRestart()
		// onCreate covers the first bind, and this rebind follows the unbind that onStop did.
		bindService(Intent(this, WebClientService::class.java), mWebClientConnection!!, Context.BIND_AUTO_CREATE)
	}

	override fun onStop() {
		super.onStop()
		if (mWebClientConnection != null) {
			try {
				// Any failure to unbind is logged and not rethrown.
				unbindService(mWebClientConnection!!)
			} catch (e: Exception) {
				Log.w(TAG, e.message, e)
			}

		}
		if (connectionStateSubscription != null) {
			connectionStateSubscription!!.unsubscribe()
		}
		connectionStateSubscription = null
	}

	override fun onClick(v: View?) {
		if (v == findViewById<ConstraintLayout>(R.id.scan_layout)) {
			onScanCode()
		} else if (v == findViewById<ConstraintLayout>(R.id.logout_layout)) {
			// Logout and disconnect run only when a session exists. The layout is refreshed either
			// way.
			if (webClientService?.sessionHolder?.aliceSessionId != null) {
				webClientService?.logout()
				webClientService?.disconnect()
			}
			bindSessionInfo()
		}
	}

	fun onScanCode() {
		// The first call builds a QR-only scanner and registers this activity as its listener.
		if (barcodeScannerFragment == null) {
			barcodeScannerFragment = ZXingBarcodeScannerFragment.newInstance(
				BarcodeFormat.QR_CODE)
			barcodeScannerFragment?.setListener(this)
		} else {
			barcodeScannerFragment?.restart()
		}
		val fragmentTransaction = supportFragmentManager.beginTransaction()
		(findViewById<View>(R.id.frame_layout) as FrameLayout).visibility = View.VISIBLE
		fragmentTransaction.replace(R.id.frame_layout,
			barcodeScannerFragment!!)
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
		fragmentTransaction.commit()
	}

	override fun onScanResult(text: String?, rawBytes: ByteArray?) {
		try {
			// The scanned text must parse as a WebClientQRPayload. A null result or a parse
			// exception shows a wrong-code snackbar and restarts scanning.
			val webClientQR = JsonUtils.gson.fromJson<WebClientQRPayload>(text, WebClientQRPayload::class.java)
			if (webClientQR != null) {
				val fragmentTransaction = supportFragmentManager.beginTransaction()
				// The scanner is removed before the service takes the payload, and bindSessionInfo
				// then switches to the session layout.
				fragmentTransaction.remove(barcodeScannerFragment!!)
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				fragmentTransaction.commit()
				webClientService?.onQRCodeScanned(webClientQR)
				bindSessionInfo()
			} else {
				Snackbar.make(barcodeScannerFragment?.view ?: throw NullPointerException(), R.string.wrong_code,
					Snackbar.LENGTH_INDEFINITE)
					.show()
				barcodeScannerFragment?.restart()
			}
		} catch (e: Exception) {
			Log.w(TAG, e.message, e)
			Snackbar.make(
				barcodeScannerFragment?.view ?: throw NullPointerException(),
				R.string.wrong_code, Snackbar.LENGTH_INDEFINITE)
				.show()
			barcodeScannerFragment?.restart()
		}
	}

	/**
	 * Timeouts leave the scanner and the layout as they are.
	 */
	override fun onScanTimeout() {

	}

	companion object {
		const val TAG = "WebClientActivity"
	}
}
