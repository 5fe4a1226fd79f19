package com.belribex.cti.service.xmpp.sms

/**
 * Thrown when SMS conversation start is forbidden
 * @see [showSmsConversationError]
 * */
class SmsConversationForbiddenException(conversation: SmsConversation?, message: String?): SmsConversationException(conversation, message)
