/*
 * Base of the SMS IQ types, each wrapped in the query element of the urn:belribex:sms namespace.
 */
package com.belribex.cti.service.xmpp.sms

import org.jivesoftware.smack.packet.IQ

sealed class SmsConversationIQ : IQ(SmsConversationIQProvider.ELEMENT, SmsConversationIQProvider.NAMESPACE)
