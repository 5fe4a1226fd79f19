/*
 * Holds one process-wide WebRTC stack: a peer connection factory, the audio and video sources
 * built from it, the camera capturer that feeds the video source, and a lazily built ICE
 * configuration. turnOn and turnOff push requests into a debounced subject. After one second of
 * quiet, the last value is stored in preferences on the main thread, and initialize or dispose
 * runs on a background coroutine. Afterwards the Linphone manager, if present, clears its PBX
 * state and reauthorizes; on failure the opposite value is written back. initialize must run
 * before the source getters or the camera work, and it builds the factory first because both
 * sources come from it.
 */
package com.belribex.cti.webrtc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.belribex.cti.App
import com.belribex.cti.util.PbxCapabilities
import com.belribex.cti.webrtc.test.WebRtcTestMode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.linphone.LinphoneManager
import org.linphone.LinphonePreferences
import org.linphone.oldmediastream.Log
import org.webrtc.AudioSource
import org.webrtc.CameraVideoCapturer
import org.webrtc.CameraVideoCapturer.CameraSwitchHandler
import org.webrtc.EglBase
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.IceServer
import org.webrtc.PeerConnection.RTCConfiguration
import org.webrtc.PeerConnectionFactory
import org.webrtc.PeerConnectionFactory.InitializationOptions
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

/**
 * Shared WebRTC state: peer connection factory, media sources and camera capture.
 */
object WebRtc {

    /**
     * Created eagerly with the object and not released anywhere in this object; its context backs
     * the camera's SurfaceTextureHelper.
     */
    val eglBase: EglBase = EglBase.create()
    /**
     * Set together with videoCapturer in startVideoCamera and cleared in stopVideoCamera; a
     * non-null capturer marks the camera as running.
     */
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoCapturer: CameraVideoCapturer? = null

    /**
     * Atomic holders let dispose take and clear each object in one getAndSet step, so a second
     * dispose sees null and does not release anything twice.
     */
    private val peerConnectionFactoryRef = AtomicReference<PeerConnectionFactory>()
    private val audioSourceRef = AtomicReference<AudioSource>()
    private val videoSourceRef = AtomicReference<VideoSource>()
    private val rtcConfigurationRef = AtomicReference<RTCConfiguration>()
    /**
     * Carries the requested on/off state from turnOn and turnOff to the debounced subscriber set
     * up in init.
     */
    private val webRtcEnabledSubject = PublishSubject.create<Boolean>()

    /**
     * These getters throw IllegalStateException before initialize or after dispose instead of
     * returning null.
     */
    val peerConnectionFactory: PeerConnectionFactory
        get() = peerConnectionFactoryRef.get() ?: throw IllegalStateException("WebRTC is not initialized!")
    val audioSource: AudioSource
        get() = audioSourceRef.get() ?: throw IllegalStateException("WebRTC is not initialized!")
    val videoSource: VideoSource
        get() = videoSourceRef.get() ?: throw IllegalStateException("WebRTC is not initialized!")
    val initialized: Boolean get() = peerConnectionFactoryRef.get() != null

