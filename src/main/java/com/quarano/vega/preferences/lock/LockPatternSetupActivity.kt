/*
 * Lets the user choose an unlock pattern in two passes. A first drawing of at least four dots is
 * hashed with SHA-1 and kept in memory. A second drawing must give the same hash before Confirm
 * appears. onComplete tells the passes apart by whether pattern is null, and the Cancel button's
 * current label decides whether a click leaves the screen or starts over. Confirm writes the hash
 * to the pref_lock_pattern preference and unlocks through LockController before closing.
 */
package com.quarano.vega.preferences.lock

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.quarano.vega.R
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils

class LockPatternSetupActivity : AppCompatActivity(), View.OnClickListener, PatternLockViewListener {

    private var mLockPattern: PatternLockView? = null
    private var mInfo: TextView? = null
    private var mConfirm: TextView? = null
    private var mCancel: TextView? = null
    /**
     * SHA-1 hash of the first drawing. It stays null until a first pass of at least four dots, and
     * onComplete uses its nullness to pick the pass.
     */
    private var pattern: String? = null
    /**
     * Set to true only when a second drawing matches, and onClick reaches savePattern only while
     * it is true.
     */
    private var patternConfirmed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_pattern_setup)

        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        mLockPattern = findViewById(R.id.pattern_lock_view) as PatternLockView
        mLockPattern?.addPatternLockListener(this)
        mInfo = findViewById(R.id.info) as TextView?
        mCancel = findViewById(R.id.cancel) as TextView
        mConfirm = findViewById(R.id.confirm) as TextView
        mCancel?.setOnClickListener(this)
        mConfirm?.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v === mCancel) {
            // The label doubles as state. It reads the cancel string before any first drawing, so
            // a click closes the screen. After a first drawing it reads the clear string, so a
            // click starts the choice over.
            if (mCancel?.text == getString(R.string.cancel)) {
                finish()
            } else {
                onResetPattern()
            }
        } else if (v === mConfirm) {
            if (pattern != null && patternConfirmed) {
                savePattern()
            }
        }
    }

    private fun savePattern() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_lock_pattern", pattern).apply()
        LockController().unlock(this)
        finish()
    }

    override fun onStarted() {}

    override fun onProgress(progressPattern: List<PatternLockView.Dot>) {}

    override fun onComplete(pattern: List<PatternLockView.Dot>) {
        if (this.pattern != null) {
            // Compares hashes, not dot lists, because only the hash of the first drawing is kept.
            if (this.pattern == PatternLockUtils.patternToSha1(mLockPattern, pattern)) {
                mLockPattern?.viewMode = PatternLockView.PatternViewMode.CORRECT
                mInfo?.text = ""
                patternConfirmed = true
                mConfirm?.visibility = View.VISIBLE
            } else {
                mLockPattern?.viewMode = PatternLockView.PatternViewMode.WRONG
                mInfo?.text = getString(R.string.wrong_pattern)
                mConfirm?.visibility = View.INVISIBLE
            }
        } else {
            // For example, a three-dot drawing lands here: pattern stays null, so the next drawing
            // is again treated as a first pass.
            if (pattern.size < 4) {
                mInfo?.text = getString(R.string.pattern_too_short)
            } else {
                mInfo?.text = getString(R.string.choose_your_pattern)
                onStartPatternConfirmation()
            }
            // Runs after onStartPatternConfirmation has set the cancel label, so both branches end
            // with the button reading clear.
            mCancel?.text = getString(R.string.clear)
        }
    }

    override fun onCleared() {}

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onStartPatternConfirmation() {
        // Reads the drawing still shown on the view, which is the one just completed, so this must
        // run before clearPattern.
        pattern = PatternLockUtils.patternToSha1(mLockPattern, mLockPattern?.pattern)
        mLockPattern?.clearPattern()
        mCancel?.setText(R.string.cancel)
        mInfo?.setText(R.string.confirm_pattern)
        patternConfirmed = false
        mConfirm?.visibility = View.INVISIBLE
    }

    private fun onResetPattern() {
        pattern = null
        mLockPattern?.clearPattern()
        mCancel?.setText(R.string.cancel)
        mInfo?.setText(R.string.choose_your_pattern)
        patternConfirmed = false
        mConfirm?.visibility = View.INVISIBLE
    }

}
