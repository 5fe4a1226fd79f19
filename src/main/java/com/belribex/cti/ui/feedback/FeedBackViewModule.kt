/*
 * Builds and sends one feedback request: a blank-text check, then a multipart upload. The upload
 * carries the rating, type and message, a JSON context describing the app, device, PBX and user,
 * and optionally a zipped log. The public sendFeedback runs this chain on the io scheduler and
 * reports on the main thread. It toggles progress around the chain and ends in either mailSent or
 * error. Subscriptions are held in one CompositeDisposable that is disposed when the view model is
 * cleared.
 */
package com.belribex.cti.ui.feedback

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.belribex.cti.data.feedback.FeedbackType
import com.belribex.cti.data.feedback.context.App
import com.belribex.cti.data.feedback.context.ContextData
import com.belribex.cti.data.feedback.context.Navigator
import com.belribex.cti.data.feedback.context.Pbx
import com.belribex.cti.data.feedback.context.Screen
import com.belribex.cti.data.feedback.context.SystemFeedback
import com.belribex.cti.data.feedback.context.Url
import com.belribex.cti.data.feedback.context.User
import com.belribex.cti.data.feedback.context.Window
import com.belribex.cti.data.remote.belribex.RetrofitsManager
import com.belribex.cti.data.source.feedback.DeviceInfoDataSource
import com.belribex.cti.data.source.feedback.DeviceInfoDataSourceImpl
import com.belribex.cti.data.source.feedback.LocalUserInfoDataSource
import com.belribex.cti.data.source.feedback.TimingFeedbackDataSourceImpl
import com.belribex.cti.data.source.feedback.UserInfoDataSource
import com.belribex.cti.util.LogsManager
import com.belribex.cti.util.SingleLiveEvent
import com.belribex.cti.webrtc.WebRtc
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.linphone.LinphonePreferences

class FeedBackViewModule : ViewModel() {
    var file: File? = null

    /**
     * Set by the activity's chooser and read when the request is built, so the type chosen at send
     * time is the one sent.
     */
    var feedbackType: FeedbackType = FeedbackType.GENERAL

    private val timingFeedback = TimingFeedbackDataSourceImpl.instance

    /**
     * Returns a new LiveData holding the debug flag as read at call time; nothing updates it
     * afterwards.
     */
    fun isDebugEnabledLiveData(): LiveData<Boolean> = MutableLiveData(userInfoDataSource.isDebugEnabled)

    private val composite = CompositeDisposable()
    val progress = MutableLiveData<Boolean>()
    val mailSent: SingleLiveEvent<Any?> = SingleLiveEvent<Any?>() // call() fires it with null
    val error: SingleLiveEvent<Throwable> = SingleLiveEvent<Throwable>()

    private val userInfoDataSource: UserInfoDataSource = LocalUserInfoDataSource()
    private val deviceInfoDataSource: DeviceInfoDataSource = DeviceInfoDataSourceImpl()

    /**
     * Entry point from the send button. Progress is true from subscription and false after either
     * outcome, because doAfterTerminate runs on both success and error.
     */
    fun sendFeedback(
        feedback: String,
        addFile: Boolean,
        rate: Int
    ) {
        // The andThen argument, including the log zip, is built only when subscribed, on the io
        // scheduler. A validation error ends the chain before that Completable is subscribed.
        composite.add(validateData(feedback).andThen(
            Completable.defer { sendFeedback(feedback, rate, addFile) }
        ).doOnSubscribe { progress.postValue(true) }.doAfterTerminate { progress.postValue(false) }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                // Marks feedback as sent on the shared timing source before notifying the screen.
                timingFeedback.feedbackSent = true
                mailSent.call()
            }, {
                // Both validation failures and request failures arrive here.
                error.postValue(it)
            })
        )
    }

    /**
     * Fails with an Error for empty or whitespace-only text, such as "  ", and completes
     * otherwise.
     */
    private fun validateData(feedback: String): Completable = Completable.create {
        if (feedback.isBlank()) {
            it.onError(Error("The text was not filled"))
        } else {
            it.onComplete()
        }
    }

    /**
     * Reads every context value when called and returns the API's Completable uncaught, so a
     * request failure reaches the error callback of the public sendFeedback.
     */
    private fun sendFeedback(
        feedback: String,
        rate: Int,
        addFile: Boolean,
    ): Completable {
        val app = App(
            version = deviceInfoDataSource.appVersion,
            voipEngine = if (WebRtc.available()) "webrtc" else "mediastreamer",
        )
        val system = SystemFeedback(
            Navigator(
                platform = "Mobile Collaboration",
                language = Locale.getDefault().language,
                userAgent = deviceInfoDataSource.deviceModel
            ),
            Screen(
            ),
            Window()
        )
        // The PBX URL is always reported with the https protocol, taking host and port from the
        // device info source.
        val pbx = Pbx(
            url = Url(
                protocol = "https:",
                port = deviceInfoDataSource.port,
                host = deviceInfoDataSource.host
            ),
            domain = userInfoDataSource.domain,
            version = LinphonePreferences.instance().getPBXVersion(),
            serial = userInfoDataSource.serial
        )
        val user = User(
            uid = userInfoDataSource.uid,
            extension = userInfoDataSource.extension,
            mail = userInfoDataSource.email,
            name = userInfoDataSource.name,
            language = userInfoDataSource.language,
            mobile = userInfoDataSource.mobile,
            office = userInfoDataSource.office,
            fax = userInfoDataSource.fax,
            department = userInfoDataSource.department,
            license = userInfoDataSource.license,
            userKind = userInfoDataSource.role
        )
        // The whole object is serialized with Gson into the single "context" form field.
        val context = ContextData(
            app = app,
            system = system,
            pbx = pbx,
            user = user
        )
        // The log part is built only when the switch is on and createLogFileInZip returns a file;
        // otherwise file is passed as null.
        val tempFile =
            if (addFile) LogsManager.createLogFileInZip()?.let {
                MultipartBody.Part.createFormData(
                    "file", "log.zip", it.asRequestBody("application/octet-stream".toMediaType())
                )
            } else null

        // The rating is sent as text, so rate 4 becomes the form field rating=4. The type field
        // uses feedbackType.typeString rather than its title.
        return RetrofitsManager.feedbackApi.sendFeedback(
            rate = MultipartBody.Part.createFormData("rating", "$rate"),
            general = MultipartBody.Part.createFormData("type", feedbackType.typeString),
            message = MultipartBody.Part.createFormData("message", feedback),
            context = MultipartBody.Part.createFormData("context", Gson().toJson(context)),
            file = tempFile
        )
    }

    /**
     * Disposing the composite cancels an in-flight send, so no result is delivered after the view
     * model is cleared.
     */
    override fun onCleared() {
        composite.dispose()
        super.onCleared()
    }

}
