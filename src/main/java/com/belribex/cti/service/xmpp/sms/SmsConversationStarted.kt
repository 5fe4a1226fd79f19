package com.belribex.cti.service.xmpp.sms

import org.jivesoftware.smack.util.XmlStringBuilder

/**
 * Received when SMS conversation successfully started
 * For example:
 *
 * ```xml
 * <iq xmlns="jabber:client" id="1:sendIQ" to="user@pbx.example" type="set">
 *     <query xmlns="urn:belribex:sms">
 *         <conversation type="sms" jid="sms-conversation-0001@pbx.example" />
 *     </query>
 * </iq>
 * ```
 *
 * @see [SmsConversationIQProvider]
 * */
class SmsConversationStarted(val type: String, val jid: String) : SmsConversationElement {
    /**
     * Serialises as an empty conversation element with type and jid attributes.
     */
    override fun toXML(): CharSequence {
        val xml = XmlStringBuilder(this)
        // optAttribute omits an attribute only when its value is null. Both values here are
        // non-null, so both are always written.
        xml.optAttribute("type", type)
        xml.optAttribute("jid", jid)
        xml.closeEmptyElement()
        return xml
    }
}
