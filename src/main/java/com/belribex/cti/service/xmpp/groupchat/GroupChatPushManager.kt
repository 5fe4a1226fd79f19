/*
 * Manages group chat push notifications through one process-wide instance, which is created with a
 * context and then given the current XMPP connection. Activation reads the stored push token and
 * sends an enable IQ on that connection, saving the token as the XMPP push token only when the
 * server replies with a result. Deactivation runs an AsyncTask that opens and logs in its own TCP
 * connection from a supplied configuration, sends a disable IQ and waits for the reply. Both paths
 * stop unless the conference config reports group chats as supported. Call create first, because
 * every static entry point does nothing without an instance.
 */
package com.belribex.cti.service.xmpp.groupchat

import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.util.Log
import com.belribex.cti.service.ObserverService
import com.belribex.cti.service.xmpp.groupchat.elements.DisablePushIQ
import com.belribex.cti.service.xmpp.groupchat.elements.EnablePushIQ
import com.belribex.cti.util.TAG
import com.belribex.data.ConferenceConfigRepository
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.IQTypeFilter
import org.jivesoftware.smack.filter.StanzaIdFilter
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.linphone.LinphonePreferences

class GroupChatPushManager : KoinComponent {

    //constructors
    private constructor()
    /**
     * Only this constructor sets context, and create always uses it, so any instance reached
     * through the companion has context initialised.
     */
    private constructor(context: Context) {
        this.context = WeakReference(context)
    }

    //fields
    private val conferenceConfigRepository: ConferenceConfigRepository by inject()

    /**
     * Held weakly so that this manager never keeps the connection alive. It is null until
     * setConnection is called.
     */
    var connection: WeakReference<XMPPConnection>? = null
    lateinit var context: WeakReference<Context?>


    //method

    private fun setConnection(xmppConnection: XMPPConnection?) {
        // Passing null clears the reference, so later activation requests stop at the connection
        // check.
        connection = xmppConnection?.let { WeakReference(it) }
    }

    private fun activate() {
        // Needs a live context and a non-empty push token; otherwise no request is made.
        context.get()?.let {
            LinphonePreferences.instance().getPushNotificationToken()?.also { token ->
                if (!token.isNullOrEmpty()) {
                    requestActivatePush(token)
                }
            }
        }
    }

    private fun requestActivatePush(token: String) {
        // Returns silently when the connection is gone, is disconnected, or group chats are
        // unsupported.
        connection?.get()?.let { connection ->
            if (!connection.isConnected()) {
                return
            } else {
                val conferenceConfig = conferenceConfigRepository.conferenceConfig
                Log.d(TAG, "requestActivatePush conferenceConfig: $conferenceConfig")
                if (!conferenceConfig.isGroupChatsSupported) {
                    return
                }

                val serverDomain = conferenceConfig.groupChatRoomDomain
                context.get()?.let {
                    val activatePushIQ = EnablePushIQ(
                        serverDomain,
                        token,
                        getAppVersion(it),
                        getLang()
                    )
                    // Both filters match on the IQ's stanza id, so only the reply to this
                    // particular request triggers the listeners.
                    val resultFilter =
                        AndFilter(IQTypeFilter.RESULT, StanzaIdFilter(activatePushIQ))
                    val errorFilter = AndFilter(IQTypeFilter.ERROR, StanzaIdFilter(activatePushIQ))

                    // Declared lateinit so that each listener can unregister both itself and the
                    // other. Whichever reply arrives first leaves no listener registered.
                    lateinit var resultListener: StanzaListener
                    lateinit var errorListener: StanzaListener
                    resultListener = StanzaListener {
                        connection.removeAsyncStanzaListener(resultListener)
                        connection.removeAsyncStanzaListener(errorListener)
                        // The token is recorded only on a result reply. An error leaves the stored
                        // XMPP push token unchanged.
                        LinphonePreferences.instance().setPushXmppToken(token)
                    }
                    errorListener = StanzaListener {
                        connection.removeAsyncStanzaListener(resultListener)
                        connection.removeAsyncStanzaListener(errorListener)
                    }
                    // The listeners are registered before sending, so a fast reply cannot arrive
                    // unobserved.
                    connection.addAsyncStanzaListener(resultListener, resultFilter)
                    connection.addAsyncStanzaListener(errorListener, errorFilter)
                    connection.sendStanza(activatePushIQ)
                }
            }
        }
    }

