package com.belribex.cti.service.xmpp.sms

import org.jivesoftware.smack.packet.IQ

/**
 * Almost the same as [StartSmsConversationIQ] but without parameters (attributes). Returned by the provider when
 * the conversation element carries none of the known attribute sets
 * @see [SmsConversationIQProvider]
 * @see [StartSmsConversationIQ]
 * */
object EmptySmsConversationIQ: SmsConversationIQ() {
    /**
     * Writes only the closing bracket of the query start tag, so the query element serialises with
     * no child. Being an object, one shared instance serves every such parse.
     */
    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.rightAngleBracket()
        return xml
    }
}