    init {
        // Debounce keeps only a value followed by one second of quiet, so turnOn then turnOff
        // within that second yields a single false and only dispose runs.
        webRtcEnabledSubject
            .debounce(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { enabled ->
                Log.d("WEBRTC: toggle WebRTC 1: $enabled")
                // The preference is written on the main thread before the background work starts,
                // so available sees the new state while the stack is still being switched.
                LinphonePreferences.instance().isWebRtcEnabled = enabled

                // Factory creation and teardown run on the Default dispatcher, off the main
                // thread.
                GlobalScope.launch(Dispatchers.Default) {
                    try {
                        Log.d("WEBRTC: toggle WebRTC 2: $enabled")
                        if (enabled) {
                            initialize(App.getInstance())
                        } else {
                            dispose()
                        }
                        // Skipped when the Linphone manager has not been created, so toggling also
                        // works before it exists.
                        if (LinphoneManager.isInstanciated()) {
                            LinphoneManager.getInstance().pbxUpdatedClear()
                            LinphoneManager.getInstance().authorize(true)
                        }
                        Log.d("WEBRTC: toggle WebRTC SUCCESS: $enabled")
                    } catch (e: Throwable) {
                        Log.e(e, "WEBRTC: Could not toggle WebRTC!")
                        // Reverts the stored preference on the main thread, the same thread as the
                        // earlier write.
                        GlobalScope.launch(Dispatchers.Main) {
                            LinphonePreferences.instance().isWebRtcEnabled = !enabled
                        }
                    }
                }
            }
    }

    @JvmStatic
    fun available(): Boolean {
        // Test mode overrides the user setting. Off needs both PBX support and the preference.
        // ForceEnabled needs only PBX support and ignores the preference. ForceDisabled always
        // reports false.
        return when (LinphonePreferences.instance().webRtcTestMode) {
            WebRtcTestMode.Off -> {
                PbxCapabilities.webRtcSupported() && LinphonePreferences.instance().isWebRtcEnabled
            }
            WebRtcTestMode.ForceEnabled -> {
                Log.w("WEBRTC: webrtcForce ON!")
                PbxCapabilities.webRtcSupported().also { supported ->
                    if (!supported) {
                        Log.w("WEBRTC: WebRTC force enabled but WMS does't support WebRTC!")
                    }
                }
            }
            WebRtcTestMode.ForceDisabled -> {
                Log.w("WEBRTC: webrtcForce OFF!")
                false
            }
        }
    }

    @JvmStatic
    fun turnOn() {
        val prefs = LinphonePreferences.instance()
        // The preference changes only after the debounce, so repeated calls within that second
        // each queue true and collapse into one request.
        if (prefs.isWebRtcEnabled) return
        Log.d("WEBRTC: WebRtc.turnOn()")
        webRtcEnabledSubject.onNext(true)
    }

    @JvmStatic
    fun turnOff() {
        val prefs = LinphonePreferences.instance()
        // Mirrors turnOn: nothing is queued when the stored preference is already off.
        if (!prefs.isWebRtcEnabled) return
        Log.d("WEBRTC: WebRtc.turnOff()")
        webRtcEnabledSubject.onNext(false)
    }

    @JvmStatic
    fun initialize(context: Context) {
        Log.i("WEBRTC: Initializing WebRTC")
        // An existing factory ends the call here, so a second call creates no duplicate sources.
        if (initialized) {
            Log.w("WEBRTC: WebRTC already initialized!")
            return
        }
        val prefs = LinphonePreferences.instance()

        // Order matters: both source builders read peerConnectionFactory, which throws until the
        // factory reference is set.
        createPeerConnectionFactory(context, prefs.isDebugEnabled)
        createAudioSource(prefs)
        createVideoSource()
    }

    private fun createPeerConnectionFactory(context: Context, debug: Boolean) {
        // The internal tracer and WebRTC's own INFO-level logging are enabled only when the debug
        // preference is set.
        val initializationOptions = InitializationOptions.builder(context)
            .setEnableInternalTracer(debug)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(initializationOptions)

        if (debug) {
            Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO)
        }

        val options = PeerConnectionFactory.Options()
        val factory = PeerConnectionFactory.builder()
            .setOptions(options)
            .createPeerConnectionFactory()

        // Setting this reference is what makes initialized true.
        peerConnectionFactoryRef.set(factory)
    }

