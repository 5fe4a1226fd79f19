/*
 * Base SMS conversation failure, carrying the request's details when the reply included them.
 */
package com.belribex.cti.service.xmpp.sms

open class SmsConversationException(val conversation: SmsConversation?, message: String?): Exception(message)
