/*
 * An activity shown while a call is ringing, plus static helpers that open the main activity in
 * incoming-call or in-call mode and answer a call. onCreate stores this activity in a companion
 * reference, sets lock-screen window flags and subscribes to IncomingCallManager's state
 * publisher, so that INCOMING_HIDE closes the screen. finish stops the subscription, the
 * notification and the ringing. startIncallScreen finishes the stored activity after launching the
 * in-call screen. answer builds call params from the remote video state and preferences, opens the
 * in-call screen before accepting the call, and may apply the params again on a background thread.
 */
package org.linphone

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.belribex.R
import com.belribex.cti.data.incomming_calls.IncomingCallManager
import com.belribex.cti.data.incomming_calls.IncomingCallState

import io.reactivex.disposables.CompositeDisposable

import kotlin.jvm.JvmStatic

import org.linphone.core.Call
import org.linphone.core.CallParams
import org.linphone.core.MediaDirection
import org.linphone.gcm.GCMUtils
import org.linphone.oldmediastream.Log

class IncomingCallActivity: AppCompatActivity() {
    /**
     * Holds the state subscription made in onCreate and is disposed in both finish and onDestroy;
     * in RxJava anything added to a disposed CompositeDisposable is disposed at once.
     */
    var compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d("IncomingCallActivity->onCreate")

        setContentView(R.layout.activity_incoming_call)

        // Makes this activity reachable through getInstanceAlt, which startIncallScreen uses to
        // close the ringing screen.
        instanceAlt = this

        updateWindowFlags()

