/*
 * Keeps a player's audio focus and output route in step with the device. The constructor registers
 * a proximity-sensor listener and a broadcast receiver for wired-headset and Bluetooth events, so
 * destroy is needed to unregister both. requestAudioFocus asks for transient focus on the
 * callback's stream, and later focus changes make the callback play, pause, stop or change volume.
 * While playing, adjustStream picks the route: Bluetooth SCO when a headset profile is connected;
 * otherwise the speakerphone goes off when a wired headset is plugged in or something is near the
 * sensor, and on in all other cases.
 */
package com.quarano.vega.service.audio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Parcelable
import com.quarano.vega.utils.logging.Log

class AudioFocusHelper(private val context: Context,
                       private val audioManager: AudioManager,
                       private val callback: AudioFocusHelperCallback) : SensorEventListener, AudioManager.OnAudioFocusChangeListener {

    // do we have audio focus?
    private var isFocused = false
    /**
     * Set only when a transient loss paused playback, so the next gain resumes it; cleared on any
     * gain or full loss.
     */
    private var mPlayOnAudioFocus = false

    private var playbackReceiver: PlaybackReceiver? = null

    /**
     * Starts from the audio manager's wired-headset state and is then updated by headset plug
     * broadcasts.
     */
    private var isHeadsetOn = false
    private var isSensorOn = false

    private var mSensorManager: SensorManager? = null
    private var mProximitySensor: Sensor? = null

    private var modeBeforeFocus: Int? = null

    init {
        isHeadsetOn = audioManager.isWiredHeadsetOn
        mSensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mProximitySensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        // The sensor listener and the receiver registered below stay active until destroy is
        // called.
        mSensorManager?.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
        registerBlueToothListener()
    }

    private fun isBluetoothAvailable(): Boolean {
        var retval = false
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter != null) {
            try {
                // Calls getProfileConnectionState by reflection for the headset profile. Any state
                // other than disconnected counts as available, including connecting or
                // disconnecting. A failure is logged and reported as unavailable.
                val state = adapter.javaClass.getMethod("getProfileConnectionState", Int::class.javaPrimitiveType).invoke(adapter, BluetoothHeadset.HEADSET) as Int
                retval = state != BluetoothHeadset.STATE_DISCONNECTED
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }
        }
        return retval
    }

    fun destroy() {
        if (playbackReceiver != null) {
            // The null check and reset let destroy run again without unregistering the receiver
            // twice.
            context.unregisterReceiver(playbackReceiver)
            playbackReceiver = null
        }

        mSensorManager?.unregisterListener(this)
        mSensorManager = null
        mProximitySensor = null
    }

    private fun registerBlueToothListener() {
        playbackReceiver = PlaybackReceiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)

        context.registerReceiver(playbackReceiver, filter)
    }

    fun requestAudioFocus(): Boolean {
        // isFocused is true only if the request is granted at once; later changes arrive through
        // onAudioFocusChange.
        isFocused = audioManager.requestAudioFocus(this, callback.streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return isFocused
    }

    fun abandonAudioFocus() {
        if (modeBeforeFocus != null) {
            audioManager.mode = modeBeforeFocus!!
            modeBeforeFocus = null
        }
        // Routing is torn down only while focus is held, so a second abandon does not touch SCO or
        // the speaker again; focus itself is released in every case.
        if (isFocused) {
            if (audioManager.isBluetoothScoOn) {
                audioManager.stopBluetoothSco()
            }
            if (audioManager.isSpeakerphoneOn) {
                audioManager.isSpeakerphoneOn = false
            }
        }
        isFocused = false
        audioManager.abandonAudioFocus(this)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Playback paused by a transient loss resumes; otherwise a player that is still
            // running, e.g. after ducking, goes back to the default volume.
            AudioManager.AUDIOFOCUS_GAIN -> {
                isFocused = true
                if (mPlayOnAudioFocus && !callback.isPlaying) {
                    callback.onPlay()
                } else if (callback.isPlaying) {
                    callback.setVolume(PlayerAdapter.MEDIA_VOLUME_DEFAULT)
                }
                mPlayOnAudioFocus = false
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // A permanent loss releases focus and routing, then stops playback, with no resume
                // on a later gain.
                abandonAudioFocus()
                mPlayOnAudioFocus = false
                callback.onStop()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                isFocused = false
                onLossFocusTransiend()
            }
            // Ducking keeps focus and only lowers the volume until the next gain restores it.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                isFocused = true
                callback.setVolume(PlayerAdapter.MEDIA_VOLUME_DUCK)
            }
        }
    }

    fun adjustStream() {
        // Events that arrive while nothing is playing change no routing; a later call once
        // playback runs is needed.
        if (!callback.isPlaying) return

        // Bluetooth comes first, then a wired headset or proximity, then the speaker. For example,
        // no Bluetooth, no headset and nothing near the sensor turns the speakerphone on.
        if (isBluetoothAvailable()) {
            if (!audioManager.isBluetoothScoOn) {
                audioManager.startBluetoothSco()
            }
            if (audioManager.isSpeakerphoneOn) {
                audioManager.isSpeakerphoneOn = false
            }
        } else {
            if (audioManager.isBluetoothScoOn) {
                audioManager.stopBluetoothSco()
            }
            if (isHeadsetOn || isSensorOn) {
                if (audioManager.isSpeakerphoneOn) {
                    audioManager.isSpeakerphoneOn = false
                }
            } else {
                if (!audioManager.isSpeakerphoneOn) {
                    audioManager.isSpeakerphoneOn = true
                }
            }
        }
    }

    private fun onLossFocusTransiend() {
        if (callback.isPlaying) {
            mPlayOnAudioFocus = true
            callback.onPause()
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (mProximitySensor == null)
            return

        // Near means a reading below the sensor's maximum range: e.g. 0 against a range of 5 is
        // near, which turns the speakerphone off unless Bluetooth is in use.
        isSensorOn = event.values[0] < mProximitySensor!!.maximumRange
        adjustStream()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    private inner class PlaybackReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_HEADSET_PLUG) {
                // The "state" extra of the plug broadcast is 1 when plugged in; 0, a missing extra
                // (-1) or any other value counts as unplugged.
                when (intent.getIntExtra("state", -1)) {
                    0 -> isHeadsetOn = false
                    1 -> isHeadsetOn = true
                    else -> isHeadsetOn = false
                }
                adjustStream()
            } else {
                val device = intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE)
                // For the Bluetooth actions, rerouting happens only when the intent carries a
                // device extra; broadcasts without one are ignored.
                if (device != null) {
                    when (intent.action) {
                    }
                    adjustStream()
                }
            }
        }
    }

    companion object {
        private var TAG = "AudioFocusHelper"
    }

}
