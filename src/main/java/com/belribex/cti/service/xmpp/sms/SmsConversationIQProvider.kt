package com.belribex.cti.service.xmpp.sms

import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

/**
 * Parse responses and stanzas of SMS conversations protocol
 * For example:
 *
 * ```xml
 * <iq xmlns="jabber:client" id="1:sendIQ" to="user@pbx.example" type="set">
 *     <query xmlns="urn:belribex:sms">
 *         <conversation type="sms" jid="sms-conversation-0001@pbx.example" />
 *     </query>
 * </iq>
 * ```
 * or
 * ```xml
 * <iq xmlns="jabber:client" id="12" to="+15550100@pbx.example" type="set">
 *      <query xmlns="urn:belribex:sms">
 *          <conversation to="+15550101" from="1001" name="Example Contact"/>
 *      </query>
 * </iq>
 * ```
 * */
class SmsConversationIQProvider : IQProvider<SmsConversationIQ>() {
    override fun parse(
        parser: XmlPullParser,
        initialDepth: Int,
    ): SmsConversationIQ {
        while (true) {
            // Only the first conversation element is read. Other events are skipped until it
            // appears, or until the query ends without one.
            val eventType = parser.next()
            if (eventType == XmlPullParser.END_TAG && parser.depth == initialDepth) {
                return EmptySmsConversationIQ
            }
            if (eventType == XmlPullParser.START_TAG && parser.name == SmsConversationElement.ELEMENT_NAME) {
                val type = parser.getAttributeValue(null, "type")
                val jid = parser.getAttributeValue(null, "jid")
                val from = parser.getAttributeValue(null, "from")
                val to = parser.getAttributeValue(null, "to")
                val name = parser.getAttributeValue(null, "name")

                // The order of these checks matters. An element carrying all five attributes
                // parses as started, and one missing any attribute of a set falls through to the
                // next check.
                return if (type != null && jid != null) {
                    SmsConversationStartedIQ(type, jid)
                } else if (from != null && to != null && name != null) {
                    StartSmsConversationIQ(from, to, name)
                } else {
                    EmptySmsConversationIQ
                }
            }
        }
    }

    companion object {
        /**
         * The provider is registered under this element and namespace pair.
         */
        const val ELEMENT = "query"
        const val NAMESPACE = "urn:belribex:sms"
    }
}
