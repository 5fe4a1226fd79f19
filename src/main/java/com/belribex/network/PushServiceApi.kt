package com.belribex.network

interface PushServiceApi {

    /**
     * Asks the push service to send a test message notification to the device token.
     */
    suspend fun testPushNotifications(token: String, messageId: String, time: String, version: String)
}
