/*
 * Turns GSM, SIP and push call states plus the incoming screen's visibility into one stream of
 * IncomingCallState values, and lets the user answer or decline a call known only from a push
 * before its SIP call exists. The publisher stores each computed state in localState, and
 * answerCurrentCall and declineCurrentCall read it to choose between setting a pending flag and
 * acting on the Linphone call at once. When the SIP call arrives, the publisher sees the pending
 * flag and carries out the answer or decline.
 */
package com.belribex.cti.data.incomming_calls

import com.belribex.cti.data.incomming_calls.IncomingCallState.INCOMING_WAIT_SIP
import com.belribex.cti.data.source.calls.CallState
import com.belribex.cti.data.source.calls.CallStateRepository
import com.belribex.cti.data.source.calls.CallStateRepositoryImpl
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import org.linphone.IncomingCallActivity
import org.linphone.LinphoneManager
import org.linphone.LinphonePreferences
import org.linphone.oldmediastream.Log

object IncomingCallManager {
    var number: String = ""
    var name: String = ""

    /**
     * Setting a payload fills number, name and sound from its URL-encoded values; a name of
     * %22Ann%22 decodes to "Ann" and the regex strips the quotes to Ann. A silent or missing sound
     * sets isDisableSound, but this setter never sets it back to false.
     */
    var pushCallData: Map<String, String> = mutableMapOf()
        set(value) {
            number = decodeUTF8(value["number"])
            name = decodeUTF8(value["name"]).replace(Regex("^\"|\"$"), "")
            sound = decodeUTF8(value["sound"])
            if ("silent" == sound || sound.isEmpty()) isDisableSound = true
            field = value
        }
    /**
     * Returns the raw string when decoding throws, for example on a bad escape such as %zz, and an
     * empty string when the value is null.
     */
    fun decodeUTF8(value: String?): String = try {
        URLDecoder.decode(value, "UTF-8")
    } catch (e: Exception) {
        value ?: ""
    }

    var sound = ""

    var isDisableSound = false

    // Set when the user answered or declined from a push before the SIP call arrived
    private var needWaitSipAndDecline = false
    private var needWaitSipAndAnswer = false

    /**
     * With only a push there is no Linphone call to reject, so the decline stays pending for up to
     * 300 seconds and the push state drops to IDLE; otherwise the incoming call is ended at once.
     */
    fun declineCurrentCall() {

            if (localState.value == IncomingCallState.INCOMING_ACTIVITY_BY_PUSH
                || localState.value == IncomingCallState.INCOMING_NOTIFICATION_BY_PUSH
                || localState.value == IncomingCallState.INCOMING_NOTIFICATION_GSM_BY_PUSH
                || localState.value == IncomingCallState.INCOMING_ACTIVITY_GSM_BY_PUSH
            ) {
                Log.d("~~~wait decl")
                needWaitSipAndDecline = true
                needWaitSipAndAnswer = false
                startTimerForCancelAutoDecline()
                callStateRepository.setPushCallState(CallState.IDLE)
            } else {
                Log.d("~~~decl ${localState.value}")
                setIDLEState()
            }

    }

    /**
     * The push and INCOMING_WAIT_SIP states only mark the answer as pending; later, when a SIP
     * state is current, the Linphone call is answered after a 300 ms delay on the main thread.
     */
    fun answerCurrentCall() {

            if (localState.value == IncomingCallState.INCOMING_ACTIVITY_BY_PUSH
                || localState.value == IncomingCallState.INCOMING_NOTIFICATION_BY_PUSH
                || localState.value == IncomingCallState.INCOMING_NOTIFICATION_GSM_BY_PUSH
                || localState.value == IncomingCallState.INCOMING_ACTIVITY_GSM_BY_PUSH
                || localState.value == INCOMING_WAIT_SIP
            ) {
                Log.d("~~~wait answer")
                needWaitSipAndAnswer = true
                startTimerForCancelAutoAnswer()
                callStateRepository.setPushCallState(CallState.INCOMING)
            } else if (answerTimeout == null) {
                Log.d("~~~ answer ${localState.value}")
                val call = LinphoneManager.getIncomingCall()
                if (call != null) {
                    needWaitSipAndAnswer = true
                    answerTimeout = Observable.timer(
                        300, TimeUnit.MILLISECONDS
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            needWaitSipAndAnswer = false
                            IncomingCallActivity.answer(call)
                            answerTimeout?.dispose()
                            answerTimeout = null
                        }
                }
                // Cancels the 300-second flag expiry timers because the answer is being carried
                // out.
                compositeDisposable.clear()
            }
    }

