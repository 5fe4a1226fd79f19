/*
 * Sends an XMPP "displayed" chat marker for one message in a group chat room as background work
 * that runs only when a network is connected. enqueueDisplayed packs the room, message id,
 * credentials and time into the work input, keeping one pending job per room. doWork then
 * connects, logs in, registers a listener, joins the room, sends the marker and blocks on a latch
 * for up to 15 seconds. The listener runs on another thread and shares the latch and the result
 * with doWork. A matching error-free reply stores the time as last seen and turns the result to
 * success.
 */
package com.belribex.cti.displayed

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.belribex.cti.service.xmpp.Connection
import com.belribex.cti.service.xmpp.groupchat.GroupChatManager

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import javax.net.ssl.SSLSocketFactory
import org.linphone.LinphonePreferences
import org.linphone.LinphoneUtils

class DisplayedSendWorker(val context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {

    /**
     * Count of one: the stanza listener releases it once on the matching reply, which ends the
     * wait in doWork.
     */
    private val workCountDownLatch = CountDownLatch(1)

    companion object {
        fun enqueueDisplayed(context: Context, roomJid: String, msgId: String, time: Long, config: XmppConfig) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workManager = WorkManager.getInstance(context)

            val workRequest = OneTimeWorkRequest.Builder(DisplayedSendWorker::class.java)
                .setConstraints(constraints)
                .setInputData(
                    Data.Builder()
                        .putString("room", roomJid)
                        .putString("msgId", msgId)

                        .putString("extension", config.extension)
                        .putString("username", config.username)
                        .putString("password", config.password)
                        .putLong("time", time)

                        .build()
                )
                .build()

            // REPLACE under a name built from the room cancels any unfinished earlier job for that
            // room, so only the newest marker per room is pending.
            workManager.enqueueUniqueWork("DisplayedSendWork_" + roomJid, ExistingWorkPolicy.REPLACE, workRequest)
        }
    }

    override fun doWork(): Result {
        // Starts as failure; only the listener changes it, so a timeout or an error reply keeps
        // failure.
        var result: Result = Result.failure()

        // Load extension
        val extension = inputData.getString("extension")
            ?: return Result.failure()

        // Load username
        val username = inputData.getString("username")
            ?: return Result.failure()

        // Load password
        val password = inputData.getString("password")
            ?: return Result.failure()

        // Load room
        val roomJid = inputData.getString("room")
            ?: return Result.failure()

        // Load msgId
        val msgId = inputData.getString("msgId")
            ?: return Result.failure()

        // Load time
        val time = inputData.getLong("time", -1)

        // Prepare configuration
        val host = LinphonePreferences.instance().currentHost
        val port = LinphoneUtils.getBasePort(host, "5223")

        // Build connection configuration
        val configuration = XMPPTCPConnectionConfiguration.builder()
            .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
            .setSocketFactory(SSLSocketFactory.getDefault())
            .setServiceName(if (extension.contains("@")) {
                // Service name is the second "@"-separated piece, e.g. "101@pbx" gives "pbx"; an
                // extension without "@" uses the fixed fallback.
                extension.split("@")[1]
            } else {
                "belribex"
            })
            .setHost(host)
            .setPort(port.toInt())
            .setUsernameAndPassword(extension, password)
            .setConnectTimeout(3000)
            .setDebuggerEnabled(false)
            .setCompressionEnabled(true)
            .apply {
                // A static default, set while the builder chain runs and before build, that
                // applies to XMPPTCPConnection instances generally.
                XMPPTCPConnection.setUseStreamManagementDefault(true)
            }
            .build()
        val connection = Connection(configuration)
        // The finally block leaves the room and disconnects whether sending succeeds, times out or
        // throws.
        try {
            // Connect
            connection.connect()

            // Login
            connection.login()

            val listener = object : StanzaListener {
                override fun processPacket(packet: Stanza) {
                    // Replies are matched by id, e.g. msgId "abc" matches only stanza id
                    // "abc_displayed".
                    if (msgId + "_displayed" == packet.stanzaId) {
                        if (packet.error == null) {
                            // Process data
                            if (time > 0) {
                                // Skipped when time kept its -1 default or when no controller
                                // exists for the room.
                                DisplayedController.findInstance(roomJid)?.updateLastSeen(time)
                            }
                            result = Result.success()
                        }

                        // Any matching reply, even an error, unregisters the listener and wakes
                        // doWork.
                        connection.removeAsyncStanzaListener(this)
                        workCountDownLatch.countDown()
                    }
                }
            }

            // Registered before the marker is sent so a fast reply is not missed; the null filter
            // passes every stanza to processPacket.
            connection.addAsyncStanzaListener(listener, null)

            // Join group chat room
            GroupChatManager(connection).joinRoom(roomJid)

            // Send displayed marker
            connection.chatMarkersManager.sendDisplayedNotification(roomJid, msgId, true)

            // Wait for response for 15 seconds
            workCountDownLatch.await(15, TimeUnit.SECONDS)
        } finally {
            // Leave room
            GroupChatManager(connection).leaveRoom(roomJid)

            // Disconnect
            connection.disconnect()
        }

        // Latch timeout is not checked; the result alone tells success from failure.
        return result
    }
}
