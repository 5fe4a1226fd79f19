/*
 * Holds the incoming-call state for the GSM-overlay screen and carries out answer and decline.
 * From construction it subscribes to IncomingCallManager's state publisher and turns each state
 * into live data. INCOMING_HIDE fires the finish event, and push states fill the name and number
 * from push data. SIP states read them from the Linphone call, clear progress and start polling
 * the video avatar, while INCOMING_WAIT_SIP sets progress. accept answers through
 * IncomingCallManager and, 400 ms later, ends the GSM call. It uses TelecomManager on API 28+ and
 * reflection on older devices.
 */
package com.belribex.cti.ui.incoming_call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belribex.cti.data.incomming_calls.IncomingCallManager
import com.belribex.cti.data.incomming_calls.IncomingCallState
import com.belribex.cti.util.SingleLiveEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Method
import java.util.concurrent.TimeUnit
import org.linphone.CTICall
import org.linphone.LinphoneManager
import org.linphone.LinphoneUtils
import org.linphone.oldmediastream.Log

class IncomingCallOverGsmViewModel : ViewModel() {

    /**
     * Refreshed by getName; it holds the latest incoming Linphone call or null.
     */
    private var mCall: CTICall? = null
    private val compositeDisposable = CompositeDisposable()
    val finishLiveData = SingleLiveEvent<Boolean>()
    /**
     * Starts false, so the activity's buttons are enabled until a wait-SIP state or accept sets
     * it.
     */
    val progressLiveData = MutableLiveData<Boolean>(false)
    val nameLiveData = MutableLiveData<String>()
    val addressLiveData = MutableLiveData<String>()
    val avatarLiveData = MutableLiveData<String>()
    val videoAvatarLiveData = MutableLiveData<String>()
    /**
     * Can be null; checkingPermission then reports false.
     */
    val context = LinphoneManager.getContext()

    init {
        mCall = LinphoneManager.getIncomingCall()
        // The subscription stays in compositeDisposable until onCleared. postValue lets the states
        // arrive on any thread.
        compositeDisposable.add(IncomingCallManager.incomingCallStatePublisher.subscribe(
            {
                when (it) {
                    IncomingCallState.INCOMING_HIDE -> {
                        finishLiveData.call()
                    }

                    IncomingCallState.INCOMING_ACTIVITY_GSM_BY_PUSH,
                    IncomingCallState.INCOMING_ACTIVITY_BY_PUSH -> {
                        // Push data gives the name and number before any SIP call exists.
                        getNameFromPushData()
                    }

                    IncomingCallState.INCOMING_ACTIVITY_GSM_BY_SIP,
                    IncomingCallState.INCOMING_ACTIVITY_BY_SIP -> {
                        // A SIP call now exists, so its details replace the push data and the
                        // waiting spinner is cleared.
                        getName()
                        progressLiveData.postValue(false)
                        getVideoAvatar()
                    }

                    IncomingCallState.INCOMING_WAIT_SIP -> {
                        getNameFromPushData()
                        progressLiveData.postValue(true)
                    }

                    else -> {}
                }
            },
            {
                Log.e(it)
            }
        ))
    }


    private fun getVideoAvatar() {
        // Every 667 ms this asks Linphone for the current incoming call's video-avatar URL, and
        // each emitted URL reloads the image in the activity.
        val urlObservable = Observable.interval(
            667L,
            TimeUnit.MILLISECONDS
        ).flatMap {
            val url: String? =
                LinphoneManager.getInstance().getVideoAvatarUrl(LinphoneManager.getIncomingCall())
            // A null URL emits nothing on that tick, and polling continues.
            if (url == null) Observable.empty<String>() else Observable.just(url)
        }
        val mainThreadObservable = urlObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext(Observable.empty<String>())
        val subscribe = mainThreadObservable.subscribe {
            it?.let {
                videoAvatarLiveData.value = it
            }
        }
        compositeDisposable.add(subscribe)
    }


    private fun getNameFromPushData() {
        val number = IncomingCallManager.number
        // Empty values are skipped, so earlier values stay on screen.
        if (number.isNotEmpty()) {
            getAvatar(number)
            addressLiveData.postValue(number)
        }
        val name = IncomingCallManager.name
        if (name.isNotEmpty()) {
            nameLiveData.postValue(name)
        }
    }

    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }

    fun getName() {
        mCall = LinphoneManager.getIncomingCall()
        // With no call, the name, address and avatar keep their current values.
        if (mCall == null) { // if there is no call
            return
        }
        val remoteAddress = LinphoneManager.getRemoteAddress(mCall)
        val rosterName = LinphoneManager.getInstance().getRosterName(remoteAddress.asStringUriOnly())
        // A roster name, when found for the SIP URI, takes precedence over the SIP display name.
        if (rosterName != null) {
            nameLiveData.postValue(rosterName)
        } else {
            nameLiveData.postValue(remoteAddress.displayName)
        }
        val address = LinphoneUtils.getUsernameFromAddress(remoteAddress.asStringUriOnly())

        if (address != null) {
            // The address line is shown only when it differs from the shown name; for example,
            // name "Alice" and username "1001" shows 1001, and a username equal to the name is not
            // repeated. The avatar is requested in both cases.
            if (!address.contentEquals(rosterName ?: remoteAddress.displayName ?: "")) {
                addressLiveData.postValue(address)
            }
            getAvatar(address)
        }
    }

    fun getAvatar(ext: String) {
        // The avatar key is the number or username itself; the activity resolves it to an image.
        avatarLiveData.postValue(ext)
    }

    fun checkingPermission(): Boolean {
        return context != null && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ANSWER_PHONE_CALLS
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun accept() {
        // Setting progress first disables the accept buttons while answering.
        progressLiveData.postValue(true)
        IncomingCallManager.answerCurrentCall()
        // The GSM hang-up runs on the main thread 400 ms after the answer request; errors are only
        // logged.
        Observable.timer(400, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                declineGSM()
            }, {
                Log.e(it)
            })
    }

    private fun declineGSM() {
        // TelecomManager.endCall exists from API 28 and needs ANSWER_PHONE_CALLS.
        if (Build.VERSION.SDK_INT >= 28) {
            if (checkingPermission()) {
                (context?.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).endCall()
            } else {
                // Without the permission only a toast appears, and the GSM call continues.
                Toast.makeText(
                    context,
                    "No permission",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            val telephonyManager =
                context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Before API 28, ending a call means calling TelephonyManager's hidden getITelephony
            // through reflection.
            val classTelephony: Class<*> = Class.forName(telephonyManager.javaClass.name)
            val methodGetITelephony: Method = classTelephony.getDeclaredMethod("getITelephony")
            methodGetITelephony.isAccessible = true
            // The hidden ITelephony interface is reached by reflection too, as its endCall is
            // gone from the platform the app compiles against.
            val telephonyInterface: Any = methodGetITelephony.invoke(telephonyManager)!!
            telephonyInterface.javaClass.getMethod("endCall").invoke(telephonyInterface)
        }
    }

    fun decline() {
        // This declines only through IncomingCallManager; the GSM call is not touched here.
        IncomingCallManager.declineCurrentCall()
    }
}
