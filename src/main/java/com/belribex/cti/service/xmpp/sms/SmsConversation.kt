/*
 * Holds the from number, to number and name of an SMS conversation request.
 */
package com.belribex.cti.service.xmpp.sms

data class SmsConversation(
    val from: String,
    val to: String,
    val name: String,
)