    /**
     * Clearing first keeps one timer at a time; every state except INCOMING_HIDE restarts it, so a
     * call left showing for 300 seconds is forced back to idle.
     */
    private fun finishDelay() {

        finishDispose.clear()
        finishDispose.add(Observable
            .timer(
                300, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { setIDLEState() }
        )
    }

    /**
     * Ends the Linphone incoming call, clears both pending flags and their expiry timers, and
     * publishes IDLE for push and SIP.
     */
    private fun setIDLEState() {
        needWaitSipAndDecline = false
        needWaitSipAndAnswer = false
        LinphoneManager.getIncomingCall()?.terminate()
        setPushCallState(CallState.IDLE)
        setSipCallState(CallState.IDLE)
        compositeDisposable.clear()

    }

    /**
     * Holds the 300-second expiry timers for the two pending flags.
     */
    private val compositeDisposable = CompositeDisposable()
    private val finishDispose = CompositeDisposable()
    private var answerTimeout: Disposable? = null

    private fun startTimerForCancelAutoDecline() {
        val disposable = Observable
            .timer(
                300, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                needWaitSipAndDecline = false
            }
        compositeDisposable.add(disposable)
    }


    private fun startTimerForCancelAutoAnswer() {
        val disposable = Observable
            .timer(
                300, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                needWaitSipAndAnswer = false
            }
        compositeDisposable.add(disposable)
    }

    fun setGsmCallState(state: CallState) {

        callStateRepository.setGsmCallState(state)
    }

    fun setSipCallState(state: CallState) {

        // Push state is reset first, so a SIP update replaces the push-only view.
        callStateRepository.setPushCallState(CallState.IDLE)
        callStateRepository.setSipCallState(state)
    }

    fun setPushCallState(state: CallState) {
        callStateRepository.setPushCallState(state)
    }

    private val callStateRepository: CallStateRepository = CallStateRepositoryImpl()
    val activityLifecycle = ActivityLifecycleDelegate()


    private val localState = BehaviorSubject.create<IncomingCallState>()
    /**
     * combineLatest emits only after all four sources have emitted at least once, then recomputes
     * on each change.
     */
    val incomingCallStatePublisher = Observable.combineLatest(
        callStateRepository.gsmCallStatusObservable,
        callStateRepository.sipCallStatusObservable,
        callStateRepository.pushCallStatusObservable,
        activityLifecycle.isVisible(),
        ::calcCurrentState
    ).doOnNext { localState.onNext(it) }
        .flatMap {
        when(it){
            IncomingCallState.INCOMING_ACTIVITY_BY_PUSH,
            IncomingCallState.INCOMING_NOTIFICATION_BY_PUSH,
            IncomingCallState.INCOMING_NOTIFICATION_GSM_BY_PUSH,
            IncomingCallState.INCOMING_ACTIVITY_GSM_BY_PUSH -> {
                if (needWaitSipAndAnswer) {
                    Observable.just(INCOMING_WAIT_SIP)
                } else if (needWaitSipAndDecline) {
                    Observable.just(IncomingCallState.INCOMING_HIDE)
                } else {
                    Observable.just(it)
                }
            }
            IncomingCallState.INCOMING_NOTIFICATION_BY_SIP,
            IncomingCallState.INCOMING_ACTIVITY_BY_SIP,
            IncomingCallState.INCOMING_NOTIFICATION_GSM_BY_SIP,
            IncomingCallState.INCOMING_ACTIVITY_GSM_BY_SIP -> {
               // localState holds this SIP state, so answerCurrentCall takes its direct branch and
               // answers the real call.
               if (needWaitSipAndAnswer) {
                   localState.onNext(it)
                   answerCurrentCall()
                   Observable.just(INCOMING_WAIT_SIP)
                } else if (needWaitSipAndDecline) {
                   // With a SIP state in localState, declineCurrentCall takes its else branch and
                   // terminates the call through setIDLEState.
                   localState.onNext(it)
                    declineCurrentCall()
                    Observable.just(IncomingCallState.INCOMING_HIDE)
                } else {
                    Observable.just(it)
                }
            }
            IncomingCallState.INCOMING_HIDE -> {
                    // The empty payload runs the setter, which sets isDisableSound to true because
                    // the sound is empty; the next line must come after it to clear the flag.
                    pushCallData = mutableMapOf()
                    isDisableSound = false
                    Observable.just(it)
                }

            else -> if (needWaitSipAndAnswer) {
                Observable.just(INCOMING_WAIT_SIP)
            } else {
                Observable.just(it)
            }
        }
    }

        .flatMap {
            // Hiding cancels the force-idle timer and, unless a decline is pending, the flag
            // expiry. Any other state restarts finishDelay.
            if (it == IncomingCallState.INCOMING_HIDE) {
                finishDispose.clear()
                if (!needWaitSipAndDecline) compositeDisposable.clear()
            }
            else
                finishDelay()

            Observable.just(it)
        }

        .debounce(
                100, TimeUnit.MILLISECONDS
            )
        .distinctUntilChanged()
        .onErrorReturn {
            // An error in the chain ends the stream with a final INCOMING_HIDE.
            IncomingCallState.INCOMING_HIDE
        }

    private fun calcCurrentState(
        gsmState: CallState,
        sipState: CallState,
        pushState: CallState,
        visible: Boolean
    ): IncomingCallState {
        val sipDisableMode = LinphonePreferences.instance().isSipDisableMode
        // With the connection service on, the incoming UI is always hidden, whatever the call
        // states are.
        return if (LinphonePreferences.isConnectionServiceOn()) {
            IncomingCallState.INCOMING_HIDE
        } else {
            // check() walks the chain of CheckState steps, and the cast takes the last step as a
            // ResultIncomingState that holds the chosen state.
            val callSate = StartCheckState(
                gsmState,
                sipState,
                pushState,
                visible,
                sipDisableMode
            )
                    .check() as ResultIncomingState
            return callSate.getIncomingCallSate()

        }
    }
}