    fun deactivatePush(config: ConnectionConfiguration) {
        // The task gets this instance's weak context and needs it to still be alive in order to
        // proceed.
        val task = DisablePushTask(context)
        task.execute(config)
    }




    //tasks
    class DisablePushTask(weakContext: WeakReference<Context?>) :
        AsyncTask<ConnectionConfiguration, Void, Boolean>(), KoinComponent {

        val context = weakContext
        private val conferenceConfigRepository: ConferenceConfigRepository by inject()

        /**
         * Returns true only when a result reply arrives within packetReplyTimeout milliseconds. It
         * returns false if the first config is not a TCP configuration, the context is gone, group
         * chats are unsupported, an exception is thrown, or the wait times out.
         */
        override fun doInBackground(vararg config: ConnectionConfiguration?): Boolean {
            // Set by the stanza listeners, which run asynchronously
            var result = false
            var openConnection: XMPPTCPConnection? = null
            // Starts at one, so the first reply of either kind releases the wait.
            val replyLatch = CountDownLatch(1)
            if (config[0] is XMPPTCPConnectionConfiguration && context.get() != null) {
                try {
                    val conferenceConfig = conferenceConfigRepository.conferenceConfig
                    Log.d(TAG, "try disable push conferenceConfig: $conferenceConfig")
                    if (!conferenceConfig.isGroupChatsSupported) {
                        return result
                    }
                    val xmppConnection: XMPPTCPConnection =
                        XMPPTCPConnection(config[0] as XMPPTCPConnectionConfiguration)
                    // Assigned before connect, so the finally block disconnects even when connect
                    // or login throws.
                    openConnection = xmppConnection
                    xmppConnection.connect()
                    xmppConnection.login()
                    val serverDomain = conferenceConfig.groupChatRoomDomain
                    val disableIQ = DisablePushIQ(serverDomain)
                    val resultFilter = AndFilter(IQTypeFilter.RESULT, StanzaIdFilter(disableIQ))
                    val errorFilter = AndFilter(IQTypeFilter.ERROR, StanzaIdFilter(disableIQ))

                    xmppConnection.addAsyncStanzaListener({
                        // A successful disable clears the stored XMPP push token, so a later
                        // activation stores it again.
                        LinphonePreferences.instance().setPushXmppToken(null)
                        xmppConnection.disconnect()
                        result = true
                        replyLatch.countDown()
                    }, resultFilter)

                    xmppConnection.addAsyncStanzaListener({
                        xmppConnection.disconnect()
                        result = false
                        replyLatch.countDown()
                    }, errorFilter)
                    xmppConnection.sendStanza(disableIQ)
                    // Also returns when the timeout expires with no reply; result is then still
                    // false.
                    replyLatch.await(xmppConnection.packetReplyTimeout, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return result
                } finally {
                    // Runs on every path after the connection is created, including after a
                    // listener has already disconnected it.
                    openConnection?.disconnect()
                }
            }
            return result
        }

    }

    private fun getAppVersion(context: Context): String {
        // Falls back to this text when the package is not found or versionName is null.
        var version: String? = "unknown version"
        try {
            version = context.packageManager
                .getPackageInfo(context.packageName, 0).versionName
        } catch (_: PackageManager.NameNotFoundException) {
        }
        return version ?: "unknown version"
    }

    /*
    * format en, cs
    * */
    private fun getLang(): String {
        // Default locale language code, such as en or cs.
        val language = Locale.getDefault().language
        return language
    }


    companion object {

        /**
         * Only one instance exists; create leaves an existing instance in place, and its context,
         * unchanged.
         */
        private var instance: GroupChatPushManager? = null

        fun create(context: Context) {
            if (instance == null) {
                instance = GroupChatPushManager(context)
            }
        }

        fun setConnection(connection: XMPPConnection?) {
            instance?.setConnection(connection)
        }

        /**
         * After this, every static call is a no-op until create is called again.
         */
        fun destroy() {
            instance = null
        }

        fun activatePush() {
            instance?.activate()
        }

        fun disablePush(configuration: ConnectionConfiguration) {
            Log.d(TAG, "disablePush configuration: $configuration")
            instance?.deactivatePush(configuration)
        }

        /**
         * Builds its fresh connection from the configuration of the XMPP service's live
         * connection. If no configuration is available, it only logs.
         */
        fun disablePush() {
            val config = ObserverService.instance?.getXMPPService()?.connection?.configuration
            if (config == null) {
                Log.d(TAG, "disablePush config is null")
            } else {
                disablePush(config)
            }
        }
    }
}
