/*
 * Signals a not_authorized reply, which SmsConversationManager retries once with a fetched token.
 */
package com.belribex.cti.service.xmpp.sms

class SmsConversationNotAuthorizedException(conversation: SmsConversation?, message: String?): SmsConversationException(conversation, message)
