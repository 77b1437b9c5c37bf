/*
 * Routes call audio between Bluetooth SCO, speakerphone and earpiece, and tracks audio focus for a
 * playback callback. The prefer methods and setupDefaultPreferences record which output the user
 * wants. adjustStream then applies that choice to the AudioManager, but only while the callback
 * reports playing. A broadcast receiver for headset and Bluetooth events, and a proximity sensor
 * listener, both lead back into adjustStream, so routing follows device changes. The constructor
 * registers both listeners, so destroy must be called to unregister them.
 */
package com.quarano.vega.calls.controls

import android.arch.lifecycle.MutableLiveData
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager

import com.quarano.vega.utils.logging.Log

class CallAudioFocusHelper(
    private val context: Context,
    private val audioManager: AudioManager,
    private val callback: AudioFocusHelperCallback
) : SensorEventListener, AudioManager.OnAudioFocusChangeListener {

    private var playbackReceiver: PlaybackReceiver? = null

    /**
     * Holds the mode saved by the first focus request for a voice-call stream; null means there is
     * nothing to restore.
     */
    private var modeBeforeFocus: Int? = null
    /**
     * Read by abandonAudioFocus to decide whether Bluetooth SCO and speakerphone must be switched
     * off.
     */
    private var isFocused = false

    /**
     * Set when a transient focus loss paused playback, so that the next focus gain resumes it.
     */
    private var mPlayOnAudioFocus = false

    /**
     * The prefer methods and setupDefaultPreferences each leave exactly one of the three
     * preference flags true. adjustStream reads only the Bluetooth and speaker flags and routes to
     * the earpiece otherwise.
     */
    var userPrefersSpeaker = false
    var userPrefersEarpiece = false
    private var isSensorOn = false
    private var isHeadsetOn = false
    /**
     * Tracks whether this helper has Bluetooth SCO routing active; adjustStream sets and clears
     * it.
     */
    private var isBluetoothOn = false
    var userPrefersBluetooth = false

    private var mSensorManager: SensorManager? = null
    private var mProximitySensor: Sensor? = null

    /**
     * Updated with postValue, which accepts calls from any thread, such as the broadcast and
     * sensor callbacks.
     */
    var controlsStateLive = MutableLiveData<AudioControlsState>()

    init {
        // Snapshot of the wired headset at construction; later changes arrive through
        // PlaybackReceiver.
        isHeadsetOn = audioManager.isWiredHeadsetOn
        mSensorManager = (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        mProximitySensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        mSensorManager?.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
        registerBlueToothListener()
    }

    /**
     * Only sets flags, and posts state in the Bluetooth branch; nothing is routed until
     * adjustStream runs. Example: with no Bluetooth, a plugged wired headset and an argument of
     * true, the result is earpiece, because the headset overrides the caller's speaker choice.
     */
    fun setupDefaultPreferences(userPrefersSpeaker: Boolean) {
        if (isBluetoothAvailable()) {
            this.userPrefersBluetooth = true
            this.userPrefersSpeaker = false
            this.userPrefersEarpiece = false
            controlsStateLive.postValue(
                AudioControlsState(
                    isBluetoothAvailable(),
                    isBluetoothOn,
                    audioManager.isSpeakerphoneOn
                )
            )
        } else {
            userPrefersBluetooth = false
            if (isHeadsetOn) {
                this.userPrefersSpeaker = false
                this.userPrefersEarpiece = true
            } else {
                this.userPrefersSpeaker = userPrefersSpeaker
                this.userPrefersEarpiece = !userPrefersSpeaker
            }
        }


    }

    fun preferBluetooth() {
        if (isBluetoothAvailable()) {
            userPrefersBluetooth = true
            userPrefersSpeaker = false
            userPrefersEarpiece = false
            adjustStream()
            controlsStateLive.postValue(
                AudioControlsState(
                    isBluetoothAvailable(),
                    isBluetoothOn,
                    audioManager.isSpeakerphoneOn
                )
            )
        } else {
            // The new Exception is logged only to capture the caller's stack trace.
            Log.w(TAG, "Failed to selectBluetooth", Exception())
        }
    }

    fun preferSpeakerPhone() {
        userPrefersBluetooth = false
        userPrefersSpeaker = true
        userPrefersEarpiece = false
        adjustStream()
        controlsStateLive.postValue(
            AudioControlsState(
                isBluetoothAvailable(),
                isBluetoothOn,
                audioManager.isSpeakerphoneOn
            )
        )
    }

    fun preferEarpeicePhone() {
        userPrefersBluetooth = false
        userPrefersSpeaker = false
        userPrefersEarpiece = true
        adjustStream()
        controlsStateLive.postValue(
            AudioControlsState(
                isBluetoothAvailable(),
                isBluetoothOn,
                audioManager.isSpeakerphoneOn
            )
        )
    }

    /**
     * Reads the adapter's headset profile state through reflection. Any state other than 0
     * (disconnected), including connecting or disconnecting, counts as available. A missing
     * adapter gives false, and a reflection failure is logged and also gives false.
     */
    fun isBluetoothAvailable(): Boolean {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        var isBluetoothHeadsetConnected = false
        if (mBluetoothAdapter != null) {
            try {
                if (((mBluetoothAdapter.javaClass)
                        .getMethod(
                            "getProfileConnectionState",
                            Integer.TYPE
                        ).invoke(mBluetoothAdapter, BluetoothProfile.HEADSET) as Int) != 0
                )
                    isBluetoothHeadsetConnected = true
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                return false
            }
        }
        return isBluetoothHeadsetConnected
    }

    fun destroy() {
        // Nulling the fields makes a second destroy call skip both unregister steps.
        playbackReceiver?.let { context.unregisterReceiver(it) }
        playbackReceiver = null
        mSensorManager?.unregisterListener(this)
        mSensorManager = null
        mProximitySensor = null

    }

    private fun registerBlueToothListener() {
        playbackReceiver = PlaybackReceiver()
        val intentFilter = IntentFilter()
        intentFilter.apply {
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
        }
        context.registerReceiver(playbackReceiver, intentFilter)
    }

    /**
     * The mode is switched even when focus is denied. The old mode is saved only if none is held,
     * so repeated requests do not overwrite it with MODE_IN_COMMUNICATION. Example: NORMAL, then
     * request, request and abandon, restores NORMAL.
     */
    fun requestAudioFocus(): Boolean {
        val result = audioManager.requestAudioFocus(
            this, callback.getStreamType(),
            AudioManager.AUDIOFOCUS_GAIN
        )
        if (callback.getStreamType() == AudioManager.STREAM_VOICE_CALL) {
            if (modeBeforeFocus == null) modeBeforeFocus = audioManager.mode
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        isFocused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return isFocused
    }

    /**
     * Restores the saved mode first and resets routing only if focus was held. Focus is then
     * abandoned in every case.
     */
    fun abandonAudioFocus() {
        modeBeforeFocus?.let {
            audioManager.mode = it
            modeBeforeFocus = null
        }
        if (isFocused) {
            if (isBluetoothOn) audioManager.stopBluetoothSco()
            if (audioManager.isSpeakerphoneOn) audioManager.isSpeakerphoneOn = false
        }
        isFocused = false
        audioManager.abandonAudioFocus(this)
    }

    /**
     * Transient losses keep isFocused true, so a later abandonAudioFocus still turns off SCO and
     * speakerphone.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                abandonAudioFocus()
                // Cleared after abandoning, so no later gain restarts playback after a permanent
                // loss.
                mPlayOnAudioFocus = false
                callback.onStop()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                isFocused = true
                onLossFocusTransiend()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                isFocused = true
                // Ducks to 0.2. The gain branch restores the default volume if the callback is
                // still playing.
                callback.setVolume(MEDIA_VOLUME_DUCK)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                isFocused = true
                // Resumes only playback that a transient loss paused. Otherwise a playing stream
                // just gets its default volume back.
                if (mPlayOnAudioFocus && !callback.isPlaying()) callback.onPlay()
                else if (callback.isPlaying()) callback.setVolume(
                    MEDIA_VOLUME_DEFAULT
                )
                mPlayOnAudioFocus = false
            }
        }
    }

    /**
     * Returns early unless the callback is playing, so preferences set while idle take effect at a
     * later call. Example: Bluetooth is preferred, a headset is connected and SCO is off. SCO
     * starts, isBluetoothOn becomes true and the speakerphone turns off. Without an available
     * headset, SCO stops and userPrefersSpeaker chooses speaker or earpiece.
     */
    fun adjustStream() {
        if (!callback.isPlaying()) return
        if (userPrefersBluetooth && isBluetoothAvailable()) {
            if (!audioManager.isBluetoothScoOn) {
                audioManager.startBluetoothSco()
                isBluetoothOn = true
                postControlsValue()
            } else if (!isBluetoothOn) {
                isBluetoothOn = true
                postControlsValue()
            }
            if (audioManager.isSpeakerphoneOn) {
                audioManager.isSpeakerphoneOn = false
                postControlsValue()
            }
        } else {
            if (audioManager.isBluetoothScoOn) {
                audioManager.stopBluetoothSco()
                isBluetoothOn = false
                postControlsValue()
            } else if (isBluetoothOn) {
                isBluetoothOn = false
                postControlsValue()
            }
            if (userPrefersSpeaker) {
                if (!audioManager.isSpeakerphoneOn) {
                    audioManager.isSpeakerphoneOn = true
                    postControlsValue()
                }
            } else {
                if (audioManager.isSpeakerphoneOn) {
                    audioManager.isSpeakerphoneOn = false
                    postControlsValue()
                }
            }
        }
    }

    private fun postControlsValue() {
    }

    /**
     * Pauses only while playing, so the gain branch cannot start playback that had already
     * stopped.
     */
    private fun onLossFocusTransiend() {
        if (callback.isPlaying()) {
            mPlayOnAudioFocus = true
            callback.onPause()
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        mProximitySensor ?: return
        // A reading below the sensor's maximum range counts as near. With a range of 5.0, a
        // reading of 0.0 sets isSensorOn.
        isSensorOn = event.values[0] < mProximitySensor!!.maximumRange
        adjustStream()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    private inner class PlaybackReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_HEADSET_PLUG) {
                // The plug broadcast uses 0 for unplugged and 1 for plugged. A missing extra (-1)
                // or any other value counts as unplugged.
                when (intent.getIntExtra("state", -1)) {
                    0 -> isHeadsetOn = false
                    1 -> {
                        isHeadsetOn = true
                        // Plugging a wired headset overrides any speaker or Bluetooth preference.
                        preferEarpeicePhone()
                    }
                    else -> {
                        isHeadsetOn = false
                    }
                }
                adjustStream()
            } else {
                val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Bluetooth broadcasts without a device extra are ignored.
                if (bluetoothDevice != null) {
                    val action = intent.action
                    val isBluetoothAvailable = isBluetoothAvailable()
                    // Changes the preference only when availability and preference disagree. A
                    // headset appearing selects Bluetooth, and one disappearing falls back to the
                    // earpiece. Otherwise routing is just reapplied.
                    if (isBluetoothAvailable && !userPrefersBluetooth) {
                        preferBluetooth()
                    } else if (!isBluetoothAvailable && userPrefersBluetooth) {
                        preferEarpeicePhone()
                    } else {
                        adjustStream()
                    }
                }
            }
        }
    }

    companion object {

        private val TAG: String = "CallAudioFocusHelper"

        /**
         * Passed to callback.setVolume on regaining focus. MEDIA_VOLUME_DUCK is used during a
         * can-duck loss.
         */
        val MEDIA_VOLUME_DEFAULT: Float = 1.0f
        val MEDIA_VOLUME_DUCK: Float = 0.2f
    }
}
