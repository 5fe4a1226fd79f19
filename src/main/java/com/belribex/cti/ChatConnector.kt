/*
 * Keeps the XMPP chat connection in step with the PBX state and with whether the app is in the
 * foreground. A Timer held in timerXMPP runs the task from getXmppTask periodically. In the
 * background each tick counts elapsed time and, after 30 s, tears the connection down. In the
 * foreground each tick reinitialises the observer service and connects unless an attempt is
 * already flagged. isXmppConnectionStarted is the guard shared by initXmpp, the timer task and
 * deinitXmpp; it is written both on the timer thread and inside blocks posted through
 * UIThreadDispatcher. onAppFreeze and deinitXmpp stop the timer, and onAppUnfreeze,
 * scheduleXmppTaskIfNeed and initXmpp create it again.
 */
package com.belribex.cti

import android.util.Log
import com.belribex.AuthenticationFailedResponse
import com.belribex.R
import com.belribex.cti.data.config.AdvancedSettingsRepository
import com.belribex.cti.service.ObserverService
import java.util.Timer
import java.util.TimerTask
import org.linphone.LinphoneManager
import org.linphone.LinphonePreferences
import org.linphone.UIThreadDispatcher
import org.linphone.gcm.GCMUtils

object ChatConnector {
    /**
     * Null means no timer; it is nulled after every cancel because a cancelled Timer cannot be
     * scheduled again.
     */
    private var timerXMPP: Timer? = null

    /**
     * Reset to false on unfreeze, deinit, failed init and background teardown; set from initXmpp's
     * outcome or from onPBXReachable in the timer task.
     */
    var isXmppConnectionStarted: Boolean = false

    /**
     * Time in milliseconds when a tick first saw the app in the background; 0 means no background
     * period is being measured.
     */
    private var freezeAppTimeout: Long = 0

    @JvmStatic
    fun isChatConnected(): Boolean {
        // isXmppConnected runs first and null-checks App and observerService, so the later
        // dereferences only happen when both exist.
        return isXmppConnected() && App.getInstance().observerService.isXMPPServiceBounded && !(App.getInstance().observerService.getPresence() == null)
    }

    @JvmStatic
    fun isXmppConnected(): Boolean {
        return (!(App.getInstance() == null)
                && !(App.getInstance().observerService == null)
                && App.getInstance().observerService.isXmppConnected)
    }

