/*
 * Builds the lock settings screen from an XML preference resource and keeps its three controls
 * consistent with the stored lock state: the lock on/off switch, the pattern setup entry and the
 * fingerprint switch. Clicking the lock switch either clears every stored lock key or opens
 * LockPatternSetupActivity, and onStart re-reads LockController after that activity returns so the
 * switches match. The fingerprint switch asks for the USE_FINGERPRINT permission, and the answer
 * arrives in onRequestPermissionsResult, which writes the flag to the default SharedPreferences.
 * onCreate must run first, because every other member relies on the fields it fills.
 */
package com.quarano.vega.preferences.fragments

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v7.preference.PreferenceManager

import com.quarano.vega.R
import com.quarano.vega.preferences.lock.LockController
import com.quarano.vega.preferences.lock.LockPatternSetupActivity

class PreferencesLockSettings: PreferenceFragment() {
    private var lockTimeoutPreference: Preference? = null

    private var lockSetupPreference: SwitchPreference? = null
    /**
     * Used to decide whether a lock is already set up, both on a switch click and in onStart.
     */
    private val lockController: LockController = LockController()

    private var setupPatternPreference: Preference? = null
    private var setupFingerprintPreference: SwitchPreference? = null

    /**
     * Both managers are filled at the end of onCreate and read with !! in isFingerprintAvailable,
     * so that check is only valid after onCreate.
     */
    private var mKeyguardManager: KeyguardManager? = null
    private var mFingerprintManager: FingerprintManagerCompat? = null

    /**
     * Same default SharedPreferences file whose lock keys are removed on disable and where the
     * fingerprint flag is written.
     */
    private var preference: SharedPreferences? = null

    companion object {
        /**
         * Request code passed to both permission request paths; onRequestPermissionsResult acts
         * only on this code.
         */
        val MY_PERMISSIONS_REQUEST_USE_FINGERPRINT: Int = 9001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.lock_preferences)

        // Fetched before the listeners are attached, because the disable branch and the permission
        // result both write through it.
        this.preference = PreferenceManager.getDefaultSharedPreferences(this.activity)