    private fun createAudioSource(linphonePreferences: LinphonePreferences) {
        // check throws IllegalStateException if a source already exists; initialize's early return
        // normally prevents that.
        check(audioSourceRef.get() == null)
        // The echo cancellation setting becomes the string true or false for both echo
        // constraints; all other constraints are fixed values.
        val echoCancellation = (linphonePreferences.isEchoCancellationEnabled).toString()
        Log.i("WEBRTC: Echo cancellation: $echoCancellation")
        val audioConstraints = MediaConstraints().apply {
            this.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", echoCancellation))
            this.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation2", echoCancellation))
            this.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            this.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"))
            this.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "false"))
            this.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl2", "false"))
            this.mandatory.add(MediaConstraints.KeyValuePair("googAudioMirroring", "false"))
            this.mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
            this.mandatory.add(MediaConstraints.KeyValuePair("googDucking", "false"))
        }

        val audioSource = peerConnectionFactory.createAudioSource(audioConstraints)
        audioSourceRef.set(audioSource)
    }

    private fun createVideoSource() {
        check(videoSourceRef.get() == null)
        // The false argument marks this as a camera source rather than a screencast.
        val videoSource = peerConnectionFactory.createVideoSource(false)
        videoSourceRef.set(videoSource)
    }

    fun getRtcConfiguration(): RTCConfiguration {
        // Built on first use and then cached; dispose leaves it in place, so the host, port and
        // TURN credentials read on first use stay in effect.
        var value = rtcConfigurationRef.get()
        if (value == null) {
            rtcConfigurationRef.set(createRtcConfiguration())
            value = rtcConfigurationRef.get()!!
        }
        return value!!
    }

    private fun createRtcConfiguration(): RTCConfiguration {
        val proxyAddress = LinphonePreferences.instance().currentHost
        val proxyPort = LinphonePreferences.instance().currentPort

        // A missing TURN credential is logged and replaced by an empty string, so the server entry
        // is still built.
        val turnUserName = LinphonePreferences.instance().webRtcTurnUsername ?: run {
            Log.e("WEBRTC: TURN username is null")
            ""
        }
        val turnPassword = LinphonePreferences.instance().webRtcTurnPassword ?: run {
            Log.e("WEBRTC: TURN password is null")
            ""
        }

        // The first entry points STUN and TURN at the current host; for example, host pbx and port
        // 5061 give stun:pbx:3478?transport=udp and turn:pbx:5061?transport=tcp. The second entry
        // is a fixed TURN relay over TCP port 443.
        val iceServers = listOf(
            IceServer
                .builder(listOf("stun:$proxyAddress:3478?transport=udp", "turn:$proxyAddress:$proxyPort?transport=tcp"))
                .setUsername(turnUserName)
                .setPassword(turnPassword).createIceServer(),
            IceServer
                .builder("turn:turn.relay.example:443?transport=tcp")
                .setUsername("customer")
                .setPassword("TURN_PASSWORD_PLACEHOLDER")
                .createIceServer()
        )

        // IPv6 candidates are disabled, up to 20 candidates are gathered in advance, Plan B SDP is
        // used and RTCP must be multiplexed with RTP.
        return RTCConfiguration(iceServers).apply {
            this.disableIpv6 = true
            this.iceCandidatePoolSize = 20
            this.bundlePolicy = PeerConnection.BundlePolicy.BALANCED
            this.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B
            this.iceTransportsType = PeerConnection.IceTransportsType.ALL
            this.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
    }

    @JvmStatic
    fun startVideoCamera(context: Context, frontCamera: Boolean) {
        Log.i("WEBRTC: start video camera")
        // A running capturer or missing camera permission makes this call a logged no-op.
        if (videoCapturer != null) {
            Log.w("WEBRTC: video camera already started")
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e("WEBRTC: no camera permission")
            return
        }

        // The helper uses the shared EGL context, and the capturer writes frames into the video
        // source's observer, so initialize must have run or videoSource throws.
        surfaceTextureHelper = SurfaceTextureHelper.create("CameraCapturer", eglBase.eglBaseContext)
        videoCapturer = createCameraVideoCapturer(context, frontCamera)
        videoCapturer?.initialize(surfaceTextureHelper, context, videoSource.capturerObserver)
        // Requests 640x480 at 30 frames per second.
        videoCapturer?.startCapture(640, 480, 30)
    }

    @JvmStatic
    fun stopVideoCamera() {
        // Also runs when the camera never started; the helper is disposed only after the capturer
        // has stopped feeding it.
        if (videoCapturer != null) {
            Log.i("WEBRTC: stop video camera")
            videoCapturer?.stopCapture()
        }
        videoCapturer = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
    }

    @JvmStatic
    fun switchCamera(previewSurfaceView: PreviewSurfaceView) {
        // Does nothing when no camera is running; on success the preview mirroring follows the
        // active camera, mirrored for the front one.
        videoCapturer?.switchCamera(object : CameraSwitchHandler {
            override fun onCameraSwitchDone(isFront: Boolean) {
                previewSurfaceView.setMirror(isFront)
            }

            override fun onCameraSwitchError(error: String?) {
                Log.e("WEBRTC: Camera switching failed: $error")
            }
        })
    }

    @JvmStatic
    fun dispose() {
        // Before initialize this does nothing; otherwise it stops the camera and releases the
        // sources and the factory, so a later initialize builds them again.
        if (peerConnectionFactoryRef.get() == null) return
        stopVideoCamera()
        // Sources are released before the factory that created them.
        audioSourceRef.getAndSet(null)?.dispose()
        videoSourceRef.getAndSet(null)?.dispose()
        peerConnectionFactoryRef.getAndSet(null)?.dispose()
    }
}
