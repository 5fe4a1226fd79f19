/*
 * Blocks the calling thread while it resolves a push service client through Koin, built with the
 * given PBX base URL, and sends one test notification through it.
 */
package com.belribex.network

import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

object PushServiceApiHelper : KoinComponent {
    @JvmStatic
    fun testPushNotifications(
        pbxBaseUrl: String,
        token: String,
        messageId: String,
        time: String,
        version: String
    ) {
        runBlocking {
            // The lazy injection is read at once, so resolution happens inside the blocking scope
            // on every call.
            inject<PushServiceApi>(parameters = { parametersOf(pbxBaseUrl) }).value
                .testPushNotifications(
                    token,
                    messageId,
                    time,
                    version
                )
        }
    }
}
