/*
 * Plays one voicemail file at a time through MediaPlayer, routing the audio to a Bluetooth headset
 * when one is present. The mediaPlayer field is the only playback state: startPlayback sets it
 * only after playback has begun. stopPlayback, called directly or on completion, notifies the
 * listener, undoes the audio routing and clears both fields. A second start throws until
 * stopPlayback has run.
 */
package com.belribex.cti.ui.history

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

import java.io.IOException

import org.linphone.BluetoothManager
import org.linphone.LinphoneManager
import org.linphone.oldmediastream.Log

private val TAG = "VoicemailMediaPlayer"

class VoicemailMediaPlayer {

    /**
     * Null whenever nothing is playing.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var playbackCompleteListener: PlaybackCompleteListener? = null

    val isPlaying: Boolean get() = mediaPlayer != null

    /**
     * Throws IllegalStateException while already playing. Errors from setDataSource, prepare or
     * start are rethrown after the new player is released.
     */
    @Throws(IOException::class)
    fun startPlayback(
        context: Context,
        filePath: String,
        playbackCompleteListener: PlaybackCompleteListener
    ) {
        if (mediaPlayer != null)
            throw IllegalStateException("$TAG => Cant' star playback as it's already srunning now.")

        this.playbackCompleteListener = playbackCompleteListener

        val newPlayer = MediaPlayer()
        // Records whether the microphone was started, so the catch block undoes only that.
        var microPhoneStarted = false
        try {
            newPlayer.setOnCompletionListener { stopPlayback() }
            newPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            if (filePath.startsWith("content://"))
                newPlayer.setDataSource(context, Uri.parse(filePath))
            else
                newPlayer.setDataSource(filePath)
            newPlayer.prepare()

            // With a headset available but A2DP off, the microphone is started and audio is routed
            // to Bluetooth if it isn't already.
            if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable && !BluetoothManager.getInstance().isA2dpOn) {
                LinphoneManager.getInstance().startMicroPhone()
                microPhoneStarted = true
                if (!BluetoothManager.getInstance().isUsingBluetoothAudioRoute)
                    BluetoothManager.getInstance().routeAudioToBluetooth()

            }
            newPlayer.start()
        } catch (e: Throwable) {
            // Release errors are swallowed so that the original exception is the one rethrown.
            runCatching { newPlayer.release() }
            if (microPhoneStarted) LinphoneManager.getInstance().stopMicroPhone()
            mediaPlayer = null
            throw e
        }
        mediaPlayer = newPlayer
    }

    fun stopPlayback() {
        // The listener is notified first, even when no player exists.
        playbackCompleteListener?.run { onPaybackComplete() }
        // Bluetooth SCO is turned off only when no calls remain, so an ongoing call keeps its
        // route.
        mediaPlayer?.also { player ->
            if (LinphoneManager.getCallsNbLpC() <= 0 && BluetoothManager.getInstance()
                    .isUsingBluetoothAudioRoute
            ) BluetoothManager.getInstance().disableBluetoothSCO()
            // Called whether or not startPlayback started the microphone.
            LinphoneManager.getInstance().stopMicroPhone()

            // Failures are only logged, so the fields below are still cleared.
            runCatching {
                player.stop()
                player.reset()
                player.release()
            }.onFailure { Log.e("$TAG => Stop playback failed: $it") }
        }

        playbackCompleteListener = null
        mediaPlayer = null
    }

    interface PlaybackCompleteListener {
        fun onPaybackComplete()
    }
}
