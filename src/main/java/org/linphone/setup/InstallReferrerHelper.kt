/*
 * Opens a connection to the Play install referrer service as soon as it is constructed. Once that
 * connection succeeds, it passes the referrer details to the given listener. Failures and
 * disconnects are only logged.
 */
package org.linphone.setup

import android.content.Context
import android.util.Log

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

class InstallReferrerHelper(context: Context, private val onReferrerDetails: ReferrerDetailsListener) : InstallReferrerStateListener {

    private val tag = "InstallReferrer"

    private val client: InstallReferrerClient = InstallReferrerClient.newBuilder(context).build()

    init {
        // Starting the connection in init means constructing the helper is enough to trigger the
        // callbacks later.
        client.startConnection(this)
    }

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // Response codes not listed here fall through without logging or a listener call.
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                Log.d(tag, "Referer: " + client.installReferrer.installReferrer)
                onReferrerDetails.onReferrerDetailsAvailable(client.installReferrer)
                // The connection is closed only on the OK path.
                client.endConnection()
            }
            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                Log.w(tag, "API not available on the current Play Store app.")
            }
            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                Log.w(tag, "Connection couldn't be established.")
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        Log.w(tag, "Client disconnected")
    }
}
