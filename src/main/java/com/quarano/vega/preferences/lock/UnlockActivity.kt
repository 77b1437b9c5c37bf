/*
 * Challenges the user to pass the app lock, either with a fingerprint through LockController or by
 * drawing a pattern whose SHA-1 hash must equal the one stored under pref_lock_pattern. onResume
 * chooses the mode each time the screen returns, and onStop cancels any running fingerprint scan.
 * Both paths share LockController's attempt count and hide all input once canAttemptUnlock returns
 * false. A successful check unlocks, sets result 200 and finishes. The activity also holds a
 * VegaService through mConnection so it can capture itself on the service and release itself
 * later.
 */
package com.quarano.vega.preferences.lock

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.quarano.vega.R
import com.quarano.vega.VegaService
import com.quarano.vega.service.VegaServiceCapturer
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils

class UnlockActivity : AppCompatActivity(), View.OnClickListener, FingerprintAuthenticationCallback,
        VegaServiceCapturer, PatternLockViewListener {

    /**
     * Stored hash, read once in onCreate. Null means no pattern has been set.
     */
    private var pattern: String? = null
    /**
     * One controller instance serves attempt counting, fingerprint scanning and unlocking for this
     * screen.
     */
    private val lockController = LockController()
    private var mFingerprintManager: FingerprintManagerCompat? = null
    /**
     * Set by the first back press, so only a second press closes the task.
     */
    private var backAlreadyPressed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unlock)

        (findViewById(R.id.pattern_lock_view) as PatternLockView).addPatternLockListener(this)
        (findViewById(R.id.showPattern) as TextView).setOnClickListener(this)

        pattern = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_lock_pattern", null)
        mFingerprintManager = FingerprintManagerCompat.from(this)
    }

    override fun onClick(v: View) {
        // Shows the pattern view as a fallback while the fingerprint prompt is on screen.
        if (v === (findViewById(R.id.showPattern) as TextView)) {
            (findViewById(R.id.showPattern) as TextView).visibility = View.GONE
            (findViewById(R.id.pattern_lock_view) as PatternLockView).visibility = View.VISIBLE
            (findViewById(R.id.info) as TextView).setText(R.string.draw_unlock_pattern)
        }
    }

    override fun onStarted() {}

    override fun onProgress(progressPattern: List<PatternLockView.Dot>) {}

    override fun onComplete(pattern: List<PatternLockView.Dot>) {

        // With no stored pattern there is nothing to compare against, so the whole task is closed
        // instead of unlocked.
        if (this.pattern == null) {
            finishAffinity()
            return
        } else if (!lockController.canAttemptUnlock(this)) {
            onTooManyAttempts()
            return
        }

        // Hashes the new drawing with the same utility the setup screen used, so equal patterns
        // give equal strings.
        if (this.pattern == PatternLockUtils.patternToSha1(findViewById(R.id.pattern_lock_view) as PatternLockView, pattern)) {
            (findViewById(R.id.pattern_lock_view) as PatternLockView).setViewMode(PatternLockView.PatternViewMode.CORRECT)
            lockController.unlock(this)
            setResult(200)
            finish()
        } else {
            // Each wrong drawing adds to the shared count that canAttemptUnlock checks.
            lockController.countWrongAttempt(this)
            (findViewById(R.id.info) as TextView).setText(R.string.wrong_pattern)
            (findViewById(R.id.pattern_lock_view) as PatternLockView).setViewMode(PatternLockView.PatternViewMode.WRONG)
        }
    }

    override fun onCleared() {}

    override fun onResume() {
        super.onResume()

        // Lockout is checked again on every resume, so leaving and returning to the screen does
        // not bring the inputs back.
        if (!lockController.canAttemptUnlock(this)) {
            onTooManyAttempts()
        } else if (lockController.isFingerprintEnabled(this)) {
            (findViewById(R.id.info) as TextView).setText(R.string.touch_sensor)
            (findViewById(R.id.fingerprint_icon) as ImageView).setImageResource(R.drawable.ic_fingerprint_black_40dp)
            (findViewById(R.id.fingerprint_icon) as ImageView).visibility = View.VISIBLE
            (findViewById(R.id.pattern_lock_view) as PatternLockView).visibility = View.GONE
            (findViewById(R.id.showPattern) as TextView).visibility = View.VISIBLE
            // Starts a scan whose result arrives in onSuccess or onError. onStop cancels it again.
            lockController.authenticateWithFingerprint(this, this)
        } else {
            (findViewById(R.id.pattern_lock_view) as PatternLockView).visibility = View.VISIBLE
            (findViewById(R.id.showPattern) as TextView).visibility = View.GONE
            (findViewById(R.id.info) as TextView).setText(R.string.draw_unlock_pattern)
            (findViewById(R.id.fingerprint_icon) as ImageView).visibility = View.GONE
        }
    }

    /**
     * Hides every input and leaves only the message. Only onResume shows them again, and only when
     * canAttemptUnlock passes.
     */
    private fun onTooManyAttempts() {
        (findViewById(R.id.info) as TextView).setText(R.string.lock_too_many_attempts)
        (findViewById(R.id.pattern_lock_view) as PatternLockView).visibility = View.GONE
        (findViewById(R.id.showPattern) as TextView).visibility = View.GONE
        (findViewById(R.id.fingerprint_icon) as ImageView).visibility = View.GONE
    }

    override fun onSuccess() {
        (findViewById(R.id.info) as TextView).setText(R.string.ok)
        (findViewById(R.id.fingerprint_icon) as ImageView).setImageResource(R.drawable.ic_fingerprint_success)
        lockController.unlock(this)
        setResult(200)
        finish()
    }

    override fun onError() {
        onError(resources.getString(R.string.error_login_failed))
    }

    /**
     * Every fingerprint error counts as a wrong attempt, so repeated failures can end in the same
     * lockout as wrong patterns.
     */
    override fun onError(msg: String) {
        (findViewById(R.id.fingerprint_icon) as ImageView).setImageResource(R.drawable.ic_fingerprint_error)
        (findViewById(R.id.info) as TextView).setText(msg)
        lockController.countWrongAttempt(this)
        if (!lockController.canAttemptUnlock(this)) {
            onTooManyAttempts()
        }
    }

    override fun onStop() {
        super.onStop()

        lockController.cancelFingerprintScan()
    }

    /**
     * Keeps vegaService in step with the binding: connecting captures this activity on the
     * service, and disconnecting drops the reference.
     */
    private val mConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as VegaService.Binder
            vegaService = binder.getService()
            vegaService!!.capture(this@UnlockActivity)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            vegaService = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (vegaService != null) {
            // Release and unbind run together, and any exception they throw is discarded. The
            // reference is cleared either way.
            try {
                vegaService?.release(this)
                unbindService(mConnection)
            } catch (e: Exception) {
            } finally {
                vegaService = null
            }
        }
    }

    /**
     * Never calls super, so Back does not simply pop this screen. The first press only sets the
     * flag, and the second closes every activity in the task.
     */
    override fun onBackPressed() {
        if (backAlreadyPressed) {
            finishAffinity()
        } else {
            backAlreadyPressed = true
        }
    }

    protected var vegaService: VegaService? = null
}