    fun startConnectingToXmpp() {
        try {
            // Does nothing if chat is already connected or an attempt is flagged; any exception is
            // only printed.
            if (!isChatConnected() && !isXmppConnectionStarted) {
                // In failover mode the force-disable flag is left as it is.
                if (!LinphoneManager.isFailover) {
                    App.getInstance().observerService.setForceDisableConnection(false)
                }
                // When the link is up but chat is not fully connected (unbound service or no
                // presence), no init is attempted.
                if (!App.getInstance().observerService.isXmppConnected) {
                    initXmpp()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onAppFreeze() {
        // Only stops ticking; the started flag and the background timestamp are kept.
        if (timerXMPP != null) {
            timerXMPP!!.cancel()
            timerXMPP = null
        }
    }

    fun onAppUnfreeze(pbxStarted: Boolean) {
        Log.i("CONNECT", "ChatConnector->onAppUnfreeze() pbxStarted: $pbxStarted")
        // Cleared so the next foreground tick may connect again.
        isXmppConnectionStarted = false
        if (timerXMPP != null) {
            timerXMPP!!.cancel()
            timerXMPP = null
        }
        // With a PBX, the first tick comes after 100 ms and then every 5 s; without one the timer
        // stays off.
        if (pbxStarted) {
            timerXMPP = Timer("XMPP Timer")
            timerXMPP!!.schedule(getXmppTask(), 100, 5000)
        }
    }

    fun scheduleXmppTaskIfNeed(delay: Long, period: Long) {
        // Does nothing when a timer exists, so the running timer keeps its own delay and period.
        if (timerXMPP == null) {
            timerXMPP = Timer("XMPP Timer")
            timerXMPP!!.schedule(getXmppTask(), delay, period)
        }
    }

    fun resetFreezeAppTimeout() {
        freezeAppTimeout = 0L
    }

    private fun initXmpp() {
        if (!LinphoneManager.isFailover && LinphoneManager.isInstanciated()) {
            Log.i("CONNECT", "ChatConnector->initXmpp() try")
            if (App.getInstance() != null) {
                val observerService = App.getInstance().observerService
                observerService?.updateUserDat(LinphoneManager.getInstance().getDetails())
            }
            // The first call creates the timer (first tick after 5 s) and still connects now.
            // Later calls return early while an attempt is flagged, unless the service is
            // force-disabled, which clears the flag first.
            if (timerXMPP == null) {
                timerXMPP = Timer("XMPP Timer")
                timerXMPP!!.schedule(getXmppTask(), 5000, 5000)
            } else {
                if (App.getInstance().observerService.forceDisableConnection) {
                    isXmppConnectionStarted = false
                }
                if (isXmppConnectionStarted) {
                    return
                }
            }
            Log.i("CONNECT", "ChatConnector->initXmpp()")
            // The posted sequence tears down a ready service, marks the network reachable, then
            // inits. A failed init leaves the flag false so a later tick can retry. On success the
            // flag is true only when the connection isn't force-disabled.
            UIThreadDispatcher.dispatch {
                try {
                    if (ObserverService.isReady()) {
                        App.getInstance().observerService.deinitService()
                    }
                    if (LinphoneManager.getInstance().isNetworkConnected()) {
                        App.getInstance().observerService.setNetworkReachable(true)
                    }
                    if (!App.getInstance().observerService.initService()) {
                        isXmppConnectionStarted = false
                        return@dispatch
                    }
                    App.getInstance().observerService
                        .onPBXReachable(LinphoneManager.getInstance().getDetails())
                    isXmppConnectionStarted = !App.getInstance().observerService.forceDisableConnection
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The timer is stopped first so no tick reconnects during teardown; each later step has its
     * own try so one failure doesn't skip the rest.
     */
    fun deinitXmpp() {
        org.linphone.oldmediastream.Log.i("deinitXmpp()")
        if (timerXMPP != null) {
            timerXMPP!!.cancel()
        }
        timerXMPP = null
        try {
            if (ObserverService.isReady()) {
                App.getInstance().observerService.deinitService()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (!(App.getInstance() == null) && !(App.getInstance().observerService == null)) {
                App.getInstance().observerService.setForceDisableConnection(true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (!(App.getInstance() == null) &&
                !(App.getInstance().observerService == null) &&
                !(App.getInstance().observerService.xmppService == null)) {
                App.getInstance().observerService.xmppService.disconnect(System.currentTimeMillis())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Cleared last, so a later initXmpp or foreground tick can start again.
        isXmppConnectionStarted = false
    }

    /**
     * A tick is skipped when Linphone isn't instantiated, offline mode is on, PBX user info isn't
     * updated, there is no context, or blockIGUI is set. The remaining ticks then branch on
     * whether the app counts as backgrounded.
     */
    private fun getXmppTask(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                if (!LinphoneManager.isInstanciated()) return
                Log.i("CONNECT", "ChatConnector->getXmppTask()->run()")
                if (LinphonePreferences.instance().isOfflineMode()) {
                    return
                }
                // getInstance may throw; runCatching turns that into a skipped tick.
                val linphoneManager = runCatching { LinphoneManager.getInstance() }.getOrNull() ?: return
                try {
                    if (App.getInstance() == null || !LinphoneManager.isInstanciated()) {
                        return
                    }
                    if (!linphoneManager.isUpdatedPBXUserInfo) {
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
                val context = LinphoneManager.getContext()
                if (context == null) return
                val prefs =
                    context.getSharedPreferences(context.getString(R.string.pref_settings_key), 0)
                // A missing preference counts as blocked, so ticks do nothing until it is stored
                // as false.
                val blockUI = prefs.getBoolean("blockIGUI", true)
                Log.i("CONNECT", "ChatConnector->getXmppTask()->run() blockUI: $blockUI")
                if (blockUI) {
                    return
                }
                // Background means not maximised, no active calls and no pending incoming push
                // call.
                if (!LinphoneManager.appIsMaximize(App.getInstance().applicationContext) &&
                    LinphoneManager.getCallsNbLpC() <= 0 &&
                    !GCMUtils.isNeedShowIncomingPushCall()) {
                    Log.d(
                        "CONNECT",
                        "ChatConnector->getXmppTask()->run() App is in background"
                    )
                    // Example: the first background tick at time T sets the timestamp to T. With a
                    // 5 s period, the first tick at or after T+30000 passes the check below,
                    // resets the timestamp to 0 and runs the teardown.
                    if (freezeAppTimeout == 0L) {
                        freezeAppTimeout = System.currentTimeMillis()
                    }
                    val timeAfterFreeze = System.currentTimeMillis() - freezeAppTimeout
                    Log.d(
                        "CONNECT",
                        ("ChatConnector->getXmppTask()->run() timeAfterFreeze: $timeAfterFreeze, isForceDisableConnection: ${linphoneManager.isForceDisableConnection}"))
                    // After 30 s in the background the XMPP connection is dropped
                    if (timeAfterFreeze >= 30000) {
                        freezeAppTimeout = 0
                        // freezeApp runs only when the connection isn't force-disabled, there are
                        // no calls, background running is off and the new-push-message preference
                        // is set.
                        if (!linphoneManager.isForceDisableConnection &&
                            LinphoneManager.getCallsNbLpC() <= 0 &&
                            !AdvancedSettingsRepository.isRunInBackgroundEnabled(context) &&
                            LinphonePreferences.isNewPushMessage(context)) {
                            linphoneManager.freezeApp()
                            Log.d(
                                "CONNECT",
                                "isForceDisableConnection: ${linphoneManager.isForceDisableConnection}"
                            )
                        }
                        // Posted whether or not freezeApp ran; the lock is taken on this Runnable
                        // instance.
                        UIThreadDispatcher.dispatch(object : Runnable {
                            override fun run() {
                                synchronized(this) {
                                    try {
                                        // Returns early only when background running is allowed or
                                        // push messages are off, and the service is also unbound
                                        // or disconnected. In every other case the connection is
                                        // torn down.
                                        if ((AdvancedSettingsRepository.isRunInBackgroundEnabled(
                                                context
                                            )
                                                    || !LinphonePreferences.isNewPushMessage(context))
                                            && (!App.getInstance().observerService.isXMPPServiceBounded
                                                    || !App.getInstance().observerService.isXmppConnected)) {
                                            return
                                        }
                                        // Teardown deinits a ready service, force-disables and
                                        // disconnects, clears call events and history times, then
                                        // clears the flag so a later foreground tick can
                                        // reconnect.
                                        if (ObserverService.isReady()) {
                                            App.getInstance().observerService.deinitService()
                                        }
                                        App.getInstance().observerService
                                            .setForceDisableConnection(true)
                                        App.getInstance().observerService
                                            .xmppDisconnectAsync()
                                        linphoneManager.onCallEventClear()
                                        Log.d("CONNECT", "Timeout: Disconnect XMPP")
                                        ChatActivity.updateHistoryTime.clear()
                                        isXmppConnectionStarted = false
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        })
                    }
                } else {
                    Log.d(
                        "CONNECT",
                        "ChatConnector->getXmppTask()->run() App isn't in background"
                    )
                    // In failover the tick does nothing, and the background timestamp is not
                    // reset.
                    if (LinphoneManager.isFailover) return
                    // Returning to the foreground restarts the 30 s count.
                    freezeAppTimeout = 0
                    UIThreadDispatcher.dispatch {
                        try {
                            // Skips when an attempt is flagged, authentication failed, the service
                            // is missing or there is no network.
                            if (isXmppConnectionStarted) return@dispatch
                            if (linphoneManager.details is AuthenticationFailedResponse) {
                                return@dispatch
                            }
                            if (App.getInstance() == null) return@dispatch
                            if (App.getInstance().observerService == null) {
                                return@dispatch
                            }
                            if (!linphoneManager.isNetworkConnected()) {
                                return@dispatch
                            }
                            // Reconnects only when the link is down. It first clears the
                            // force-disable set by background teardown, and onPBXReachable's
                            // result becomes the started flag.
                            if (!App.getInstance().observerService.isXmppConnected) {
                                App.getInstance().observerService
                                    .setForceDisableConnection(false)
                                if (ObserverService.isReady()) {
                                    App.getInstance().observerService.deinitService()
                                }
                                App.getInstance().observerService.initService()
                                isXmppConnectionStarted = App.getInstance().observerService
                                    .onPBXReachable(linphoneManager.details)
                                Log.d("CONNECT", "Timeout: Connect XMPP")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }
}