        this.lockTimeoutPreference = findPreference("pref_lock_timeout")
        this.lockSetupPreference = findPreference("pref_lock_enabled") as SwitchPreference?
        this.lockSetupPreference?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            // Acts as a toggle: with a lock present it turns the lock off, and otherwise it starts
            // pattern setup.
            override fun onPreferenceClick(preference: Preference): Boolean {
                if (lockController.isLockSetup(activity)) {
                    // Removes the type, pattern, open-until, PIN and fingerprint keys in one edit,
                    // so the lock is fully cleared rather than partly.
                    this@PreferencesLockSettings.preference!!.edit().remove("pref_lock_type").remove("pref_lock_pattern").remove("pref_lock_open_until")
                            .remove("pref_lock_pin_code").remove("pref_lock_fingerprint_enabled").apply()

                    // Resets the controls in place, since onStart does not run again while the
                    // screen stays visible; the fingerprint switch is disabled until a new pattern
                    // exists.
                    lockSetupPreference?.isChecked = false
                    setupFingerprintPreference!!.isEnabled = false
                    setupFingerprintPreference!!.isChecked = false
                    setupFingerprintPreference?.summary = activity.resources.getString(R.string.lock_setup_pattern_before_fingerprint)
                } else {
                    // Turning on does not change state here; when the setup activity finishes,
                    // onStart checks LockController again and sets the switch.
                    startActivity(Intent(activity, LockPatternSetupActivity::class.java))
                }

                return false
            }
        }

        this.setupPatternPreference = findPreference("pref_lock_setup_pattern")
        this.setupPatternPreference!!.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                startActivity(Intent(activity, LockPatternSetupActivity::class.java))
                return false
            }
        }

        this.setupFingerprintPreference = findPreference("pref_lock_fingerprint_enabled") as SwitchPreference?
        this.setupFingerprintPreference?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // The permission check comes first. With the permission already granted the click
                // returns true, and no request is made.
                if (ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.USE_FINGERPRINT)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                    Manifest.permission.READ_CONTACTS)) {
                        // On API 23 and above the fragment's own requestPermissions is used, so
                        // the result comes back to this fragment's onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            this@PreferencesLockSettings.requestPermissions(
                                    arrayOf(Manifest.permission.USE_FINGERPRINT),
                                    PreferencesLockSettings.MY_PERMISSIONS_REQUEST_USE_FINGERPRINT)
                        } else {
                            ActivityCompat.requestPermissions(activity,
                                    arrayOf(Manifest.permission.USE_FINGERPRINT),
                                    PreferencesLockSettings.MY_PERMISSIONS_REQUEST_USE_FINGERPRINT)
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            this@PreferencesLockSettings.requestPermissions(
                                    arrayOf(Manifest.permission.USE_FINGERPRINT),
                                    PreferencesLockSettings.MY_PERMISSIONS_REQUEST_USE_FINGERPRINT)
                        } else {
                            ActivityCompat.requestPermissions(activity,
                                    arrayOf(Manifest.permission.USE_FINGERPRINT),
                                    PreferencesLockSettings.MY_PERMISSIONS_REQUEST_USE_FINGERPRINT)
                        }
                    }

                    // The switch state is not settled here; it is set once the permission result
                    // arrives.
                    return false
                }

                return true
            }
        }

        mKeyguardManager = activity.applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        mFingerprintManager = FingerprintManagerCompat.from(activity)
    }

    /**
     * Returns false below API 23. Without the permission it depends only on a secure keyguard, so
     * the switch can stay enabled and a click can ask for the permission. With the permission it
     * also needs fingerprint hardware and at least one enrolled fingerprint.
     */
    fun isFingerprintAvailable(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }

        if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {

            return mKeyguardManager!!.isKeyguardSecure
        } else {
            return mKeyguardManager!!.isKeyguardSecure && mFingerprintManager!!.isHardwareDetected && mFingerprintManager!!.hasEnrolledFingerprints()
        }
    }

    /**
     * Runs again after the pattern setup activity returns. Pattern setup stays enabled in both
     * states, and the fingerprint switch is enabled only when a lock exists and
     * isFingerprintAvailable is true.
     */
    override fun onStart() {
        super.onStart()
        if (lockController.isLockSetup(activity)) {
            lockSetupPreference?.isChecked = true
            setupPatternPreference!!.isEnabled = true

            if (isFingerprintAvailable()) {
                setupFingerprintPreference!!.isEnabled = true
                // An empty summary clears any hint left by an earlier pass.
                setupFingerprintPreference?.summary = ""
            } else {
                setupFingerprintPreference!!.isEnabled = false
                setupFingerprintPreference!!.isChecked = false
                setupFingerprintPreference?.summary = activity.resources.getString(R.string.fingerprintNotAvailable)
            }

        } else {
            lockSetupPreference?.isChecked = false
            setupPatternPreference!!.isEnabled = true
            setupFingerprintPreference!!.isEnabled = false
            setupFingerprintPreference?.summary = activity.resources.getString(R.string.lock_setup_pattern_before_fingerprint)
        }
    }

    /**
     * Only one permission is requested, so grantResults[0] is its result. An empty array, which
     * can occur when the request is interrupted, is treated as a denial and stores false.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode) {
            PreferencesLockSettings.MY_PERMISSIONS_REQUEST_USE_FINGERPRINT -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupFingerprintPreference?.isChecked = true
                    preference!!.edit().putBoolean("pref_lock_fingerprint_enabled", true).apply()
                } else {
                    setupFingerprintPreference?.isChecked = false
                    preference!!.edit().putBoolean("pref_lock_fingerprint_enabled", false).apply()
                }
            }
        }
    }
}
