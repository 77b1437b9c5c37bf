/*
 * Records a voice message from the microphone into a newly created MPEG-4/AAC file, one recording
 * at a time. startRecording sets up a MediaRecorder and posts its actual start to the given
 * handler 500 ms later. cancelRecording or finishRecording then end it, give up any audio focus
 * held and release the recorder. After a successful finish the caller reads the file through
 * getAudioFile and can drop it with releaseFile.
 */
package com.quarano.vega.chat

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Handler
import android.widget.Toast

import com.quarano.vega.utils.IOUtils
import com.quarano.vega.utils.logging.Log

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

class AudioMessageRecordingController : AudioManager.OnAudioFocusChangeListener {
    /**
     * Makes a second startRecording return false while one recording is active; cancel and finish
     * clear it.
     */
    private val isAudioRecording: AtomicBoolean = AtomicBoolean()
    private val isAudioButtonAvailable: AtomicBoolean = AtomicBoolean(true)
    /**
     * Holds whether the focus request was granted, so focus is abandoned only when it was actually
     * held.
     */
    private var isFocused: Boolean = false

    private var mRecorder: MediaRecorder? = null
    private var mSelectedAudioPath: File? = null

    fun startRecording(context: Context, handler: Handler): Boolean {
        if (isAudioRecording.get()) {
            return false
        }

        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        am?.isMicrophoneMute = false
        val result = am?.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        // A missing AudioManager gives a null result, which counts as not focused.
        isFocused = result != null && result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        isAudioRecording.set(true)
        isAudioButtonAvailable.set(false)

        // Mono AAC at 128 kbps and 44.1 kHz, with recording capped at 600000 ms, which is ten
        // minutes.
        mRecorder = MediaRecorder()
        mRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mRecorder!!.setAudioChannels(1)
        mRecorder!!.setAudioEncodingBitRate(128000)
        mRecorder!!.setAudioSamplingRate(44100)
        mRecorder!!.setMaxDuration(600000)
        try {
            mSelectedAudioPath = IOUtils.createAudioFile(context)
        } catch (e: IOException) {
            Log.e(TAG, e.message, e)
            return false
        }

        mRecorder!!.setOutputFile(mSelectedAudioPath!!.absolutePath)

        val recorder = mRecorder!!
        handler.postDelayed({
            // If cancel or finish cleared or replaced mRecorder during the 500 ms delay, this
            // identity check skips prepare and start on the released recorder.
            if (mRecorder !== recorder) return@postDelayed
            try {
                recorder.prepare()
                recorder.start()
            } catch (e: Exception) {
                Toast.makeText(context, "Unable to start audio recording because your device hasn't mic.",
                        Toast.LENGTH_SHORT).show()
                Log.e(ChatActivity::class.java.simpleName, e.message, e)
            }
        }, 500)
        return true
    }

    fun cancelRecording(context: Context) {
        // The discarded recording is removed from disk right away.
        mSelectedAudioPath?.delete()
        mSelectedAudioPath = null

        if (isFocused) {
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?)?.abandonAudioFocus(this)
            isFocused = false
        }

        mRecorder?.reset()
        mRecorder?.release()
        mRecorder = null
        isAudioRecording.set(false)
    }

    fun finishRecording(context: Context): Boolean {
        try {
            // If stop throws, for example because the recorder never started, the catch deletes
            // the partial file and the method returns false.
            mRecorder?.stop()
            mRecorder?.reset()
            mRecorder?.release()
            // This is true when a recorder existed. The finally block still runs and clears
            // mRecorder afterwards.
            return mRecorder != null
        } catch (e: Exception) {
            Log.e(ChatActivity::class.java.simpleName, e.message, e)
            mSelectedAudioPath?.delete()
            mSelectedAudioPath = null
        } finally {
            // The finally block runs on both success and failure, so focus and recording state are
            // always reset.
            if (isFocused) {
                (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?)
                        ?.abandonAudioFocus(this)
                isFocused = false
            }

            mRecorder = null
            isAudioRecording.set(false)
        }
        return false
    }

    fun getAudioFile() = mSelectedAudioPath

    fun releaseFile(){
        // deleteOnExit only schedules deletion for when the VM exits. The reference is dropped
        // now.
        mSelectedAudioPath?.deleteOnExit()
        mSelectedAudioPath = null
    }

    override fun onAudioFocusChange(focusChange: Int) {
        //TODO handling
    }

    companion object {
        private var TAG = AudioMessageRecordingController::class.java.simpleName
    }
}