        // Every state other than INCOMING_HIDE is ignored; finish is called from the publisher's
        // emitting thread.
        compositeDisposable.add(
            IncomingCallManager
                .incomingCallStatePublisher
                .subscribe {
                    if (it == IncomingCallState.INCOMING_HIDE) {
                        finish()
                    }
                }
        )
    }

    /**
     * Both branches turn the screen on and keep it on. When isAutoUnlockScreen is set, the window
     * shows over the lock screen; otherwise it asks to dismiss the keyguard. When
     * LinphonePreferences.instance() is null, the else branch is taken.
     */
    fun updateWindowFlags() {
        if (LinphonePreferences.instance() != null && LinphonePreferences.instance().isAutoUnlockScreen) {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        } else {
            // Clearing the flag lets a later call switch a window that was first shown over the
            // lock screen over to keyguard dismissal.
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            window.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }
    }

    /**
     * Leaving by finish tears down ringing state here, while onStop only silences the ring when
     * the activity is not finishing.
     */
    override fun finish() {
        // Stops state events first, so a further INCOMING_HIDE cannot call finish again during
        // teardown.
        compositeDisposable.dispose()

        instanceAlt = null

        // Removes the incoming-call notification and stops the ringing started for push calls.
        LinphoneUtils.stopIncomingCallNitification(this)
        GCMUtils.stopRingin()

        // getInstance is only reached when the manager exists, so finishing before it is created
        // does not touch it.
        if (LinphoneManager.isInstanciated()) {
            LinphoneManager.getInstance().disableRinging(false)
        }

        super.finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back declines the ringing call and volume-down mutes its ring. Neither case consumes the
        // key, because the default handling still runs and its result is returned.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                IncomingCallManager.declineCurrentCall()
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                IncomingCallManager.isDisableSound = true
            }
        }

        return super.onKeyDown(keyCode, event)
    }


    override fun onDestroy() {
        compositeDisposable.dispose()
        // Clears the static reference only if it still points here, so a newer instance registered
        // in the meantime is kept.
        if (instanceAlt === this) instanceAlt = null
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()

        // Leaving the screen of a ringing call silences the ring but leaves the call ringing; a
        // screen that finishes with its call leaves the next call's ring alone.
        if (!isFinishing) IncomingCallManager.isDisableSound = true
    }

    companion object {
        /**
         * The most recently created instance, or null. It is set in onCreate and cleared in finish
         * and onDestroy.
         */
        private var instanceAlt: IncomingCallActivity? = null

        @JvmStatic
        fun getInstanceAlt(): IncomingCallActivity? {
            return instanceAlt
        }

        fun isInstanciatedAlt(): Boolean {
            return getInstanceAlt() != null
        }

        @JvmStatic
        fun startIncommingCallScreen() {
            Log.i("startIncommingCallScreen()")
            try {
                val intent = Intent(LinphoneManager.getContext(), LinphoneActivity::class.java)
                intent.putExtra("ShowIncomingCall", true)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // With a null context nothing starts, yet the success line is still logged.
                LinphoneManager.getContext()?.startActivity(intent)
                Log.i("startIncommingCallScreen(): ok")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun startIncallScreen() {
            Log.i("startIncallScreen()")
            try {
                // Prefers currentCTICall and falls back to currentCall only when it is a CTICall.
                // With neither, the method does nothing.
                val currentCall: CTICall? = LinphoneManager.getInstance().currentCTICall ?: (LinphoneManager.getInstance().currentCall as? CTICall)
                if (currentCall != null) {
                    Log.i("startIncallScreen(): $currentCall")
                    // When the connection service is on, this method opens no screen.
                    if (!LinphonePreferences.isConnectionServiceOn()) {
                        val intent = Intent(LinphoneManager.getContext(), LinphoneActivity::class.java)
                        intent.putExtra("GoToCall", true)
                        intent.putExtra("VideoCall", LinphoneManager.isVideoCall(currentCall))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                        // With local video enabled and a Bluetooth headset available, audio is
                        // sent to the speaker before the screen opens.
                        if (LinphoneManager.getVideoEnabledLocal(currentCall) && BluetoothManager.getInstance().isBluetoothHeadsetAvailable) {
                            LinphoneManager.getInstance().routeAudioToSpeaker()
                        }

                        // Records the call, by its string form, as already shown.
                        LinphoneManager.getInstance().addCallShown(currentCall.toString())
                        val context = LinphoneManager.getContext()
                        if (context != null) {
                            context.startActivity(intent)
                            // The ringing screen is closed only after the in-call screen has been
                            // started, and its finish stops the ringing and the notification.
                            if (isInstanciatedAlt()) {
                                getInstanceAlt()!!.finish()
                            }
                        }
                        Log.i("startIncallScreen(): ok")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        @JvmStatic
        @JvmOverloads
        fun answer(mCall__: CTICall? = null) {
            try {
                // Without an explicit call, pick the first one that is still ringing
                val mCall = if (mCall__ == null && LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                    LinphoneUtils.getLinphoneCalls()
                        .firstOrNull { Call.State.IncomingReceived == LinphoneManager.getState(it) }
                } else mCall__

                val currentCall = LinphoneManager.getInstance().currentCTICall

                // When another call is already streaming and InCallFragment.disableVideo returns
                // true for it, the call to answer is stored with setIsAnswerCall and the method
                // returns without accepting it. This happens even when that stored value is null.
                if (currentCall != null) {
                    if (LinphoneManager.getState(currentCall) == Call.State.StreamsRunning) {
                        if (currentCall != mCall) {
                            if (InCallFragment.disableVideo(currentCall)) {
                                LinphoneManager.getInstance().setIsAnswerCall(mCall)
                                return
                            }
                        }
                    }
                }

                if (mCall == null) {
                    return
                }

                // mCall is a CTICall cast to Call. Calls that LinphoneManager.isLPCall rejects are
                // left unanswered.
                if (!LinphoneManager.isLPCall(mCall as Call)) {
                    return
                }
                val params =
                    LinphoneManager
                        .getLc()
                        .createCallParams(mCall.getCallPtr())

                val isVideoEnabled = LinphoneManager
                    .getRemoteParam(mCall)
                    .videoEnabled()

                // Worked cases: with remote video on, the new video mode and autostart off, the
                // direction is RecvOnly, and with autostart on it is SendRecv. With remote video
                // off and autostart on, video is enabled as SendRecv in the new mode. With both
                // off, video is left as createCallParams made it.
                if (isVideoEnabled) {
                    params!!.enableVideo(true)
                    if (LinphoneActivity.isNewVodeoCallMode) {
                        params.videoDirection =
                            if (LinphonePreferences.instance().isAutostartIncomingVideo) MediaDirection.SendRecv else MediaDirection.RecvOnly
                    }
                } else {
                    if (LinphonePreferences.instance().isAutostartIncomingVideo) {
                        params!!.enableVideo(true)
                        if (LinphoneActivity.isNewVodeoCallMode) {
                            params.videoDirection = MediaDirection.SendRecv
                        }
                    }
                }
                // On a connection that LinphoneUtils does not class as high bandwidth,
                // low-bandwidth mode is requested in the params.
                if (!LinphoneUtils.isHightBandwidthConnection(LinphoneManager.getContext())) {
                    params!!.enableLowBandwidth(true)
                    Log.d("Low bandwidth enabled in call params")
                }

                // The in-call screen is opened before accepting, so it is already shown even when
                // acceptance then fails and the toast appears.
                try {
                    if (!LinphonePreferences.isConnectionServiceOn())
                        startIncallScreen()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                Log.i("acceptCallWithParams: ${params!!.videoDirection}")
                if (!LinphoneManager.getInstance().acceptCallWithParams(mCall, params)) {
                    Toast.makeText(LinphoneManager.getContext(), R.string.couldnt_accept_call, Toast.LENGTH_LONG).show()
                } else {
                    try {
                        // Since && binds tighter than ||, this reads as (remote video and not the
                        // new mode) or autostart incoming video.
                        if (isVideoEnabled && !LinphoneActivity.isNewVodeoCallMode || LinphonePreferences.instance().isAutostartIncomingVideo) {
                            // Re-apply the params once the streams are running, giving up after four seconds
                            Thread {
                                // The call state is checked after 1, 2, 3 and 4 seconds. An ended,
                                // failed or released call stops the loop without an update. On the
                                // fourth pass (i == 3), update runs whatever the state, so the
                                // params are applied at most once.
                                for (i in 0..3) {
                                    try {
                                        Thread.sleep(1000)
                                        val state = LinphoneManager.getState(mCall)
                                        if (state == Call.State.End || state == Call.State.Error || state == Call.State.Released)
                                            break

                                        if (state == Call.State.StreamsRunning || i == 3) {
                                            Log.i("acceptCallWithParams(updateCall): ${params.videoDirection}")
                                            mCall.update(params)
                                            break
                                        }
                                    } catch (e: Exception) {
                                        // Any failure, including an interrupted sleep, ends the
                                        // loop without further attempts.
                                        e.printStackTrace()
                                        break
                                    }
                                }
                            }.start()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
